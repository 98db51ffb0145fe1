/*
 * Handles incoming SMS broadcasts. It joins the PDUs into one body, and uses a message matching
 * the stored verification code to record the user's own number. It stores the message through
 * DatabaseHandler and schedules an AlarmReceiver run for sync. On KitKat and later only the
 * SMS_DELIVER action, delivered to the default SMS app, is stored; earlier versions store on any
 * broadcast this receiver gets. abortBroadcast is called after a validation or a successful store,
 * which stops an ordered broadcast from reaching lower-priority receivers.
 */
package com.garmemex.core;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Random;

public class SMSReceiver extends BroadcastReceiver {
	
	/**
	 * Assigned in onReceive and read later by Write_log's background task.
	 */
	public Context context;    
		@SuppressLint("NewApi")
		@Override 
	     public void onReceive(Context context, Intent intent) { 
				this.context=context;
				Log.d("garmemex", "Evento intercettato: recevier pubblico");
				//---get the SMS message passed in---
				String msg_body="";
			    Bundle pdusBundle = intent.getExtras();
			    // There is no null check: the intent must carry a "pdus" array, or this throws.
			    Object[] pdus = (Object[]) pdusBundle.get("pdus");
			    SmsMessage[] messages = new SmsMessage[pdus.length];
			    for (int i = 0; i < pdus.length; i++) {  
			    	messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			    	// Bodies of all parts are appended in order, so a multipart message is stored
			    	// whole.
			    	msg_body+=messages[i].getMessageBody();
			    	Log.d("garmemex",messages[i].getMessageBody());
			    	Log.d("garmemex",intent.getDataString() + messages[i].getMessageBody());	    
			    }
			    // Only the first part is used for the sender address and for the code comparison.
			    SmsMessage sms = SmsMessage.createFromPdu((byte[])pdus[0]);
		        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		        SharedPreferences.Editor editor = settings.edit();
			    String cell = settings.getString("cell", null);
			    //Gestione validazione utenza
			    if (cell==null){ //utenza da verificare
			    	String code = settings.getString("code", null);
			    	// The try block below is the body of this if.
			    	if (code!=null && code.equals(sms.getMessageBody()))
			    		try { 
			    			Log.d("garmemex","Validato.");
					    	String country_s = settings.getString("country_s", "");
					    	// cell is null on this path, so normalization relies on the sender
					    	// address and country_s alone.
					    	String dest1=Utility.normalize_number(sms.getOriginatingAddress(), country_s, cell);
			    			editor.putString("cell", dest1);
			    			Log.d("garmemex",dest1);
			    			Write_log("REC_PUBBLICO,CodiceOK" + Utility.normalize_number(sms.getOriginatingAddress(), country_s, cell));  
			    			// The validated number is committed only here. A message that does not
			    			// match the code changes no preference.
			    			editor.commit();
			    			abortBroadcast();
						} catch (Exception e) {
							e.printStackTrace();
						}
			    }
			    //Scrittura Database su KitKat (4.4) o >
			    int currentapiVersion = android.os.Build.VERSION.SDK_INT; 
			    if (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT){ //KitKat (4.4) + 
			    	if (intent.getAction().equals("android.provider.Telephony.SMS_DELIVER"))
					{
						DatabaseHandler db=new DatabaseHandler(context);
						String from=sms.getOriginatingAddress();
						// sc is filled from the sender address too, so both columns get the same
						// value. A null address becomes "".
						String sc=sms.getOriginatingAddress();
						if (from==null){from="";}
						if (sc==null){sc="";}
						// put_SMS_in returns whether the store succeeded. Only then is the
						// notifications flag set and the broadcast aborted.
						if (db.put_SMS_in(from, msg_body, String.valueOf(System.currentTimeMillis()), sc)){
		        		  db.update_notifications(true);
		        		  abortBroadcast();
						}
					}
			    } 
			    else
			    {//Android < 4.4
			    	DatabaseHandler db=new DatabaseHandler(context);
					String from=sms.getOriginatingAddress();
					String sc=sms.getOriginatingAddress();
					if (from==null){from="";}
					if (sc==null){sc="";}
					if(db.put_SMS_in(from, msg_body,  String.valueOf(System.currentTimeMillis()), sc))
					{
						db.update_notifications(true);
						abortBroadcast();
					}
			    }
			    //Lancio alarm per sincronizzazione
			    if (settings.getBoolean("status", true))
			    {
	        		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
	                // A random request code gives each incoming SMS its own PendingIntent instead
	                // of replacing a pending one. The intent has no extras, so AlarmReceiver runs
	                // only its sync path.
	                PendingIntent pi = PendingIntent.getBroadcast(context, new Random().nextInt(),alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	                long dt=0;
	                // delay is stored as seconds in a string: the default "60" gives 60000 ms.
	                // With unread false, dt stays 0 and the alarm fires at once. A non-numeric
	                // delay throws NumberFormatException.
	                if(settings.getBoolean("unread", true)){dt=1000 * Long.valueOf(settings.getString("delay","60"));} //dt è il delay in mS di notifica dopo il quale scatta l'alarm
	                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+dt, pi);
	                Log.d("garmemex","Lancio alarm: " + (dt/1000) + " " + new Random().nextInt());
			    }

	    } 
    /**
     * Returns at once when offline. Otherwise the log line is written on an AsyncTask using the
     * context field. Errors are logged and the OK or KO result is not read.
     */
    private void Write_log(String aux)
	{		
		if(!Utility.isConnected(context)){return;}
		else{
			new AsyncTask<String,Void,String>() {
				@Override
				protected String doInBackground(String... params) {
					String res="";
					try { 
						Utility.write_log(context, params[0]); 
						res="OK";
					} catch(Exception e){
						res = "KO";
						Log.d("garmemex", "ERRORE Write_log: " + e.getMessage());
					}
					return res;
				}
			}.execute(aux,null,null);
		}   	
	}
}
