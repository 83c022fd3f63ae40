/*
 * Stand-in for the locator of the maker's license activation service, which can't be had here: it
 * hands out the refusing stand-in port.
 */
package com.pelvavel.lac;

public class LacEnduserLocator {

    public LacEnduserPort getLac_EnduserPort() {
        return new LacEnduserPort();
    }
}
