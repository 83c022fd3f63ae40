/*
 * Sizes a combo box's popup when it opens: wide enough for its longest entry when isPopupWider,
 * and above the combo box instead of below it when isPopupAbove.
 */
package com.pelvavel;

import java.awt.Dimension;
import java.awt.Point;

import javax.accessibility.Accessible;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Only the opening of a popup is acted on; closing and cancelling leave the popup's size and place
 * as they are.
 */
public class BoundsPopupMenuListener implements PopupMenuListener {

    private final boolean isPopupWider;
    private final boolean isPopupAbove;

    public BoundsPopupMenuListener(boolean isPopupWider, boolean isPopupAbove) {
        this.isPopupWider = isPopupWider;
        this.isPopupAbove = isPopupAbove;
    }

    /**
     * The combo box sizes its popup after telling its listeners, so the bounds are set afterwards.
     */
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
        // The event source is cast to JComboBox, so this listener works only on combo boxes; any
        // other source throws ClassCastException.
        final JComboBox<?> comboBox = (JComboBox<?>) event.getSource();
        SwingUtilities.invokeLater(() -> setPopupBounds(comboBox));
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent event) {
    }

    private void setPopupBounds(JComboBox<?> comboBox) {
        // The look and feel's popup is the combo box's first accessible child; a popup of another
        // kind, or one already hidden by the time this deferred call runs, is left unchanged.
        Accessible child = comboBox.getAccessibleContext().getAccessibleChild(0);
        if (!(child instanceof BasicComboPopup) || !((BasicComboPopup) child).isShowing()) {
            return;
        }
        BasicComboPopup popup = (BasicComboPopup) child;
        JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, popup.getList());
        if (isPopupWider) {
            Dimension size = scrollPane.getPreferredSize();
            // The width is the larger of the combo box's width and the list's preferred width plus
            // the vertical scroll bar's. For example, a 120 wide combo box with a 150 wide list
            // and a 15 wide bar gives 165, while a 90 wide list gives 120, so the popup is never
            // narrower than the combo box.
            size.width = Math.max(comboBox.getWidth(), popup.getList().getPreferredSize().width
                    + scrollPane.getVerticalScrollBar().getPreferredSize().width);
            scrollPane.setPreferredSize(size);
            scrollPane.setMaximumSize(size);
            // The maximum size is set too, so the layout cannot stretch the scroll pane past this
            // width; pack then lays the popup out again at its current height.
            popup.setPopupSize(size.width, popup.getHeight());
            popup.pack();
        }
        if (isPopupAbove) {
            Point location = comboBox.getLocationOnScreen();
            // In screen coordinates, the popup's top moves up by its own height so its bottom edge
            // meets the combo box's top; this runs after any widening, so it uses the packed
            // height.
            popup.setLocation(location.x, location.y - popup.getHeight());
        }
    }
}
