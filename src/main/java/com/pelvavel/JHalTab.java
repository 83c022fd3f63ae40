/*
 * The HAL tab: the HAL servers of the license server.
 */
package com.pelvavel;

public class JHalTab extends JSettingsTab {

    public JHalTab() {
        super("tab.hal.desc",
                new String[]{"HAL_SERVER1", "HAL_SERVER2", "HAL_SERVER3"},
                new String[]{"tab.hal.label.server1", "tab.hal.label.server2", "tab.hal.label.server3"});
    }
}
