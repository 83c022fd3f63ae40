/*
 * Renders a table cell's text on several lines.
 */
package com.pelvavel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * One instance renders every cell it is set on; each call sets colours, font and text again, so
 * nothing carries over from the previous cell.
 */
public class JTextAreaRenderer extends JTextArea implements TableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setFont(table.getFont());
        // A null value shows as empty text instead of "null"; only line breaks in the text start
        // new lines.
        setText(value == null ? "" : value.toString());
        return this;
    }
}
