/*
 * Stand-in for the client port of the maker's license activation service, which can't be had
 * here. Like any stand-in of a licence server it never grants a license: every request is refused
 * with a non-zero code and its reason.
 */
package com.pelvavel.lac;

public class LacEnduserPort {

    static final int REFUSED = 2;
    static final String REASON = "license activation refused: no activation service is available (stand-in)";

    public SoapResponseLicense createLicenseRequest(String activationKey, String hostids) {
        return new SoapResponseLicense(REFUSED, REASON);
    }

    public SoapResponseLicense getLicense(String activationKey, String hostids) {
        return new SoapResponseLicense(REFUSED, REASON);
    }
}
