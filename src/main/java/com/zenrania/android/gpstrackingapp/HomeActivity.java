/*
 * Main screen after login. It reads the stored user name and expiry value from the session, places
 * the device list fragment (and on tablets a map fragment beside it), and sets up the toolbar.
 * Five floating buttons open the store page, open Alerta, show the expiry dialog, open
 * HistoryActivity, or log out and end the process. The session store is created before any login
 * data is read, and the back key sends the task to the background instead of closing this screen.
 */
package com.zenrania.android.gpstrackingapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.zenrania.android.gpstrackingapp.menu.KeyboardUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class HomeActivity extends AppCompatActivity {
    /**
     * Static, so every HomeActivity instance shares it; each onCreate replaces it with a new store
     * on the application context.
     */
    static SessionManager sessionStore;
    /**
     * Filled from the session's "name" and "data" entries in onCreate and read later by the expiry
     * dialog.
     */
    String userName, expiryDate;
    /**
     * Reused by the store and history buttons; each click overwrites it before starting the
     * activity.
     */
    private Intent launchIntent = null;

    private boolean isTablet() {
        return getResources().getBoolean(R.bool.tablet);
    }
    /**
     * Converts an expiry value to dd-MM-yyyy. A value containing T keeps only the part before T
     * and reads it as yyyy-MM-dd. Otherwise the first dash-separated field decides: above 13, as a
     * four-digit year is, means yyyy-MM-dd, and 13 or below means MM-dd-yyyy. Any failure returns
     * null, including a null input, a non-numeric first field or text that does not parse.
     */
    public String formatDate(String dateStr) {

        String daten = dateStr;
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat actualformatter = new SimpleDateFormat("yyyy-MM-dd");

        try {
            if (dateStr.contains("T")){
                String[] separatedDate = dateStr.split("T");
                dateStr = separatedDate[0];

                Date date = actualformatter.parse(dateStr);
                daten = formatter.format(date);
            }

            else if(Integer.parseInt(dateStr.split("-")[0]) > 13){
                Date date = actualformatter.parse(dateStr);
                daten = formatter.format(date);
            }
            else{
                actualformatter = new SimpleDateFormat("MM-dd-yyyy");
                Date date = actualformatter.parse(dateStr);
                daten = formatter.format(date);
            }
        }
        catch (Exception e) {
            daten=null;
        }

        return daten;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Must come before redirectIfNotLoggedIn and getLoginData, which both use this store.
        sessionStore =  new SessionManager(getApplicationContext());

        sessionStore.redirectIfNotLoggedIn();
        //Obtener valor de sesion

        HashMap<String, String> user = sessionStore.getLoginData();

        userName = user.get("name");
        expiryDate = user.get("data");

        // Only on first creation: after a configuration change the fragment manager restores the
        // fragments itself, and adding them again would stack duplicates in the same containers.
        if (savedInstanceState == null) {
            KeyboardUtils.init(this);
            getSupportFragmentManager().beginTransaction().add(R.id.container, new DeviceListFragment()).commit();
            // The resource flag picks the layout: the map fragment goes into fragLayout only when
            // it is true.
            if (isTablet()) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragLayout, new TrackingMapFragment()).commit();
            }
        }
        //Barra de acciones
        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_main);
        assert(toolbar != null);
        toolbar.setTitle(R.string.action_devices);
        toolbar.setSubtitle(R.string.appName);
        toolbar.setLogo(R.drawable.ic_launcher);
        setSupportActionBar(toolbar);

        FloatingActionMenu floatingActionMenu = (FloatingActionMenu) findViewById(R.id.faba);
        assert(floatingActionMenu != null);
        floatingActionMenu.setAnimated(true);
        floatingActionMenu.setClosedOnTouchOutside(true);

        FloatingActionButton fab1 = (FloatingActionButton) findViewById(R.id.fab1);
        FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fab2);
        FloatingActionButton fab3 = (FloatingActionButton) findViewById(R.id.fab3);
        FloatingActionButton fab4 = (FloatingActionButton) findViewById(R.id.fab4);
        FloatingActionButton fab5 = (FloatingActionButton) findViewById(R.id.fab5);
        assert(fab1 != null);
        fab1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Botón pedir recarga
                String appPackageName = getPackageName();
                launchIntent = new Intent(android.content.Intent.ACTION_VIEW);
                // The Play Store address is built from this app's own package name.
                launchIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                startActivity(launchIntent);
                overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
            }
        });
        assert(fab2 != null);
        fab2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Botón estado de cuenta
                Intent intent = new Intent(getApplicationContext(), Alerta.class);
                startActivity(intent);

            }
        });
        assert(fab3 != null);
        fab3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Botón ver caducidad
                String finalDate = formatDate(expiryDate);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(HomeActivity.this, R.style.AlertDialogCustom));
                alertDialogBuilder
                        .setTitle(getString(R.string.home_dadocliente) + " " + userName)
                        .setMessage(getString(R.string.home_data) + " " + finalDate)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
        assert(fab4 != null);
        fab4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Botón tracking
                launchIntent = new Intent(getApplicationContext(), HistoryActivity.class);

                startActivity(launchIntent);
                overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
            }
        });
        assert(fab5 != null);
        fab5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Botón salir
                sessionStore.logout();
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
                System.exit(0);
            }
        });

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled; key repeats from holding the button fall through to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            //Botón back del dispositivo
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }
}
