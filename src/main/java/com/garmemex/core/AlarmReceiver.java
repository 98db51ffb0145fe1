/*
 * Handles alarm broadcasts that do two jobs: a periodic sync tick and a one-shot carrier send for
 * a queued message. On each broadcast a partial wake lock is held while the work runs. If a
 * password is stored in default preferences, notifications are cleared and BackgroundService is
 * started. Then, if the extras carry from_mobile, the message in those extras is sent through
 * SmsManager and its records are updated in DatabaseHandler. SetAlarm schedules the repeating sync
 * alarm and CancelAlarm removes it; both build the same intent with request code 0, so the
 * PendingIntents match.
 */
package com.garmemex.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Set at the start of onReceive and read by send_SMS_carrier for its toast, so it must be
	 * assigned before that method runs.
	 */
	Context mContext;
	/**
	 * Repeat interval for SetAlarm in milliseconds: 120000 ms is two minutes.
	 */
	private final int dt=120000;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext=context;
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE); 
		// The partial wake lock keeps the CPU running while the receiver works, even if the screen
		// is off.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"garmemex");
		wl.acquire(); // proteggi
		try{ 
			// The repeating alarm from SetAlarm carries no extras, so an empty Bundle is used;
			// getBoolean("from_mobile") then returns false and only the sync branch can run.
			Bundle b = intent.getExtras() != null ? intent.getExtras() : new Bundle();
	        Log.d("garmemex","Evento ALARM============" + b.toString());
	        
	        SharedPreferences settings;
	        settings = PreferenceManager.getDefaultSharedPreferences(context);
	        String pwd = settings.getString("pwd", null);
	        
	        // Sincronizzazione in background
	        if(pwd!=null){ //se utente loggato avvio il servizio di sincronizzazione
				// A stored pwd is treated as a logged-in user; without it, no sync is started.
				DatabaseHandler db=new DatabaseHandler(context);
				db.delete_notifications();
				Log.d("garmemex", "Inoltro attivo, lancio servizio bg per sincro");
		    	Intent service = new Intent(context, BackgroundService.class);
		        context.startService(service);
	        }
	        
	        // Controllo se indica messaggio da inviare tramite carrier
	        if(b.getBoolean("from_mobile",false)){
		       	Log.d("garmemex", "Scattato allarme per invio SMS");
		        
		        String id_mex = b.getString("id_mex");
		        String id_ser = b.getString("id_ser");
		        String body = b.getString("body");
		        String dest = b.getString("dest");
		        
		        Log.d("garmemex",id_mex + id_ser + body + dest);
		        
		        DatabaseHandler db=new DatabaseHandler(context);
		        Log.d("garmemex", "Messaggio da inviare normalmente");
				// The SMS is sent first, then the push id and service records are written with the
				// status strings passed as given; a send failure is caught inside
				// send_SMS_carrier, so these writes still happen.
				send_SMS_carrier(dest,body);
				db.save_idpush(id_ser, "0","101",id_mex);
				db.update_service_pay(id_ser, "0","100");
	        }

        } 
        catch(Exception e)
        { 
        	e.printStackTrace();
        }

		// Placed after the try/catch so the lock is released even when the body throws an
		// Exception.
		wl.release(); // rilascia chiudi
	}

    /**
     * divideMessage splits the body into parts that fit one SMS each, and sendMultipartTextMessage
     * sends them together. No sent or delivery intents are passed, so the outcome is not observed.
     * Failures are only logged.
     */
    private void send_SMS_carrier(String dest, String body) {
    	try {
	        android.telephony.SmsManager SMSMan = android.telephony.SmsManager.getDefault();
	        ArrayList<String> messages= SMSMan.divideMessage(body);
	        SMSMan.sendMultipartTextMessage(dest, null,messages, null, null);
	        Log.d("garmemex","Messaggio inviato");
	        Toast.makeText(mContext, "Recipient is offline. SMS sent through your mobile carrier.",Toast.LENGTH_LONG).show();  
    	}catch(Exception e)
		{
    		e.printStackTrace();
    		Log.d("garmemex","Errore durante l'invio del messaggio"); 
		}
	}
    
	/**
	 * The first alarm fires right away at the current time. RTC_WAKEUP wakes the device, and the
	 * inexact repeat lets the system batch later ticks around the two-minute interval.
	 * FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this intent.
	 */
	public void SetAlarm(Context context)
	{
		Log.d("garmemex", "Allarme impostato");
	    AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(context, AlarmReceiver.class);
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	    am.setInexactRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(), dt, pi); 
	}

	/**
	 * Builds a PendingIntent equal to the one from SetAlarm (same component, request code 0;
	 * extras are ignored in matching), so cancel removes that repeating alarm.
	 */
	public void CancelAlarm(Context context)
	{
	    Intent intent = new Intent(context, AlarmReceiver.class);
	    PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(sender);
	}
}
