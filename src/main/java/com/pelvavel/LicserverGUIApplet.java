/*
 * Applet shell that embeds the client panel and the shared glass pane. Each start cleans the
 * dashboard, logs out, and refreshes the tabs and the server address window.
 */
package com.pelvavel;

import javax.swing.JApplet;

public class LicserverGUIApplet extends JApplet {

    /**
     * Initializes the applet
     */
    @Override
    public void init() {
        licserverClient = new LicserverClient();
        add(licserverClient);

        setGlassPane(JGlassPane.getInstance());
    }

    @Override
    public void start() {
        super.start();
        
        licserverClient.clean();
        licserverClient.refreshOnSwitch();
        
        ServerAddressWindow.getInstance().refresh();
    }
    
    private LicserverClient licserverClient;
}
