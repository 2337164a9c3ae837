package com.zenrania.android.gpstrackingapp.service;

import android.content.Context;
import android.telephony.SmsManager;
import android.util.Log;

/**
 * Sends a tracker command as an SMS to the tracker's own phone number.
 */
public class BlockServiceSender {

    /**
     * deviceId and flag (1 from Androidsms, 0 from Androidsms1) only name the command in the log.
     */
    public static void sendCommand(Context context, int deviceId, String phone, String command, int flag) {
        Log.i("Enviar SMS", "device " + deviceId + " (" + flag + "): " + command);
        SmsManager.getDefault().sendTextMessage(phone, null, command, null, null);
    }
}
