/*
 * A combo box whose popup list draws each entry with a small "x" button, and a click on that
 * button deletes the entry from both the list model and the server collection. Each call to
 * updateUI installs a fresh ButtonsRenderer and CellButtonsMouseListener on the popup's JList, and
 * these three objects share state. The renderer keeps the list and row index of the cell it last
 * rendered, and the listener writes the renderer's rolloverIndex. Mouse events on the list find
 * the button by rendering the cell off-screen and hit-testing it, and a release on the button
 * calls doClick, which ends in the renderer's actionPerformed. Text committed in the editor goes
 * through ComboBoxListener instead.
 */
package com.pelvavel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

public final class RemoveButtonComboBox extends ComboBox {
    /**
     * Kept so the next updateUI can detach it from the list before attaching a new one; it is null
     * until the first updateUI that finds a BasicComboPopup list.
     */
    private transient CellButtonsMouseListener cbml;

    /*
     * Creates a new instance of RemoveButtonComboBox
     */
    public RemoveButtonComboBox() {
        super();
    }

    public RemoveButtonComboBox(ComboBoxModel model) {
        super(model);
    }

    public RemoveButtonComboBox(Vector items) {
        super(items);
    }

    @Override
    public void updateUI() {
        // The old listener is removed first, otherwise every look-and-feel change would add
        // another listener and a single click would be handled several times.
        if (cbml != null) {
            JList list = getList();
            if (list != null) {
                list.removeMouseListener(cbml);
                list.removeMouseMotionListener(cbml);
            }
        }
        super.updateUI();
        // Set after super.updateUI, so the renderer is the one in use once the new UI is in place.
        setRenderer(new ButtonsRenderer(this));
        JList list = getList();
        if (list != null) {
            cbml = new CellButtonsMouseListener();
            list.addMouseListener(cbml);
            list.addMouseMotionListener(cbml);
        }
    }

    /**
     * Reaches the popup list through the accessible context, whose first child is the popup when
     * the UI uses BasicComboPopup; any other UI gives null, and updateUI then leaves the list
     * without the mouse listener.
     */
    private JList getList() {
        Accessible child = getAccessibleContext().getAccessibleChild(0);
        if (child instanceof BasicComboPopup) {
            return ((BasicComboPopup) child).getList();
        }
        return null;
    }

    /**
     * Handles only "comboBoxEdited", the command JComboBox fires when editor text is committed;
     * selection changes such as "comboBoxChanged" return at once.
     */
    class ComboBoxListener implements ActionListener {

        private RemoveButtonComboBox comboBox;

        public ComboBoxListener(RemoveButtonComboBox comboBox) {
            this.comboBox = comboBox;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (!event.getActionCommand().equals("comboBoxEdited")) {
                return;
            }
            String newAddress = comboBox.getSelectedItem().toString();
            // Blank text is ignored, so it is neither made the current server nor added as an
            // item.
            if (newAddress.isEmpty()) {
                return;
            }
            // The item is added only when setServer returns true, but the main window is refreshed
            // in every case that reaches this point.
            if (BrowserWindow.getServerCollection().setServer(new ServerAddress(newAddress))) {
                comboBox.addItem(newAddress);
            }
            StartClass.getAppletWindow().refresh();
        }
    }

    /**
     * A single panel is reused to paint every cell, with the label in the centre and a 16x16
     * delete button on the east edge. It is also the delete button's ActionListener, so its list
     * and index fields, left over from the most recent getListCellRendererComponent call, decide
     * which row a click removes.
     */
    class ButtonsRenderer extends JPanel implements ListCellRenderer, ActionListener {

        private String buttonCondition = "x";
        private ComboBoxListener comboBoxListener;
        private JList list;

        private int index;

        private final JLabel label;
        private final RemoveButtonComboBox comboBox;
        private final JButton deleteButton;
        private final Color evenColor = new Color(230, 255, 230);

