/*
 * Keeps the logged-in user's session in the private "TraccarPref" SharedPreferences. saveLogin
 * writes the name, email, api key, data, a fresh salt and the salted password hash together and
 * commits them. getLoginData reads them back into a map, with null for any absent key, and logout
 * wipes them all. isLoggedIn reads the flag that saveLogin sets, and both redirectIfNotLoggedIn
 * and logout start MainActivity from the stored context with FLAG_ACTIVITY_NEW_TASK, which a
 * non-activity context needs to start an activity.
 */
package com.zenrania.android.gpstrackingapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SessionManager {
    // Shared Preferences
    SharedPreferences prefs;
    /**
     * One Editor, shared by saveLogin and logout: its puts and clears stay pending until commit is
     * called.
     */
    SharedPreferences.Editor editor;
    Context context;
    int prefsMode = Context.MODE_PRIVATE;

    public SessionManager(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("TraccarPref", prefsMode);
        editor = prefs.edit();
    }

    /**
     * Does nothing when logged in; it does not finish the current screen, so the caller keeps
     * running either way.
     */
    public void redirectIfNotLoggedIn() {
        if (!isLoggedIn()) {
            Intent i = new Intent(context, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /** The password's PBKDF2 hash with the session's salt, as hex: the password itself is not kept. */
    public static String hash(String password, String salt) {
        if (salt == null) {
            return password; // A session saved before hashing has no salt: its password stays as saved until the next login.
        }
        try {
            // BigInteger with signum 1 reads the 256-bit key as a positive number, and
            // toString(16) drops leading zeros, so the hex can be shorter than 64 characters.
            return new BigInteger(1, SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                    new PBEKeySpec(password.toCharArray(), salt.getBytes(), 10000, 256)).getEncoded()).toString(16);
        } catch (GeneralSecurityException e) {
            // Wrapped unchecked so callers need no try; it fires only if the PBKDF2 algorithm or
            // key spec is rejected.
            throw new IllegalStateException(e);
        }
    }

    public void saveLogin(String name, String email, String api_key, String senha, String data) {
        editor.putBoolean("IsLoggedIn", true);
        editor.putString("name", name);
        editor.putString("email", email);
        editor.putString("api_key", api_key);
        // A random number in [0, 2^64) as hex, so up to 16 characters; a new salt is made on every
        // login.
        String salt = new BigInteger(64, new SecureRandom()).toString(16);
        editor.putString("salt", salt);
        // Hashed with the salt just stored, so checking a password later needs the "salt" entry
        // that getLoginData returns.
        editor.putString("senha", hash(senha, salt));
        editor.putString("data", data);
        // commit writes synchronously before returning, so the whole session is on disk when
        // saveLogin ends.
        editor.commit();
    }

    public HashMap<String, String> getLoginData() {
        HashMap<String, String> user = new HashMap<>();
        user.put("name", prefs.getString("name", null));
        user.put("email", prefs.getString("email", null));
        user.put("api_key", prefs.getString("api_key", null));
        user.put("senha", prefs.getString("senha", null));
        user.put("salt", prefs.getString("salt", null));
        user.put("data", prefs.getString("data", null));
        return user;
    }

    public void logout() {
        // clear removes every key, IsLoggedIn included, so isLoggedIn returns false from here on.
        editor.clear();
        editor.commit();
        Intent i = new Intent(context, MainActivity.class);
        // setFlags replaces any earlier flags; NEW_TASK with CLEAR_TASK empties the back stack, so
        // Back cannot return to a logged-in screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public boolean isLoggedIn() {
        // False both before any saveLogin and after logout.
        return prefs.getBoolean("IsLoggedIn", false);
    }
}
