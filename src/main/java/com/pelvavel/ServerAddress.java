package com.pelvavel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerAddress {

    private String serverAddress;

    final private static String protocol = "http://";
    final private static String port = ":6200";
    
    public ServerAddress () {
        setupAddress();
    }

    public ServerAddress (String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getAddress () {
        return this.serverAddress;
    }

    @Override
    public boolean equals(Object obj) {
        return this.serverAddress.equals(((ServerAddress)obj).getAddress());
    }

    /*
     * Checks if address includes FQDN
     */
    public boolean verifyFqdn () {
        // The FQDN test is only whether the address contains a dot.
        if (this.serverAddress.contains(".")) {
            return true;
        }
        return false;
    }
    
    /*
     * Checks if address includes http://
     */
    public boolean verifyProtocol () {
        if (this.serverAddress.contains(protocol)) {
            return true;
        }
        return false;
    }

    public void prependProtocol () {
        if (false == verifyProtocol()) {
            this.serverAddress = protocol + this.serverAddress;
        }
    }

    public void appendPortAddress () {
        if (verifyProtocol()) {
            String trimmedAddress = this.serverAddress.substring(protocol.length(), this.serverAddress.length());
            if (!trimmedAddress.contains(":")) {
                this.serverAddress += port;
            }
        } else {
            if (!this.serverAddress.contains(":")) {
                this.serverAddress += port;
            }
        }
    }
    
    private void setupAddress () {
        String hostname = "localhost";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            Logger.getLogger(ServerAddress.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
        }
        
        serverAddress = protocol + hostname + port;
    }
}