        /**
         * Row whose button is under the mouse, or -1 for none; only CellButtonsMouseListener
         * writes it.
         */
        public int rolloverIndex = -1;

        public ButtonsRenderer(RemoveButtonComboBox comboBox) {
            super(new BorderLayout(0, 0));
            this.label = new DefaultListCellRenderer();
            // A fixed preferred size keeps the east column 16 pixels wide whatever the button's
            // text measures.
            this.deleteButton = new JButton(buttonCondition) {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(16, 16);
                }
            };

            this.comboBox = comboBox;
            this.comboBoxListener = new ComboBoxListener(this.comboBox);

            label.setOpaque(false);
            setOpaque(true);
            add(label);
            deleteButton.setBorder(BorderFactory.createEmptyBorder());
            deleteButton.setContentAreaFilled(false);
            add(deleteButton, BorderLayout.EAST);

            deleteButton.setActionCommand(buttonCondition);
            deleteButton.addActionListener(this);

            // The constructor also wires the combo box: the edit listener, a popup bounds
            // listener, and a width of 300 that keeps the current height.
            this.comboBox.addActionListener(comboBoxListener);
            this.comboBox.addPopupMenuListener(new BoundsPopupMenuListener(true, false));
            this.comboBox.setPreferredSize(new Dimension(300, this.comboBox.getPreferredSize().height));
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            label.setText(value != null ? value.toString() : "");
            this.list = list;
            this.index = index;

