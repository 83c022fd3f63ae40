/*
 * Shows license reservations loaded asynchronously with the "GetReservations" request, one row per
 * reservation.
 */
package com.pelvavel;

public class JLicStatReservations extends JTableExt {

    public synchronized void updateTable() {
        JsonRequest.get(new JsonRequester<Reservation[]>() {
            public void processResult(Reservation[] result) {
                updateModel(Reservation.class, result);
            }
        }, Reservation[].class, "GetReservations");
    }
    
    class Reservation {
        public String feature;
        public String token;
        public Integer licenseCount;
        public String expirationTime;
    }
}
