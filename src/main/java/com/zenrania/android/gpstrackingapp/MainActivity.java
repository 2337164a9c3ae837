/*
 * Login screen. On creation it asks for location and storage permission on Android 6 and later,
 * opens HomeActivity if a session already exists, and refills the username and remember switch
 * from the "datos" preferences. The login button copies the typed credentials into fields, checks
 * for an active network and runs LoginTask. LoginTask calls LoginService in the background and
 * parses the JSON reply on the main thread. On success the reply's fields go to the session, an
 * expiry warning may be shown, and HomeActivity replaces this screen; on failure errorMessage is
 * shown. hasError and errorMessage are fields shared by both steps.
 */
package com.zenrania.android.gpstrackingapp;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrania.android.gpstrackingapp.service.auth.LoginService;
import com.zenrania.android.gpstrackingapp.menu.ProgressLoader;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements ProgressLoader.Callback {
    /**
     * Set by the login click handler just before LoginTask runs; doLogin reads them on the
     * background thread.
     */
    String username = "", password = "";
    SessionManager sessionStore;
    /**
     * Starts true, so a first login whose reply lacks an "error" value ends in the failure branch.
     */
    Boolean hasError = true;
    String displayName = "";
    String appKey = "";
    String expiryDate = "";
    String savedPassword = "";
    String email = "";
    String errorMessage = "";
    /**
     * Turns the expiry value into dd-MM-yyyy for the warning toast and picks the input pattern as
     * HomeActivity does. A T cuts off the time part, a first field above 13 means yyyy-MM-dd, and
     * anything else means MM-dd-yyyy. Any failure gives null.
     */
    public String formatDate(String dateStr) {

        String daten = dateStr;
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat actualformatter = new SimpleDateFormat("yyyy-MM-dd");

        try {
            if (dateStr.contains("T")){
                String[] separatedDate = dateStr.split("T");
                dateStr = separatedDate[0];

                java.util.Date date = actualformatter.parse(dateStr);
                daten = formatter.format(date);
            }
            else if(Integer.parseInt(dateStr.split("-")[0]) > 13){
                java.util.Date date = actualformatter.parse(dateStr);
                daten = formatter.format(date);
            }
            else{
                actualformatter = new SimpleDateFormat("MM-dd-yyyy");
                java.util.Date date = actualformatter.parse(dateStr);
                daten = formatter.format(date);
            }
        }
        catch (Exception e) {
            daten=null;
        }

        return daten;
    }
    /**
     * doInBackground runs doLogin off the main thread. onPostExecute passes its string to
     * handleLoginResult on the main thread, where views and toasts may be used.
     */
    private class LoginTask extends AsyncTask {
        private ProgressDialog progressDialog;

        public LoginTask(MainActivity activity) {
            // This dialog is only dismissed below, behind an isShowing check, so a dialog that was
            // never shown is left alone.
            progressDialog= new ProgressDialog(activity);
        }

        /**
         * Any failure yields "{}", which has no "error" key, and keeps the failure's own message.
         * getBoolean then throws, hasError keeps its last value, and the toast shows that message.
         */
        protected String doLogin(String... x){
            // Ignores its arguments and reads the username and password fields set before execute.
            try {
                return LoginService.login(username, password);
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.toString();
            }
            return "{}";
        }

        protected void handleLoginResult(String json){
            try {
                JSONObject jObject = new JSONObject(json);

                // Throws JSONException when "error" is missing, which skips the rest of this
                // block; the catch below only logs it.
                hasError = jObject.getBoolean("error");
                if(hasError){
                    errorMessage = jObject.getString("message");
                }
                else{
                    email = jObject.getString("email");
                    displayName = jObject.getString("nombreUsuario");
                    appKey = jObject.getString("appKey");
                    savedPassword = jObject.getString("s_password");
                    // Stored as received; only the toast text uses the formatted copy.
                    expiryDate = jObject.getString("fechaVencimiento");

                    //Formatear a tipo dd-MM-yyyy
                    String finalDate = formatDate(expiryDate);
                    // java.sql.Date.valueOf reads yyyy-mm-dd text as local midnight, so the
                    // difference runs from midnight of the expiry day to now.
                    Date varDate = Date.valueOf(expiryDate);
                    java.util.Date fecha = new java.util.Date();
                    long diff = varDate.getTime() - fecha.getTime();
                    // Milliseconds per day; long division truncates toward zero. With expiry 36
                    // hours ahead this gives 1, and anything from one day past to one day ahead
                    // gives 0. Values 0 to 3 each show the same toast.
                    long diffDays = diff / (24 * 60 * 60 * 1000);
                    System.out.println(diffDays);
                    //Si la fecha de caducidad es hoy muestra alerta
                    if (diffDays == 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.main_data) + " " + finalDate + " " + getString(R.string.main_data1), Toast.LENGTH_LONG).show();
                    }
                    //Si la fecha de caducidad es 1 días muestra alerta
                    if (diffDays == 1) {
                        Toast.makeText(getApplicationContext(), getString(R.string.main_data) + " " + finalDate + " " + getString(R.string.main_data1), Toast.LENGTH_LONG).show();
                    }
                    //Si la fecha de caducidad es 2 días muestra alerta
                    if (diffDays == 2) {
                        Toast.makeText(getApplicationContext(), getString(R.string.main_data) + " " + finalDate + " " + getString(R.string.main_data1), Toast.LENGTH_LONG).show();
                    }
                    //Si la fecha de caducidad es 3 días muestra alerta
                    if (diffDays == 3) {
                        Toast.makeText(getApplicationContext(), getString(R.string.main_data) + " " + finalDate + " " + getString(R.string.main_data1), Toast.LENGTH_LONG).show();
                    }
                    // With the switch on, the display name and an active flag go to "datos"; with
                    // it off, both are cleared. onCreate reads the same keys to refill the
                    // username box and the switch.
                    if (((Switch) findViewById(R.id.checkBox)).isChecked()) {
                        SharedPreferences pref = getSharedPreferences("datos", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("usuario", displayName);
                        editor.putBoolean("activo", true);
                        editor.apply();
                    } else {
                        SharedPreferences pref = getSharedPreferences("datos", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("usuario", "");
                        editor.putBoolean("activo", false);
                        editor.apply();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached whether or not the JSON step threw, so the outcome rests on hasError's value
            // at this point.
            if(!hasError){
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.bemvindo) + " " + displayName, Toast.LENGTH_LONG).show();
                // Saved before HomeActivity starts, because its onCreate reads the name and expiry
                // from the session.
                sessionStore.saveLogin(displayName, email, appKey, savedPassword, expiryDate);
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.left_out, R.anim.left_in);

                // Finishing removes the login screen, so back from HomeActivity does not return
                // here.
                finish();
            }
            else{
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The cast holds because execute receives a String[] as its varargs array itself.
            return doLogin((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleLoginResult((String)result);
        }
    }
    @Override
    public void onComplete() {
    }


    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public boolean hasInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TextView textDetails = (TextView)findViewById(R.id.textView2);
        //Se define texto de bienvenida
        textDetails.setText(getString(R.string.welcome, getString(R.string.appName)));
        onStart();
        //Si versión de Android igual o mayor a 6
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            //Si no se han concedido los permisos
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED){
                //Se pide permiso
                //Mostrar cuadro de solicitar permisos a usuario
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        }

        sessionStore =  new SessionManager(getApplicationContext());

        // finish() does not end onCreate, so the view setup below still runs for this closing
        // instance.
        if(sessionStore.isLoggedIn()){
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
            finish();
        }

        final Switch cBox = (Switch) findViewById(R.id.checkBox);

        final EditText editText = (EditText) findViewById(R.id.usernameText);
        final EditText passText = (EditText) findViewById(R.id.passwordText);

        SharedPreferences pref = getSharedPreferences("datos", Context.MODE_PRIVATE);
        String datoUsuario = pref.getString("usuario","");
        Boolean datoActivo = pref.getBoolean("activo",false);
        editText.setText(datoUsuario);
        cBox.setChecked(datoActivo);

        // With a remembered user the password box takes focus; otherwise the username box does.
        if (cBox.isChecked()) {
            passText.requestFocus();
        } else {
            editText.requestFocus();
        }

        final View loginButton = findViewById(R.id.loginButton);

        final ProgressLoader loader = new ProgressLoader(this);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loginProgress);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loader.start(progressBar);

                EditText usernameText = (EditText) findViewById(R.id.usernameText);
                EditText passwordText = (EditText) findViewById(R.id.passwordText);

                username = usernameText.getText().toString();
                password = passwordText.getText().toString();

                // Without a network the task never starts and only a toast is shown.
                boolean hasInternetAccess = hasInternetConnection();

                if(hasInternetAccess){
                    LoginTask loginTask = new LoginTask(MainActivity.this);
                    loginTask.execute(new String[]{""});
                }
                else{
                    Toast.makeText(getApplicationContext(), "Acesso a Internet não está disponível. Você precisa se conectar a internet para usar este aplicativo",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }
}