            if (isSelected) {
                setBackground(list.getSelectionBackground());
                label.setForeground(list.getSelectionForeground());
            } else {
                // Unselected rows alternate: indexes 0, 2, 4 get the light green and odd indexes
                // use the list background.
                setBackground(index % 2 == 0 ? evenColor : list.getBackground());
                label.setForeground(list.getForeground());
            }
            MutableComboBoxModel model = (MutableComboBoxModel) list.getModel();
            // Index -1 is the combo box's own display area, and size - 1 > 0 needs at least two
            // entries. With one entry, 0 > 0 is false, so the last entry never shows a delete
            // button and the display area is painted transparent.
            if (index >= 0 && model.getSize() - 1 > 0) {
                setOpaque(true);

                boolean rollover = index == rolloverIndex;
                deleteButton.setVisible(true);
                deleteButton.getModel().setRollover(rollover);
                deleteButton.setForeground(rollover ? Color.WHITE : list.getForeground());
            } else {
                setOpaque(false);
                deleteButton.setVisible(false);
                label.setForeground(list.getForeground());
            }
            return this;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Only the delete button's "x" command removes a row; any other command, such as the
            // synthetic "comboBoxChanged" from mouseReleased, goes straight to applying the
            // selection.
            if (event.getActionCommand().equals(buttonCondition)) {
                MutableComboBoxModel model = (MutableComboBoxModel) list.getModel();
                // The size check mirrors the renderer's rule. The server collection is trimmed by
                // the same index as the model, so both must keep the same order. showPopup is
                // called so the list stays on screen after the row goes.
                if (model.getSize() > 1) {
                    BrowserWindow.getServerCollection().removeServer(index);
                    model.removeElementAt(index);
                    comboBox.showPopup();
                }
            }
            // Apply the currently selected address as the active server
            String newAddress = comboBox.getSelectedItem().toString();
            // Runs on every path, even when nothing was removed: whatever item is now selected
            // becomes the current server.
            BrowserWindow.getServerCollection().setServer(new ServerAddress(newAddress));
            StartClass.getAppletWindow().refresh();
        }
    }

    /**
     * prevIndex and prevButton remember the row and button under the last mouse position, so
     * mouseMoved repaints only cells whose rollover look changes.
     */
    class CellButtonsMouseListener extends MouseAdapter {

        private int prevIndex = -1;
        private JButton prevButton;

        @Override
        public void mouseMoved(MouseEvent e) {
            JList list = (JList) e.getComponent();
            Point pt = e.getPoint();
            int index = list.locationToIndex(pt);
            // locationToIndex returns the nearest row even for a point below the last cell, so
            // this bounds test detects a pointer outside every cell and repaints the previous cell
            // to clear its highlight.
            if (!list.getCellBounds(index, index).contains(pt)) {
                if (prevIndex >= 0) {
                    Rectangle r = list.getCellBounds(prevIndex, prevIndex);
                    listRepaint(list, r);
                }
                index = -1;
                prevButton = null;
                return;
            }
            if (index >= 0) {
                JButton button = getButton(list, pt, index);

                ButtonsRenderer renderer = (ButtonsRenderer) list.getCellRenderer();

                if (button != null) {
                    // When the pointer moves onto a button, the rows from prevIndex through index
                    // are repainted, which redraws both the old highlight and the new one.
                    renderer.rolloverIndex = index;
                    if (!button.equals(prevButton)) {
                        Rectangle r = list.getCellBounds(prevIndex, index);
                        listRepaint(list, r);
                    }
                } else {
                    // When the pointer is off the button, the row is repainted only if the pointer
                    // just left this row's button; a row change repaints the new row instead.
                    renderer.rolloverIndex = -1;
                    Rectangle r = null;
                    if (prevIndex == index) {
                        if (prevIndex >= 0 && prevButton != null) {
                            r = list.getCellBounds(prevIndex, prevIndex);
                        }
                    } else {
                        r = list.getCellBounds(index, index);
                    }
                    listRepaint(list, r);
                    prevIndex = -1;
                }
                prevButton = button;
            }
            prevIndex = index;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            JList list = (JList) e.getComponent();
            Point pt = e.getPoint();
            int index = list.locationToIndex(pt);
            // A press on a button repaints that row.
            if (index >= 0) {
                JButton button = getButton(list, pt, index);
                if (button != null) {
                    listRepaint(list, list.getCellBounds(index, index));
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            JList list = (JList) e.getComponent();
            Point pt = e.getPoint();
            int index = list.locationToIndex(pt);
            if (index >= 0) {
                JButton button = getButton(list, pt, index);
                // getButton has just rendered this row, so the renderer's index field points at it
                // when doClick delivers the "x" command that removes it.
                if (button != null) {
                    ButtonsRenderer renderer = (ButtonsRenderer) list.getCellRenderer();
                    button.doClick();
                    Rectangle r = list.getCellBounds(index, index);
                    listRepaint(list, r);
                } else {
                    // A release outside the button sends the renderer a non-"x" command, so
                    // nothing is removed and the selected item is applied as the server.
                    ButtonsRenderer renderer = (ButtonsRenderer) list.getCellRenderer();
                    ActionEvent aev = new ActionEvent(this, 99, "comboBoxChanged");
                    renderer.actionPerformed(aev);
                }

            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            JList list = (JList) e.getComponent();
            ButtonsRenderer renderer = (ButtonsRenderer) list.getCellRenderer();
            // Only clears the rollover row; no repaint is requested here.
            renderer.rolloverIndex = -1;
        }

        private void listRepaint(JList list, Rectangle rect) {
            if (rect != null) {
                list.repaint(rect);
            }
        }

        /**
         * Renders the row with empty text, sizes it to the cell bounds, shifts pt into cell
         * coordinates and returns the deepest component only if it is a JButton. Side effects: the
         * caller's pt is moved, and the renderer's list and index now refer to this row.
         */
        private JButton getButton(JList list, Point pt, int index) {
            Container renderer = (Container) list.getCellRenderer()
                    .getListCellRendererComponent(list, "", index, false, false);
            Rectangle r = list.getCellBounds(index, index);
            renderer.setBounds(r);
            pt.translate(-r.x, -r.y);
            Component c = SwingUtilities.getDeepestComponentAt(renderer, pt.x, pt.y);
            if (c instanceof JButton) {
                return (JButton) c;
            } else {
                return null;
            }
        }
    }
}
