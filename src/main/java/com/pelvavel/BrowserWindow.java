/*
 * Opens a URL through an applet context when one has been set, and through the desktop's default
 * browser otherwise. It also holds the static server address collection that other classes such as
 * ComboBox read and replace.
 */
package com.pelvavel;

import java.applet.AppletContext;
import java.awt.Desktop;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BrowserWindow {
    
    private static AppletContext appletContext;
    private static ServerAddressCollection serverAddress = new ServerAddressCollection();
    
    public static ServerAddressCollection getServerCollection() 
    {
        return serverAddress;
    }
    
    public static void setServerCollection(ServerAddressCollection serverCollection) 
    {    
        serverAddress = serverCollection;
    }
    
    public static void setAppletContext(AppletContext appletContext)
    {
        BrowserWindow.appletContext = appletContext;
    }
    
    public static void open(String url)
    {
        // With no applet context, the desktop browser is used; URI.create throws an unchecked
        // IllegalArgumentException for a malformed URL, and this catch does not handle it.
        if(appletContext == null)
        {
            try {
                Desktop.getDesktop().browse((URI.create(url)));
            } 
            catch (IOException ex) {
                Logger.getLogger(BrowserWindow.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        else {
            try {
                // The "_blank" target asks the applet context to show the document in a new
                // browser window.
                appletContext.showDocument(new URL(url), "_blank");
            } catch (MalformedURLException ex) {
                Logger.getLogger(BrowserWindow.class.getName()).log(Level.WARNING, null, ex);
            }
        }
    }
    
}
