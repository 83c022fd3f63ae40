/*
 * Hosts a LicserverGUIApplet in a fixed 1366×768 window that is built hidden; refresh starts the
 * applet and shows it, so it must follow construction.
 */
package com.pelvavel;

import java.awt.HeadlessException;

public class AppletWindow extends XFWindow {
    
    private final int windowWidth  = 1366;
    private final int windowHeight = 768;
    
    private LicserverGUIApplet theApplet = new LicserverGUIApplet();
    
    public AppletWindow() throws HeadlessException
    {
        init();
    }
    
    public void refresh()
    {
        theApplet.start();
        setVisible(true);
    }
        
    private void init()
    {
        theApplet.init();
        setTitle("LM-X License Server Client");
        setContentPane(theApplet);
        setSize(windowWidth, windowHeight); 
        setResizable(false);
        // The window stays hidden until refresh, and setLocationRelativeTo(null) centres it on
        // screen.
        setVisible(false);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        
        changeIcon();
    }    
}
