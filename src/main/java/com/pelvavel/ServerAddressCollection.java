/*
 * The saved server addresses and which one is current. Gson writes it to and reads it from the
 * address file through CollectionSerializer; verifyAndRepair mends what was read.
 */
package com.pelvavel;

import java.util.ArrayList;
import java.util.List;

public class ServerAddressCollection {

    private List<ServerAddress> servers = new ArrayList<>();
    /**
     * Index of the current server in servers, -1 while there is none.
     */
    private int actualAddressIndex = -1;

    /**
     * Makes the address, given the protocol and port it lacks, the current server, adding it when
     * it is not in the list yet. Returns true only when it was added.
     */
    public boolean setServer(ServerAddress address) {
        normalize(address);
        actualAddressIndex = servers.indexOf(address);
        if (actualAddressIndex >= 0) {
            return false;
        }
        servers.add(address);
        actualAddressIndex = servers.size() - 1;
        return true;
    }

    public List<ServerAddress> getAllServers() {
        return servers;
    }

    public ServerAddress getServer(int index) {
        return servers.get(index);
    }

    public ServerAddress getCurrentServer() {
        return servers.get(actualAddressIndex);
    }

    public int getActualAddressIndex() {
        return actualAddressIndex;
    }

    /**
     * The current index keeps pointing at the same server, or at the nearest one when the current
     * server is the one removed.
     */
    public void removeServer(int index) {
        servers.remove(index);
        if (index < actualAddressIndex || actualAddressIndex >= servers.size()) {
            actualAddressIndex--;
        }
    }

    public boolean isEmpty() {
        return servers.isEmpty();
    }

    /**
     * Mends a collection read from the file: a missing list, entries without an address, addresses
     * without protocol or port, and a current index out of range.
     */
    public void verifyAndRepair() {
        if (servers == null) {
            servers = new ArrayList<>();
        }
        servers.removeIf(server -> server == null || server.getAddress() == null || server.getAddress().isEmpty());
        servers.forEach(ServerAddressCollection::normalize);
        if (actualAddressIndex < 0 || actualAddressIndex >= servers.size()) {
            actualAddressIndex = servers.isEmpty() ? -1 : 0;
        }
    }

    private static void normalize(ServerAddress address) {
        address.prependProtocol();
        address.appendPortAddress();
    }
}
