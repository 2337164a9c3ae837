/*
 * Same password-gated dialog as Androidsms, but it maps each tracker type to a different command
 * string and sends it with mode 0. It reads TELEFONO, PASW, TIPOGPS and ID from the intent, but
 * has no TITLE, MESSAGE, OP or STATUS handling. It handles the same set of type codes as
 * Androidsms, so a type missing there is missing here too. Every path ends with finish().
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

public class Androidsms1 extends Activity{

	/**
	 * Same roles as in Androidsms: two intent values plus the stored hash, which is read on OK.
	 */
	String gpsType, password, storedPassword;
	SessionManager settingsStore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final String phone = intent.getStringExtra("TELEFONO");
		password = intent.getStringExtra("PASW");
		gpsType =  intent.getStringExtra("TIPOGPS");
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sms_titulo);
		
		final ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.icon);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		final TextView text = new TextView(this);
		// Uses its own fixed prompt text and the shared title, with no intent override for either.
		text.setText(R.string.sms_text1);
		text.setTextColor(Color.parseColor("#FFFFFF"));
		text.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		final EditText input = new EditText(this);
		input.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(imageView);
		linearLayout.addView(text);
		linearLayout.addView(input);
		builder.setView(linearLayout);

		builder.setPositiveButton("OK", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				settingsStore = new SessionManager(getApplicationContext());
				HashMap<String, String> user = settingsStore.getLoginData();
				storedPassword = user.get("senha");
				String actualPassword = input.getText().toString();

				// The input, hashed, must match the stored "senha" hash, case included. On a mismatch a
				// fixed Portuguese toast is shown rather than a string resource.
				if (storedPassword.equals(SessionManager.hash(actualPassword, user.get("salt")))) {
                    String command;

                    // A non-numeric or missing TIPOGPS throws NumberFormatException here, just as
                    // in Androidsms.
                    switch (Integer.parseInt(gpsType)) {

                        case 1:
                            command = "resume" + password;
                            break;

                        case 11:
                            command = "941" + password;
                            break;

                        case 13:
                            command = "ST300CMD;" + password + ";02;Disable1";
                            break;

                        case 14:
                            command = "SA200CMD;" + password + ";02;Disable1";
                            break;

                        case 15:
                            command = "RELAY,0#";
                            break;

                        case 16:
                            command = "#supplyoil#" + password + "#";
                            break;

                        case 17:
                            command = "0000," + password + ",5,1";
                            break;

                        case 18:
                            // Type 18 always sends this fixed command, with no interval or status
                            // variants.
                            command = "!R3,9,0";
                            break;

                        case 20:
                            command = "TY" + password;
                            break;

                        case 21:
                            command = "relay " + password + " 0";
                            break;

                        case 25:
                            // Type 25 again uses fixed digits rather than PASW.
                            command = "resume" + "123456";
                            break;

                        default:
                            command = null;
                            break;
                    }

                    if (command == null) { // Este tipo de rastreador não tem este comando
                        Toast.makeText(getApplicationContext(), R.string.sms_sem_comando, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
					// Logs an empty message, so the command itself is not written to the log.
					Log.i("Enviar SMS", "");

                    // Mode 0 is the only difference in this call from the one in Androidsms, which
                    // passes 1.
                    BlockServiceSender.sendCommand(Androidsms1.this, intent.getIntExtra("ID", 0), phone, command, 0);

					Toast.makeText(getApplicationContext(), R.string.sms_comando, Toast.LENGTH_LONG).show();
				} else {
					// This literal text is shown regardless of the device's locale.
					Toast.makeText(getApplicationContext(), "..::Senha Inválida::..",
							Toast.LENGTH_LONG).show();
				}
				finish();
			}

		});
		// Cancel leaves with a zoom animation and sends nothing.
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
