package com.zenrania.android.gpstrackingapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SessionManager {
    // Shared Preferences
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    int prefsMode = 0;

    public SessionManager(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("TraccarPref", prefsMode);
        editor = prefs.edit();
    }

    public void redirectIfNotLoggedIn() {
        if (!isLoggedIn()) {
            Intent i = new Intent(context, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    public void saveLogin(String name, String email, String api_key, String senha, String data) {
        editor.putBoolean("IsLoggedIn", true);
        editor.putString("name", name);
        editor.putString("email", email);
        editor.putString("api_key", api_key);
        editor.putString("senha", senha);
        editor.putString("data", data);
        editor.commit();
    }

    public HashMap<String, String> getLoginData() {
        HashMap<String, String> user = new HashMap<>();
        user.put("name", prefs.getString("name", null));
        user.put("email", prefs.getString("email", null));
        user.put("api_key", prefs.getString("api_key", null));
        user.put("senha", prefs.getString("senha", null));
        user.put("data", prefs.getString("data", null));
        return user;
    }

    public void logout() {
        editor.clear();
        editor.commit();
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("IsLoggedIn", false);
    }
}
