/*
 * Public-field record of one timestamped sample, with no logic of its own.
 */
package com.pelvavel;

public class NetworkStatistics {
    public int timestamp;
    public float dataReceived;
    public float dataSent;
    public int connections;
    public int users;
}
