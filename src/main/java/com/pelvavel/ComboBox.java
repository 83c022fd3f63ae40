/*
 * An editable combo box that can refill itself from the shared server address collection in
 * BrowserWindow, listing every address in order and selecting the current one.
 */
package com.pelvavel;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class ComboBox extends JComboBox {
    
    public ComboBox()
    {
        init();
    }

    public ComboBox(Vector items)
    {
        super(items);
        init();
    }
    
    public ComboBox(ComboBoxModel model)
    {
        super(model);
        init();
    }

    public void setDefault()
    {
        this.setSelectedIndex(0);
    }
    
    public void refresh()
    {
        removeAllItems();

        int size = BrowserWindow.getServerCollection().getAllServers().size();
        
        for (int addressIndex = 0; addressIndex < size; addressIndex++)
        {
            super.insertItemAt(BrowserWindow.getServerCollection().getServer(addressIndex).getAddress(), addressIndex);
        }
        
        // An index of -1 clears the selection; an index at or past the item count makes JComboBox
        // throw IllegalArgumentException.
        setSelectedIndex(BrowserWindow.getServerCollection().getActualAddressIndex());
    }
    
    private void init()
    {
        super.setEditable(true);
        
        // Caps the maximum size at the preferred size so layouts don't stretch the box.
        super.setMaximumSize(new Dimension(this.getPreferredSize()));
    }
}
