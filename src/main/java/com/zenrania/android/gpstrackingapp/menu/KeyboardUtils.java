/*
 * Holds one InputMethodManager taken from the application context, so init must run before
 * showKeyboard or hideKeyboard, since both call it directly.
 */
package com.zenrania.android.gpstrackingapp.menu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for the view that has the focus.
 */
public class KeyboardUtils {
    private static InputMethodManager inputMethodManager;

    public static void init(Context context) {
        inputMethodManager = (InputMethodManager) context.getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void showKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is nothing to show the keyboard for, so the call is skipped.
        if (view != null) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(Activity activity) {
        // Takes the window token from the decor view, so hiding does not depend on which view has
        // focus.
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
