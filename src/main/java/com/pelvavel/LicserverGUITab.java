/*
 * A tab of the client: it reloads its data from the server on refresh, and as an Observer it is
 * told by UpdateScheduler when to update.
 */
package com.pelvavel;

import java.util.Observer;

public interface LicserverGUITab extends Observer {

    void refresh();
}
