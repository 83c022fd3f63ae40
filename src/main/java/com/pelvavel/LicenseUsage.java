/*
 * Public-field record of one timestamped sample, with no logic of its own.
 */
package com.pelvavel;

public class LicenseUsage {
    public int timestamp;
    public int used;
    public int denials;
}
