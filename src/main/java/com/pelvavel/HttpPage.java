/*
 * Fetches a page over HTTP, optionally sending a message body, and returns its text as one string
 * with line breaks removed, or an empty string on failure. A shared counter of running downloads,
 * guarded by the synchronize lock, lets each call show the glass pane when it starts. When it
 * finishes, the call reports to ServerStateMonitor whether the server answered and whether other
 * downloads are still running.
 */
package com.pelvavel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpPage 
{
    /**
     * if is true HttpPage logger is enabled, in other case is disabled.
     */
    private volatile static Boolean isLoggerEnabled = true;
    
    /**
     * Set if server is reachable and is there any download in progress
     * information for monitor thread. Touch downloadsInProgress only in synchronized block!
     */
    private volatile static int downloadsInProgress = 0;
    /**
     * Monitor object guarding downloadsInProgress in both synchronized blocks of get.
     */
    private final static Boolean synchronize = true;
    
    public static String get(String address)
    {
        return get(address, null);
    }
        
    public static String get(String address, String message)
    {
        String pageContent = new String();
        
        synchronized(synchronize)           // Lock monitor to safety using downloadsInProgress parameter.
        {
            ++downloadsInProgress;          // Increase number of downloads.
            JGlassPane.getInstance().show("", true);
        }
        
        try {
            // Any exception, including a runtime one, is logged and reported as an unreachable
            // server, leaving pageContent empty.
            pageContent = getContent(address, message);
        } 
        catch (Exception ex){
            if(isLoggerEnabled)
                Logger.getLogger(HttpPage.class.getName()).log(Level.WARNING, null, ex);

            try {
                ServerStateMonitor.getInstance().setState(false, false);
            } 
            catch (IllegalStateException serverStateEx) {
                if(isLoggerEnabled)
                    Logger.getLogger(HttpPage.class.getName()).log(Level.WARNING, null, serverStateEx);
            }
        }
        
        synchronized(synchronize)           // Lock monitor to safety using downloadsInProgress parameter.
        {
            --downloadsInProgress;          // Decrease number of downloads.
            
            try {
                // An empty page counts as unreachable even if the request succeeded. The second
                // flag says whether other downloads remain: with 2 calls running and one
                // finishing, the count is 1 > 0, so it is true.
                ServerStateMonitor.getInstance().setState(!pageContent.isEmpty(), downloadsInProgress > 0);
            } 
            catch (IllegalStateException ex) {
                if(isLoggerEnabled)
                    Logger.getLogger(HttpPage.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        
        assert(pageContent != null);        
        return pageContent;
    }

    public static String getContent(String address, String message) throws MalformedURLException, IOException
    {
        URL url = new URL(address);
	URLConnection conn = url.openConnection();
        
        conn.setConnectTimeout(5000);       // TODO - this delay may need be changed depending on LAN speed parameters.
        // With HttpURLConnection, writing to the output stream after setDoOutput(true) turns the
        // request into a POST.
        conn.setDoOutput(true);
        
        if(message != null)
        {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
            out.write(message);
            out.flush();
        }
                      	
        BufferedReader in = new BufferedReader(
			new InputStreamReader(conn.getInputStream()));
	String inputLine; 
        
        String pageContent = "";
        
        
        // Lines are joined without separators. An interrupt of the calling thread stops reading
        // early and returns whatever was read so far.
        while (!Thread.currentThread().isInterrupted() && ((inputLine = in.readLine()) != null)) {
                pageContent += inputLine; 
        }
            
        return pageContent;
    }
    
    public static void setLoggerEnabled(Boolean newState)
    {
        isLoggerEnabled = newState;
    }

}
