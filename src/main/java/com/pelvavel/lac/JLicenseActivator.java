/*
 * Activates a license through a SOAP port obtained from the locator. activateLicense sends a
 * request, and if it returns code 0, polls getLicense every two seconds while the code is 1. Every
 * exception is logged, not thrown. The caller gets the last response received, or a default
 * response with code 0 and empty text if the first call failed.
 */
package com.pelvavel.lac;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JLicenseActivator {

  private LacEnduserPort soapProxy;

  public JLicenseActivator() {
    try {
      LacEnduserLocator enduserLocator = new LacEnduserLocator();
      this.soapProxy = enduserLocator.getLac_EnduserPort();
    } catch (Exception ex) {
      Logger.getLogger(JLicenseActivator.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public SoapResponseLicense activateLicense(String activationKey, String hostids) {
    // This default is returned when createLicenseRequest throws, including when the constructor
    // left soapProxy null.
    SoapResponseLicense soapResponse = new SoapResponseLicense(0, "");
    try {
      soapResponse = soapProxy.createLicenseRequest(activationKey, hostids);
      if (soapResponse.getResult_code() == 0) {
        // poll until the license is no longer pending or the attempts run out
        for (int i = 0; i < 150; i++) {
          soapResponse = soapProxy.getLicense(activationKey, hostids);
          if (soapResponse.getResult_code() != 1) {
            break;
          }
          // An interrupt lands in the outer catch, ends the polling and keeps the last response.
          Thread.sleep(2000);
        }
      }
    } catch (Exception ex) {
      Logger.getLogger(JLicenseActivator.class.getName()).log(Level.SEVERE, null, ex);
    }
    return soapResponse;
  }
}
