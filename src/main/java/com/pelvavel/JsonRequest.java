/*
 * Fetches a JSON reply from the currently selected server and parses it with Gson into the
 * requested class, either blocking or on a SwingWorker thread. The asynchronous form hands
 * non-null results to the requester in done(), which SwingWorker runs on the event dispatch
 * thread, and it only logs failures.
 */
package com.pelvavel;

import com.google.gson.Gson;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

public class JsonRequest {
    static public <T> T get(Class<T> resultClass, String requestString) {
        return get(resultClass, requestString, null);
    }
    
    static public <T> T get(final Class<T> resultClass, final String requestString, final String requestParam) {
        Gson gson = new Gson();
        // The request name is appended as is, so it can carry further query parameters.
        // requestParam is passed through to HttpPage.get unchanged.
        return gson.fromJson(HttpPage.get(
            BrowserWindow.getServerCollection().getCurrentServer().getAddress() +
            "?json=" + requestString, 
            requestParam
        ), resultClass);
    }
    
    static public <T> void get(JsonRequester requester, Class<T> resultClass, String requestString) {
        get(requester, resultClass, requestString, null);
    }

    static public <T> void get(final JsonRequester requester, final Class<T> resultClass, 
        final String requestString, final String requestParam) 
    {
        SwingWorker<T, Void> worker = new SwingWorker<T, Void>(){
            @Override
            protected T doInBackground() throws Exception {
                return JsonRequest.get(resultClass, requestString, requestParam);
            }
            
            @Override
            protected void done() {
                try {
                    // get() rethrows any exception from doInBackground, wrapped in an
                    // ExecutionException.
                    T result = get();
                    if (result != null) {
                        requester.processResult(result);
                    }

                } catch (InterruptedException ex) {
                    Logger.getLogger(JsonRequest.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(JsonRequest.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        worker.execute();
   }
}
