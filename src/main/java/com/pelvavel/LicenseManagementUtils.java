/*
 * Activates a license key by sending it, together with the server's host ids, through
 * JLicenseActivator. On success the activation time is recorded on the server and the returned
 * license is saved there as the key plus ".lic". On failure a message is written into the key
 * object's activationStatus instead. Every server call goes to the JSON endpoint of the currently
 * selected server.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.pelvavel.lac.JLicenseActivator;
import com.pelvavel.lac.SoapResponseLicense;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseManagementUtils {
    public static class ActivationKey {
        public String activationKey;
        public String activationStatus;
        public String activationTime;
        public Boolean action;
    }
    
    public static boolean activateKey(ActivationKey activationKey) {
        JLicenseActivator licenseActivator = new JLicenseActivator();
        String commaSeparatedHostids = LicenseManagementUtils.getCommaSeparatedHostids();

        SoapResponseLicense soapResponse = 
            licenseActivator.activateLicense(activationKey.activationKey, commaSeparatedHostids);

        // Success needs result code 0 and a non-empty result string. Code 0 with an empty string
        // is reported with the no-connection message.
        if (soapResponse.getResult_code() == 0 && !soapResponse.getResult_string().isEmpty()) {
            LicenseManagementUtils.setActivationKey(
                activationKey.activationKey, 
                String.valueOf(System.currentTimeMillis() / 1000L)
            );
            LicenseManagementUtils.saveLicenseFile(
                activationKey.activationKey + ".lic", 
                soapResponse.getResult_string()
            );

            return true;
        }
        
        if (soapResponse.getResult_code() == 0) {
            activationKey.activationStatus = 
                ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.noInternet");
        } else {
            // The message is built as error text, code, a comma, code label, then the result
            // string.
            activationKey.activationStatus = 
                ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.error") +
                " " + soapResponse.getResult_code().toString() + ", " +
                ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.code") +
                " " + soapResponse.getResult_string().toString();
        }
        
        return false;
    }
    
    /**
     * Joins the host ids as "type=value" pairs, so a=1 and b=2 give "a=1, b=2". The trailing ", "
     * is cut off, and no host ids give an empty string.
     */
    private static String getCommaSeparatedHostids() {
        Hostid[] hostids = JsonRequest.get(Hostid[].class, "GetHostids");
        String commaSeparatedHostids = new String();
        for (Hostid hostid : hostids) {
            commaSeparatedHostids += hostid.type + "=" + hostid.value + ", ";
        }

        if (commaSeparatedHostids.length() != 0) {
            commaSeparatedHostids = commaSeparatedHostids.substring(0, commaSeparatedHostids.length() - 2);
        }

        return commaSeparatedHostids;
    }
    
    /**
     * Returns true for any non-empty key, whatever the server replies. The key and time go into
     * the URL without encoding.
     */
    public static boolean setActivationKey(String activationKeyStr, String activationTime) {
        if (activationKeyStr.isEmpty()) {
            return false;
        }

        Gson gson = new Gson();

        gson.fromJson(
            HttpPage.get(
                BrowserWindow.getServerCollection().getCurrentServer().getAddress() +  
                "?json=SetActivationKey&activationKey=" + activationKeyStr + 
                "&activationTime=" + activationTime
            ),
            Boolean.class
        );
        return true;
    }
    
    /**
     * The file name is URL-encoded, falling back to the raw name if encoding fails. The content is
     * sent as a JSON string literal, quoted and escaped, and the server's Boolean reply is
     * returned.
     */
    public static boolean saveLicenseFile(String licenseFilename, String licenseContent) {
        Gson gson = new Gson();
        
        String encodedLicenseFilename = licenseFilename;
        try {
            encodedLicenseFilename = URLEncoder.encode(licenseFilename, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(JLicenseManagement.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return gson.fromJson(
            HttpPage.get(
                BrowserWindow.getServerCollection().getCurrentServer().getAddress() +
                "?json=SaveLicenseFile&licenseFilename=" + encodedLicenseFilename,
                "licenseContent=" + gson.toJson(licenseContent).toString()
            ),
            Boolean.class
        ).booleanValue();
    }
    
    /**
     * Gson target for the GetHostids reply. Only type and value are used here.
     */
    class Hostid {
        public String type;
        public String description;
        public String value;
    }
}
