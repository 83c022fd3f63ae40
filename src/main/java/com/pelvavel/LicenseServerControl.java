/*
 * Asks the user to confirm a server action; Yes hands it to the login pane, which runs it after a
 * login (the action itself checks that the login succeeded).
 */
package com.pelvavel;

import javax.swing.JOptionPane;

public class LicenseServerControl {

    static void showConfirmationDialog(ServerAction action) {
        if (JOptionPane.showConfirmDialog(null, action.getConfirmationMessage(),
                ApplicationResourcesBundle.getText("dialog.confirmation.title"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            JLoginPane.getInstance().login(action);
        }
    }
}
