/*
 * A server action that sends the ShutdownServer command, with its confirmation text read from the
 * key tab.licenseServerControl.msg.confirmRestart.
 */
package com.pelvavel;

class ShutdownServer extends ServerAction {

    @Override
    public String getAction() {
        return "ShutdownServer";
    }

    @Override
    public String getConfirmationMessage() {
        return ApplicationResourcesBundle.getText("tab.licenseServerControl.msg.confirmRestart");
    }
}
