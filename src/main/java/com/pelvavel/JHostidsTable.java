/*
 * Fills the table with host identifiers fetched asynchronously through the "GetHostids" request.
 */
package com.pelvavel;

public class JHostidsTable extends JTableExt {

    public synchronized void updateTable() {
        JsonRequest.get(new JsonRequester<LicenseManagementUtils.Hostid[]>() {
            public void processResult(LicenseManagementUtils.Hostid[] result) {
                updateModel(LicenseManagementUtils.Hostid.class, result);
            }
        }, LicenseManagementUtils.Hostid[].class, "GetHostids");
    }
}
