/*
 * As soon as it is created, with no layout of its own, it cancels the app's notification, logs the
 * session out and ends the process.
 */
package com.zenrania.android.gpstrackingapp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class Sair extends Activity {
    static SessionManager sessionStore;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // DeviceListFragment posts its alerts under the icon's resource id, so this clears them.
        mNotificationManager.cancel(R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(true);
        sessionStore = new SessionManager(getApplicationContext());
        sessionStore.logout();
        finish();
        // Ends the whole process, so nothing else in the app runs after this line.
        System.exit(0);
    }
}
