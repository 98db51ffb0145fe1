package com.garmemex.core;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sincronizzazione: inoltra al server gli SMS ricevuti non ancora inoltrati.
 */
public class BackgroundService extends IntentService {
	public BackgroundService() {
		super("BackgroundService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!Utility.isConnected(this)){return;}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		DatabaseHandler db = new DatabaseHandler(this);
		for (String[] sms : db.get_SMS_in_nosync()){
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
				nameValuePairs.add(new BasicNameValuePair("cell", settings.getString("cell", null)));
				nameValuePairs.add(new BasicNameValuePair("pass", settings.getString("pwd", null)));
				nameValuePairs.add(new BasicNameValuePair("from", sms[1]));
				nameValuePairs.add(new BasicNameValuePair("text", sms[2]));
				nameValuePairs.add(new BasicNameValuePair("date", sms[3]));
				String strResp = Utility.post(this, "/auth/sync_message.aspx", nameValuePairs);
				if (strResp.contains("<auth>OK</auth>")){db.update_SMS_sync(sms[0]);}
				else {Log.d("garmemex", "ERRORE IN RISPOSTA SERVER: " + strResp);}
			} catch (Exception e){
				e.printStackTrace();
				Log.d("garmemex", "Errore in sincronizzazione messaggio" + e.getMessage());
			}
		}
	}
}
