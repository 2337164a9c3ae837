/*
 * Shows a dialog, built entirely in code, that asks for the app user's password before an SMS
 * command is sent to a tracker. The launching intent supplies the tracker phone, the device
 * password, a numeric tracker type and optional title and message resources. On OK, the typed text
 * is hashed with the session's salt and compared to the stored hash. On a match, the tracker type
 * picks a command string, usually with the device password embedded, and BlockServiceSender sends
 * it with mode 1. Every outcome ends with finish().
 */
package com.zenrania.android.gpstrackingapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrania.android.gpstrackingapp.service.BlockServiceSender;

import java.util.HashMap;

public class Androidsms extends Activity {
	/**
	 * gpsType and password come from the intent. storedPassword is filled only when OK is pressed.
	 */
	String gpsType, password, storedPassword;
	SessionManager settingsStore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final String phone = intent.getStringExtra("TELEFONO");
		// PASW is the device password placed inside the command, not the password checked in the
		// dialog.
		password = intent.getStringExtra("PASW");
		gpsType =  intent.getStringExtra("TIPOGPS");
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sms_titulo);
		// TITLE and MESSAGE carry string resource ids, not text. Either one replaces the matching
		// default resource set just before it.
		if (intent.hasExtra("TITLE")) {
			builder.setTitle(intent.getIntExtra("TITLE", 0));
		}
		final ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.icon);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		final TextView text = new TextView(this);
		text.setText(R.string.sms_text);
		if (intent.hasExtra("MESSAGE")) {
			text.setText(intent.getIntExtra("MESSAGE", 0));
		}
		text.setTextColor(Color.parseColor("#FFFFFF"));
		text.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		final EditText input = new EditText(this);
		input.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The input is masked as a password field. Its text is hashed only on OK and is never put
		// into the command.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(imageView);
		linearLayout.addView(text);
		linearLayout.addView(input);
		// There is no setContentView: the dialog is the only UI this activity shows.
		builder.setView(linearLayout);

		builder.setPositiveButton("OK", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				settingsStore = new SessionManager(getApplicationContext());
				HashMap<String, String> user = settingsStore.getLoginData();
				storedPassword = user.get("senha");
				String actualPassword = input.getText().toString();

				// The input, hashed, must match the session's "senha" hash, case included. A
				// mismatch only shows an error toast.
				if (storedPassword.equals(SessionManager.hash(actualPassword, user.get("salt")))) {
                    String command;

                    // TIPOGPS must hold a decimal integer. A null or non-numeric value makes
                    // parseInt throw NumberFormatException inside this click handler.
                    switch (Integer.parseInt(gpsType)) {

                        case 1:
                            command = "stop" + password;
                            break;

                        case 11:
                            command = "940" + password;
                            break;

                        case 13:
                            command = "ST300CMD;" + password + ";02;Enable1";
                            break;

                        case 14:
                            command = "SA200CMD;" + password + ";02;Enable1";
                            break;

                        case 15:
                            command = "RELAY,1#";
                            break;

                        case 16:
                            command = "#stopoil#" + password + "#";
                            break;

                        case 17:
                            command = "0000," + password + ",5,0";
                            break;

                        case 18:
                            // Type 18 ignores PASW. Without OP or STATUS the command is "!R3,8,0".
                            command = "!R3,8,0";
                            if (getIntent().hasExtra("OP")) {
                                // The value 30 is kept only when OP is some value other than 1 or
                                // 2. For example, OP=2 gives "!RP,262,0,3600" and OP=7 gives
                                // "!RP,262,0,30".
                                int interval = 30;
                                switch (getIntent().getIntExtra("OP", 0)) {
                                    case 1:
                                        interval = 600;
                                        break;

                                    case 2:
                                        interval = 3600;
                                        break;
                                }
                                command = "!RP,262,0," + interval;
                            }
                            // STATUS=true is checked last, so it overrides both the default and
                            // any OP command with "!RG".
                            if (getIntent().getBooleanExtra("STATUS", false))
                                command = "!RG";
                            break;

                        case 20:
                            command = "DY" + password;
                            break;

                        case 21:
                            command = "relay " + password + " 1";
                            break;

                        case 25:
                            // Type 25 uses the fixed digits shown here instead of the PASW extra.
                            command = "cut" + "123456";
                            break;

                        default:
                            // Any type without a case, for example 12, reaches the null check
                            // below and nothing is sent.
                            command = null;
                            break;
                    }



                    if (command == null) { // Este tipo de rastreador não tem este comando
                        Toast.makeText(getApplicationContext(), R.string.sms_sem_comando, Toast.LENGTH_LONG).show();
                        finish();
                        // The return keeps the code from logging, sending and calling finish() a
                        // second time.
                        return;
                    }
                    // Logs the full command, including the embedded device password.
                    Log.i("Enviar SMS", command);

					// A missing ID extra is passed as 0. The last argument is 1 here and 0 in
					// Androidsms1.
					BlockServiceSender.sendCommand(Androidsms.this,
							intent.getIntExtra("ID", 0), phone, command,
							1);

					Toast.makeText(getApplicationContext(), R.string.sms_comando,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.sms_errorsenha,
							Toast.LENGTH_LONG).show();
				}
				// Runs after both a send and a wrong password, so a failed attempt closes the
				// activity and must be started again.
				finish();
			}

		});
		// Cancel closes with a zoom animation; OK closes without one.
		builder.setNegativeButton("Cancel", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
				overridePendingTransition(R.anim.zoom_forward_in,
						R.anim.zoom_forward_out);

			}

		});
		builder.show();
	}
}
