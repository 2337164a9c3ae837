/*
 * Lists the map-menu entries, each pairing a drawable with a string resource that MenuAdapter
 * shows as a row's icon and label.
 */
package com.zenrania.android.gpstrackingapp.menu;

import com.zenrania.android.gpstrackingapp.R;

public enum MenuItem2 {
    /**
     * Declaration order does not set menu order; MenuAdapter.buildItems picks and orders the
     * entries.
     */
    TRAFFIC(R.drawable.ic_semaforo, R.string.action_traffic),
    SATELLITE(R.drawable.ic_satelite, R.string.action_satellite),
    PLAY(R.drawable.ic_play, R.string.play),
    LOCK1(R.drawable.candado, R.string.sms_command),
    LOCK2(R.drawable.candadocerrado, R.string.sms_command1),
    POSITION_INTERVAL(R.drawable.position_interval, R.string.choose_gps_frequency),
    BATERY_STATUS(R.drawable.batery_unknown, R.string.batery_status),
    MAP_ROUTE(R.drawable.ic_rota, R.string.map_show_route);

    final int iconRes;
    final int labelRes;

    MenuItem2(int iconRes, int labelRes) {
        this.iconRes = iconRes;
        this.labelRes = labelRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getLabelRes() {
        return labelRes;
    }
}
