/*
 * A singleton that tracks whether the server is up and reacts when that changes. A down report
 * registers it with UpdateScheduler, so each scheduler update sends a GetServerStatus request, and
 * it shows a "server down" glass pane only if more than two whole seconds have passed since the
 * last state change. Every eleventh down report opens ServerAddressWindow. An up report
 * unregisters it and clears the glass pane, and only a change in state reschedules the updates.
 * While disabled it skips all reactions but still records the state.
 */
package com.pelvavel;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Observable;
import java.util.Observer;

public class ServerStateMonitor implements Observer
{
    private static volatile ServerStateMonitor instance = null;
    private static volatile int count = 0;
    private LocalDateTime lastChange;
    private boolean isEnabled;
    private boolean isUp = true;

    @Override
    public void update(Observable argObservable, Object arg) {
        // The result handler is empty; the reply to this request is not used here.
        JsonRequester<JDashboard.Status> requester =
            new JsonRequester<JDashboard.Status>() {
                @Override
                public void processResult(JDashboard.Status result) { }
            };
        JsonRequest.get(requester, JDashboard.Status.class, "GetServerStatus");
    }

    public static ServerStateMonitor getInstance() {
        if (instance == null) {
            synchronized(ServerStateMonitor.class) {
                if (instance == null) {
                    instance = new ServerStateMonitor();
                }
            }
        }
        return instance;
    }

    private ServerStateMonitor() {
        // Starting ten seconds in the past makes the first down report pass the two-second check
        // and show the message at once.
        lastChange = LocalDateTime.now().minusSeconds(10);
        isEnabled = true;
    }

    /*
     * Set server state.
     * isServerUp is server UP/DOWN state
     * isDownloadInProgress is state of download model
     */
    void setState(final boolean isServerUp, final boolean isDownloadInProgress) {
        if (isEnabled) {
            boolean shouldShow = false;
            if (!isServerUp) {
                UpdateScheduler.getInstance().addObserver(this);

                if (isAfterTimeout()) {
                    JGlassPane.getInstance().show(ApplicationResourcesBundle.getText("serverstatemonitor.msg.serverDown"), false);
                }
                shouldShow = true;
                // Counts down reports since the window was last opened; it is not reset by an up
                // report.
                count++;
            } else {
                UpdateScheduler.getInstance().deleteObserver(this);
                JGlassPane.getInstance().show("", true);

                if (!isDownloadInProgress)
                    JGlassPane.getInstance().setVisible(false);
            }

            // count > 10 means the eleventh report opens the address window and resets the count.
            if (shouldShow && count > 10) {
                ServerAddressWindow.getInstance().show();
                count = 0;
            }

            // Current status and new status is not the same
            // Server just UP or DOWN
            if (isUp != isServerUp) {
                // Only a change in state reschedules. Because isUp starts true, the first down
                // report calls run(5).
                UpdateScheduler.getInstance().run(isServerUp ? 120 : 5);
            }
        }
        // Recorded even when disabled, so the next enabled report compares against the latest
        // state.
        isUp = isServerUp;
        lastChange = LocalDateTime.now();
    }

    private boolean isAfterTimeout() {
        final long THRESHOLD_S = 2L;
        LocalDateTime current = LocalDateTime.now();
        // until truncates to whole seconds, so 2.9 seconds gives 2, and the threshold is passed
        // only from 3 seconds on.
        long secondsDiff = LocalDateTime.from(lastChange).until(current, ChronoUnit.SECONDS);

        return secondsDiff > THRESHOLD_S;
    }

    boolean isUp() {
        return isUp;
    }

    void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
