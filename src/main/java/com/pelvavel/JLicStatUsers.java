/*
 * Lists the users holding licenses, from the "GetUsers" request, and lets an operator remove one.
 * The action column gets a remove-icon renderer and an editor. Clicking it asks for confirmation,
 * runs a login, and then sends "RemoveUser" with that row's uid. The users array backs both the
 * table model and the editor's row-to-uid lookup. On a successful or "not found" reply, the user
 * is dropped locally and the table is rebuilt without a full reload.
 */
package com.pelvavel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class JLicStatUsers extends JTableExt {
    /**
     * Holds the last fetched or locally trimmed list. The editor indexes it by table row, so its
     * order must match the rows shown.
     */
    private User[] users;

    public JLicStatUsers() {
        addMouseMotionListener(new MouseInputAdapter() {
            public void mouseMoved(MouseEvent event) {
                // Shows a hand cursor only over the action column, matched by its localized
                // header.
                boolean isActionColumn = getColumnName(columnAtPoint(event.getPoint())).equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.action"));
                setCursor(new Cursor(isActionColumn ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });   
    }

    /**
     * The reply text decides the outcome. "User removed" and "User not found" both drop the row
     * locally. Every reply except "User removed" also shows an error dialog with the reply text
     * appended.
     */
    public final void removeUser(final long removedUserUid) {
        JsonRequest.get(new JsonRequester<String>() {
            public void processResult(String result) {
                if (result.equals("User removed") || result.equals("User not found")) {
                    // The enhanced for evaluates users once, so reassigning the field inside the
                    // loop does not disturb the iteration.
                    for (User user : users) {
                        if (user.uid == removedUserUid) {
                            List<User> list = new ArrayList<User>(Arrays.asList(users));
                            list.remove(user);
                            users = list.toArray(new User[list.size()]);
                            updateModel(users);
                        }
                    }
                }
                if (!result.equals("User removed")) {
                    JOptionPane.showMessageDialog(null, 
                            ApplicationResourcesBundle.getText("tab.licstatUsers.dialog.unableToRemove") + result + ".",
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }, String.class, "RemoveUser&uid=" + Long.toString(removedUserUid));
    }
    /**
     * The result replaces users wholesale before the model is rebuilt, so any earlier local
     * removals are overwritten by server data.
     */
    public synchronized void updateTable() {
        JsonRequest.get(new JsonRequester<User[]>() {
            public void processResult(User[] result) {
                users = result;
                updateModel(users);
            }
        }, User[].class, "GetUsers");
    }

    /**
     * Returns the localized IP title only for the IP column and an empty string for every other
     * column.
     */
    @Override 
    protected String getCustomColumnName(String baseName) {
        if (baseName.equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.ip"))) {
            return ApplicationResourcesBundle.getText("tab.licstatUsers.column.ip");
        }
        return new String();
    }
    
    /**
     * Supplies the user-specific model so that the action column can accept the editor.
     */
    @Override 
    protected AbstractTableModel createModel(Class argClass, Object[] items) {
        return new JUsersTableModel(argClass, items);
    }    
    
    /**
     * Rebuilding the model recreates the columns, so the action column's renderer and editor are
     * attached again on every update.
     */
    private synchronized void updateModel(User[] users) {
        updateModel(User.class, users);
        for(int i=0; i<getColumnCount(); i++) {
            if (getColumnName(i).equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.action"))) {
                getColumnModel().getColumn(i).setCellRenderer(new JRemoveButtonCellRenderer());
                getColumnModel().getColumn(i).setCellEditor(new JRemoveButtonCellEditor());            
            }
        }
    }
    
    class JUsersTableModel extends JTableExt.JTableExtModel {
        public JUsersTableModel(Class argClass, Object[] items) {
            super(argClass, items);
        }
        
        /**
         * Only the action column is editable, which is what lets clicks reach the remove editor.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return getColumnName(columnIndex).equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.action"));
        }
    }

    /**
     * One label with the small remove icon is shared by every action cell and recolored per call
     * to follow selection.
     */
    class JRemoveButtonCellRenderer implements TableCellRenderer {
        JLabel label = new JLabel(new ImageIcon(ImageLoader.load(this.getClass(), "remove.png")));

        public JRemoveButtonCellRenderer() {
            label.setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column) {
            label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            return label;
        }
    }  
        
    /**
     * The editor shows a larger icon. It records which user's row is being edited, so that a later
     * confirmation removes that uid.
     */
    class JRemoveButtonCellEditor extends AbstractCellEditor implements TableCellEditor {
        private Boolean remove;
        private long removedUserUid;
        private JLabel label = new JLabel(new ImageIcon(ImageLoader.load(this.getClass(), "remove-big.png")));

        public JRemoveButtonCellEditor() {
            label.setOpaque(true);
            label.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent event) {
                    // The dialog opens on mouse press over the editor label. Answering no ends the
                    // edit without sending any request.
                    if (JOptionPane.showConfirmDialog(null, 
                                                      ApplicationResourcesBundle.getText("tab.licstatUsers.dialog.removeUser"),
                                                      ApplicationResourcesBundle.getText("tab.licstatUsers.dialog.removeUser.confirm"),
                                                      JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        // Removal waits for the login pane to run RemoveUser, which checks again
                        // that the login succeeded.
                        JLoginPane.getInstance().login(new RemoveUser());
                    } else {
                        fireEditingStopped();
                    }
                }
            });
        }

        public Object getCellEditorValue() {
            return remove;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Stores the cell's Boolean unchanged, so getCellEditorValue hands the same value back
            // and the edit does not alter the model's value.
            remove = (Boolean) value;
            // The row index is used directly as an index into users, which assumes the table rows
            // are not sorted or filtered differently from the array.
            removedUserUid = users[row].uid;

            // The edited row is selected, so the editor's selection colors match the highlighted
            // row.
            table.getSelectionModel().setSelectionInterval(row, row);
            label.setBackground(table.getSelectionBackground());
            label.setForeground(table.getSelectionForeground());
            return label;
        }
        
        class RemoveUser implements Runnable {
            /**
             * Editing always stops, whether or not the login succeeded and a removal was sent.
             */
            public void run() {
                if (JLoginPane.getInstance().isLogIn()) {
                    removeUser(removedUserUid);
                }
                fireEditingStopped();    
            }
        }
    }
    
    class User {
        public String name;
        public String host;
        public String ipAddress;
        public String feature;
        public String usedLicenses;
        public String loginTime;
        public String checkoutTime;
        public String licenseState;
        public String borrowExpiration;
        public Boolean action;
        
        /**
         * Private and set only by the JSON mapping. It is the key sent with RemoveUser and matched
         * when dropping the local row.
         */
        private long uid;
    }
}
