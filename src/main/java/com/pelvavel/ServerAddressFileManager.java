/*
 * Keeps the server collection in a file. save serializes BrowserWindow's collection, or deletes
 * the file when the collection is empty. getContent reads the file back, repairs it and installs
 * it as BrowserWindow's collection. remove uses the path cached by getDefaultPath, so
 * getDefaultPath must run first, since new File(null) throws NullPointerException.
 */
package com.pelvavel;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerAddressFileManager {

    private String            path = null;
    private CollectionSerializer<ServerAddressCollection> serializer;

    public ServerAddressFileManager () {
        this.serializer = new CollectionSerializer<>();
    }

    /**
     * A SecurityException while checking is logged and reported as false.
     */
    public boolean find (String path) {
        boolean isExist = false;
        File file = new File(path);
        try {
            isExist = file.exists();
        } catch (SecurityException e) {
            Logger.getLogger(File.class.getName()).log(Level.WARNING, e.getMessage(), e);
        }

        return isExist;
    }

    public void save (String path) {
        /*
            Serialize BrowserWindow.serverCollection
        */
        if (!BrowserWindow.getServerCollection().isEmpty()) {
            serializer.serialize(path, BrowserWindow.getServerCollection());
        }
        else {
            // An empty collection deletes the file at the cached path, not at the path argument.
            this.remove();
        }
    }

    public void getContent (String path) throws NullPointerException {
        /*
         * Deserialize serverAddressCollections
         */
            ServerAddressCollection newColl = serializer.deserialize(path, ServerAddressCollection.class);
            // The collection is repaired before it replaces the current one.
            newColl.verifyAndRepair();
            BrowserWindow.setServerCollection(newColl);
    }

    public String getDefaultPath (String name) {
        if (this.path == null) {
            if (isWindows()) {
                // The first call fixes the path, for example "%LOCALAPPDATA%\x-formation\name" on
                // Windows or "/var/tmp/name" elsewhere; later calls return it even for a different
                // name.
                this.path = System.getenv("LOCALAPPDATA") + "\\x-formation\\" + name;
            }
            else {
                this.path = "/var/tmp/" + name;
            }
        }
        return this.path;
    }

    private boolean remove () {
        try {
            File file = new File(this.path);
            return file.delete();
        } catch (SecurityException e) {
            Logger.getLogger(File.class.getName()).log(Level.WARNING, e.getMessage(), e);
            return false;
        }
    }

    private boolean isWindows () {
        return System.getProperty("os.name").toLowerCase().contains("windows");
    }
}
