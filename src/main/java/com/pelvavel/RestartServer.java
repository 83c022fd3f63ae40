/*
 * A server action that sends the RestartServer command and supplies the localized restart
 * confirmation text.
 */
package com.pelvavel;

class RestartServer extends ServerAction {

    @Override
    public String getAction() {
        return "RestartServer";
    }

    @Override
    public String getConfirmationMessage() {
        return ApplicationResourcesBundle.getText("tab.licenseServerControl.msg.restart");
    }
}
