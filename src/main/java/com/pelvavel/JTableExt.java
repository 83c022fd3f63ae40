/*
 * Base table that shows an array of objects as rows, with one column per public field of a given
 * class and values read by reflection. A filter header with automatic choices sits over the
 * columns. The first updateModel call builds the model through createModel, and later calls only
 * swap the item array. Subclasses implement updateTable and can rename columns through
 * getCustomColumnName.
 */
package com.pelvavel;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.ChoiceRenderer;
import net.coderazzi.filters.gui.FilterSettings;
import net.coderazzi.filters.gui.IFilterEditor;
import net.coderazzi.filters.gui.TableFilterHeader;
import net.coderazzi.filters.gui.editor.FilterEditor;

abstract public class JTableExt extends JTable {
    
    // Filtering editor
    protected TableFilterHeader filterHeader;
    
    public JTableExt() {
        super();
        
        // Adding filtering editor to table
        FilterSettings.autoChoices = AutoChoices.ENABLED;
        filterHeader = new TableFilterHeader(this);
      
        // Cell-selection
        setColumnSelectionAllowed(true);
        setRowSelectionAllowed(false);
        setCellSelectionEnabled(true);
    }
    
    abstract public void updateTable();
        
    /**
     * The same index addresses both the table's column model and the filter header's editor. The
     * cast assumes the header hands back a FilterEditor.
     */
    void setCellRenderer(int modelColumn, final TableCellRenderer renderer) {
        getColumnModel().getColumn(modelColumn).setCellRenderer(renderer);
        
        FilterEditor editor = (FilterEditor)filterHeader.getFilterEditor(modelColumn);
        // Adapts a table cell renderer to the filter library's choice renderer, so the filter
        // drop-down entries look like the cells of this column.
        class CustomChoiceRenderer implements ChoiceRenderer {

            private TableCellRenderer renderer;
            private JTable table;

            public CustomChoiceRenderer(JTable table, TableCellRenderer renderer) {
                this.renderer = renderer;
                this.table = table;
            }

            @Override
            public Component getRendererComponent(IFilterEditor editor, Object value, boolean selected) {
                // The choice's selected flag is passed as both isSelected and hasFocus, and row
                // and column are always 0, so the cell renderer gets no real row.
                return this.renderer.getTableCellRendererComponent(table, value, selected, selected, 0, 0);
            }
        }
        editor.setRenderer(new CustomChoiceRenderer(this, renderer));
    }
    
    /**
     * Only String columns are handled. Each row's height is 15 pixels per text line plus 3, e.g.
     * "a\nb\nc" has two newlines, giving 3 lines and 48 pixels. Heights are set only for the rows
     * present at call time.
     */
    public void setTextAreaColumnModel(int col) {
        if (getColumnClass(col) != String.class) {
            return;
        }
        
        setCellRenderer(col, new JTextAreaRenderer());

        for (int i=0; i < getRowCount(); i++) {
            int height = 1;
            String content = getValueAt(i, col).toString();
            for (int j=0; j < content.length(); j++) {
                if (content.charAt(j) == '\n') {
                    height ++;
                }
            }
            
            setRowHeight(i, 15 * height + 3);
        }
    }

    /**
     * The default JTable model has no columns, which marks the first call. Later calls ignore
     * argClass and cast the existing model to JTableExtModel, so any createModel override must
     * return that type.
     */
    public synchronized void updateModel(Class argClass, Object[] items) {
        if (getModel().getColumnCount() > 0) {
            ((JTableExtModel)getModel()).updateValues(items);
        } else {
            // Turn off empty filtering editor
            filterHeader.setEnabled(false);

            setModel(createModel(argClass, items));

            // Turn on filtering editor
            filterHeader.setEnabled(true);
        }
    }
    
    // Override this in inherited class to set your custom column name instead of default
    protected String getCustomColumnName(String baseName) {
        // An empty result tells getColumnName to derive the name from the field name.
        return new String();
    }
    
    protected AbstractTableModel createModel(Class argClass, Object[] items) {
        return new JTableExtModel(argClass, items);
    }
    
    /**
     * Column i maps to entry i of cls.getFields(), which is fetched again on every call. items
     * holds the rows and may be null.
     */
    class JTableExtModel extends AbstractTableModel {
        private Class cls;
        private Object[] items;

        public JTableExtModel(Class argClass, Object[] items) {
            cls = argClass;
            this.items = items;
        }

        public void updateValues(Object[] items) {
            this.items = items;
            fireTableDataChanged();
        }

        @Override
        final public String getColumnName(int col) {
            String name = getCustomColumnName(cls.getFields()[col].getName());
            if (!name.isEmpty()) {
                return name;
            }
            
            // Splits before each capital letter and capitalizes each piece, so the field
            // "licenseName" becomes "License Name".
            for(String word : cls.getFields()[col].getName().split("(?=[A-Z])")) {
                name += word.substring(0, 1).toUpperCase() + word.substring(1) + " ";
            }
            
            return name.trim();
        }

        @Override
        public Class getColumnClass(int col) {
            return cls.getFields()[col].getType();
        }

        @Override
        public int getColumnCount() {
            return cls.getFields().length;
        }

        @Override
        public int getRowCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public Object getValueAt(int row, int col) {
            // A null array entry, and any reflection failure below, yields a fresh placeholder
            // Object instead of null.
            if (items == null || items[row] == null) {
                return new Object();
            }

            try {
                return cls.getFields()[col].get(items[row]);
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(JTableExt.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(JTableExt.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            return new Object();
        }
    }
}
