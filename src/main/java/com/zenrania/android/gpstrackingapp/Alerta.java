/*
 * Lets the user edit alert settings kept in the private "datos1" SharedPreferences: a speed limit
 * text and six on/off flags. onCreate copies each stored value into its widget, with "80" as the
 * default speed and off as the default for every switch. The accept button writes all seven values
 * back under the same keys and closes the screen, while cancel closes it without saving. Load and
 * save must use identical key strings, or a saved value will never be shown again.
 */
package com.zenrania.android.gpstrackingapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;

public class Alerta extends Activity{

    /**
     * Set only by the accept handler, just before it is saved; nothing else reads it.
     */
    String speedLimit;	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_alerta);	
	   	final BootstrapButton btAzul = (BootstrapButton) findViewById(R.id.config_aceptar);
	    final BootstrapButton btCancel = (BootstrapButton) findViewById(R.id.config_cancelar);
	    final BootstrapEditText et = (BootstrapEditText) findViewById(R.id.config_velocidad);
	    final Switch swAlerta = (Switch) findViewById(R.id.config_alerta);
	    final Switch swVibrar = (Switch) findViewById(R.id.config_vibrar);
	    final Switch swSom = (Switch) findViewById(R.id.config_som);
	    final Switch swIgnision = (Switch) findViewById(R.id.config_ignision);
	    final Switch swSOS = (Switch) findViewById(R.id.config_sos);
	    final Switch swBatteryFailure = (Switch) findViewById(R.id.config_battery_deactivated);
	    // Loading reads the same file and keys that the accept handler writes, so a value saved
	    // earlier reappears here.
	    SharedPreferences datebse = getSharedPreferences("datos1", Context.MODE_PRIVATE); 

        et.setText(datebse.getString("velocidad", "80"));
        swAlerta.setChecked(datebse.getBoolean("velo_activo", false));
        swVibrar.setChecked(datebse.getBoolean("vibrar", false));
        swSom.setChecked(datebse.getBoolean("som", false));
        swIgnision.setChecked(datebse.getBoolean("ignision", false));
        swSOS.setChecked(datebse.getBoolean("sos", false));
        swBatteryFailure.setChecked(datebse.getBoolean("batteryEnable", false));

        btAzul.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty field is saved as "80", the same default used when loading. Any other
                // text, such as "0" or a non-number, is stored unchanged.
                speedLimit = et.getText().toString();
                if(et.getText().toString().equals("")){speedLimit = "80";}

                SharedPreferences datebse1 = getSharedPreferences("datos1", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = datebse1.edit();
                editor.putString("velocidad", speedLimit);
                editor.putBoolean("velo_activo", swAlerta.isChecked());
                editor.putBoolean("vibrar", swVibrar.isChecked());
                editor.putBoolean("som", swSom.isChecked());
                editor.putBoolean("ignision", swIgnision.isChecked());
                editor.putBoolean("sos", swSOS.isChecked());
                editor.putBoolean("batteryEnable", swBatteryFailure.isChecked());
                // apply() queues the disk write and returns at once. The new values are already
                // visible to any later read of "datos1" in this process, even if the screen closes
                // first.
                editor.apply();
                finish();
            }
        });

	    // Leaves without an editor, so changes to the switches or the speed field are dropped.
	    btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

}
