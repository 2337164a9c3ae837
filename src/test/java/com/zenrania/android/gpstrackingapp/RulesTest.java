/*
 * Checks two rules without a server: how many drawer rows MenuAdapter builds for a device type and
 * flag, and which expiry-date forms HomeActivity.formatDate turns into day-month-year.
 */
package com.zenrania.android.gpstrackingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenrania.android.gpstrackingapp.adapter.MenuAdapter;
import com.zenrania.android.gpstrackingapp.menu.MenuItem2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void drawerRowsFollowTheDevicesStateAndType() {
        // Type 13 gives 4 rows with the flag off and 6 with it on; type 18 with the flag on gives
        // 8, with POSITION_INTERVAL at index 5 and MAP_ROUTE last at 7.
        assertEquals(4, new MenuAdapter(RuntimeEnvironment.getApplication(), 13, false).getCount());
        assertEquals(6, new MenuAdapter(RuntimeEnvironment.getApplication(), 13, true).getCount());
        MenuAdapter type18 = new MenuAdapter(RuntimeEnvironment.getApplication(), 18, true);
        assertEquals(8, type18.getCount());
        assertEquals(MenuItem2.POSITION_INTERVAL, type18.getMenuItem(5));
        assertEquals(MenuItem2.MAP_ROUTE, type18.getMenuItem(7));
    }

    @Test
    public void expiryDateIsReadInEachFormTheServerMaySend() {
        // formatDate is called on a plain constructed HomeActivity, so it needs no started
        // activity.
        HomeActivity home = new HomeActivity();
        // A year-first date, with or without a time part, and a month-first date all give the same
        // day-month-year text; null and unparseable text give null.
        assertEquals("05-01-2026", home.formatDate("2026-01-05"));
        assertEquals("05-01-2026", home.formatDate("2026-01-05T10:00:00"));
        assertEquals("05-01-2026", home.formatDate("01-05-2026"));
        assertNull(home.formatDate(null));
        assertNull(home.formatDate("amanhã"));
    }
}
