/*
 * Compose screen opened with an sms: address. It asks for the text in a dialog, then routes the
 * message through the app's server or as a plain carrier SMS. onCreate passes the intent data to
 * require_text, whose Send button calls instrada and closes the activity. Offline, instrada sends
 * by carrier at once. Online, SEND_message posts to the server on a background task, and
 * send_message reads the reply. It then either schedules a one-minute AlarmReceiver carrier send
 * or sends by carrier immediately. The routed flag, set once a reply is parsed, makes the task
 * fall back to the carrier when the server cannot be reached or its reply cannot be parsed.
 */
package com.garmemex.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmemex.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SMSNewActivity extends Activity {
	Context ctx;
	boolean flag_view=false;
	/**
	 * Set only in send_message after all three reply tags are read. It is checked in the
	 * background task after send_message returns or throws.
	 */
	boolean routed=false; //risposta del server letta: messaggio instradato
	
	@Override
    public void onStart(){
        super.onStart();
    }
	@Override
    public void onStop() {
		super.onStop();
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx=this.getApplicationContext();
		Intent intent = getIntent();
		setContentView(R.layout.activity_smsnew);
		// The launching intent must carry a data URI, because require_text calls replace on this
		// string.
		require_text(intent.getDataString());  
		flag_view=true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	void require_text(String dest){ //alert di richiesta testo, poi instrada il testo inserito
		// Strips the scheme and decodes only an escaped plus sign. For example, "sms:%2B441234"
		// becomes "+441234"; other percent escapes are kept as they are.
		final String dest1=dest.replace("sms:", "").replace("%2B", "+").replace("%2b", "+");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final TextView myView = new TextView(this.getApplicationContext());
		myView.setText("If '" + Utility.getContactNameFromNumber(ctx, dest1) + "' is a GarmeMex user and is online SMS will be FREE, otherwise a classic SMS will be sent.");
		myView.setTextSize(14);
		alert.setTitle("GarmeMex SMS");
		final EditText input = new EditText(this);
		input.setMinLines(3);
		input.setGravity(Gravity.TOP);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 5, 10, 0);	
	    LinearLayout group = new LinearLayout(this);
	    group.setOrientation(LinearLayout.VERTICAL);
		group.addView(myView,lp);
		group.addView(input,lp);
		alert.setView(group);
		alert.setIcon(R.drawable.ic_launcher);
		// Reads the typed text, starts routing, and closes the activity. The server request keeps
		// running on its AsyncTask after finish.
		alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String body = input.getText().toString();
				Log.d("garmemex",body);
				instrada(dest1,body);
				finish();
			}
		});
		
		// The dialog has no negative button; back or tapping outside cancels it and closes the
		// activity without sending.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
			
		});
		// The dialog from create() is discarded; show() builds and shows a new one.
		alert.create();
		alert.show();
	}
	
	public void instrada(String dest1, String body){ //inizio procedura invio
		if(Utility.isConnected(getApplicationContext()))//internet abilitato
		{
	        final SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        String cell = settings.getString("cell", null);
	        String pass = settings.getString("pwd", null);
	        String country_s = settings.getString("country_s", null);
	        // The server gets the number normalized with the stored country and own cell. The
	        // offline branch below sends to dest1 as it was decoded.
	        String dest2 = Utility.normalize_number(dest1, country_s, cell);
	       	SEND_message(cell,pass,dest2,body);
		}
		else //internet disabilitato
		{
			send_SMS_carrier(dest1, body); //invio sms tramite carrier
			ToastAlert(ctx,"Internet connection not available. SMS sent through your mobile carrier.");
			
		}
	}
	
    /**
     * Stores the outgoing message with flag "0000000001" before sending, while the server-forward
     * path stores "0000000000". Parts are sent without sent or delivery callbacks, and exceptions
     * propagate to the caller.
     */
    private void send_SMS_carrier(String dest, String body) {
		DatabaseHandler db=new DatabaseHandler(ctx);
		db.put_SMS_out(dest, body,String.valueOf(System.currentTimeMillis()), "0000000001");
        android.telephony.SmsManager SMSMan = android.telephony.SmsManager.getDefault();
        ArrayList<String> messages= SMSMan.divideMessage(body);
        SMSMan.sendMultipartTextMessage(dest, null,messages, null, null);
	}
    
    /**
     * The four execute arguments map in order to params[0..3]: cell, pass, dest, text.
     */
    private void SEND_message(String cell, String pass, String dest, String text){ //Invio sms al server
		new AsyncTask<String,Void,String>() {
			@Override
			protected String doInBackground(String... params) {
				String res="";
				try {
					send_message(params[0],params[1],params[2],params[3]);
					res = "OK";
				} catch(Exception e){
					e.printStackTrace();
					Log.d("garmemex", "Errore in trasmissione messaggio" + e.getMessage());
					res="KO";
				}
				// routed is still false if the request or reply parsing threw before the tags were
				// read. In that case the message goes out by carrier from this background thread.
				if(!routed){ //server non raggiunto o risposta illeggibile
					send_SMS_carrier(params[2], params[3]);
					// ToastAlert posts to the UI thread, since doInBackground runs off it.
					ToastAlert(ctx,"GarmeMex server not available. SMS sent through your mobile carrier.");
				}
				return res;
				}
				@Override
				protected void  onPostExecute(String res) {
					super.onPostExecute(res);
				}
		}.execute(cell,pass,dest,text);  
    }

	public void send_message(String cell,String pass,String dest,String text)throws Exception
 	{
 	   	Log.d("garmemex", "Invio SMS da trasmettere al server");
		HttpClient httpclient = new DefaultHttpClient();
 	    HttpPost httppost = new HttpPost(Utility.getServer(ctx) + "/auth/send_message.aspx");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("cell",cell));
		nameValuePairs.add(new BasicNameValuePair("pass",pass));
		nameValuePairs.add(new BasicNameValuePair("dest",dest));
		nameValuePairs.add(new BasicNameValuePair("text",text));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			String strResp= EntityUtils.toString(entity);
			String auth = strResp.split("<auth>")[1].split("</auth")[0];
			String mask = strResp.split("<mask>")[1].split("</mask")[0];
			String id= strResp.split("<id>")[1].split("</id")[0];
			routed=true;
			Log.d("garmemex","RISPOSTA SERVER:" + auth + mask + id);
			// Only auth OK together with mask 1 takes the server route. Any other pair sends by
			// carrier right away.
			if (auth.equalsIgnoreCase("OK") && mask.equalsIgnoreCase("1"))//devo inoltrare
			{
				DatabaseHandler db=new DatabaseHandler(ctx);
				long id_mex=db.put_SMS_out(dest, text,String.valueOf(new Date().getTime()), "0000000000");
				Log.d("garmemex","====Messaggio salvato id_mex:" + id_mex);
				db.save_idpush(id, "0","100",String.valueOf(id_mex));
				Log.d("garmemex", "============Allarme impostato");
				AlarmManager am=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		        Intent intent = new Intent(ctx, AlarmReceiver.class);
		        intent.putExtra("from_mobile", true);
		        intent.putExtra("id_mex", String.valueOf(id_mex));
		        intent.putExtra("id_ser", id);
		        intent.putExtra("dest", dest);
		        intent.putExtra("body", text);
		        // The server id is parsed as an int request code, so each message gets its own
		        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras if the same id repeats.
		        // A non-numeric id throws here after routed is already true.
		        PendingIntent pi= PendingIntent.getBroadcast(ctx, Integer.valueOf(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		        int dt=60*1000;
		        // One minute later AlarmReceiver sees from_mobile and sends these extras by
		        // carrier, then updates the records saved above.
		        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+dt, pi);	
		        ToastAlert(ctx, "Recipient is a GarmeMex user. Trying to send the SMS for free.");
			}
			else 
			{ //invio per via normale
				send_SMS_carrier(dest, text); //invio normale
				ToastAlert(ctx, "Recipient is a not GarmeMex user. SMS sent through your mobile carrier. Invite him if you want to chat for free!");
			}
			// Checks the whole reply text for OK. Without it, an exception makes the task result
			// KO; routed is already true, so no second carrier send happens.
			if (strResp.contains("OK")){Log.d("garmemex", "COMUNICAZIONE CON SERVER OK");}
			else {Log.d("garmemex", "ERRORE IN RISPOSTA SERVER"); throw new Exception();}
		}
 	}

	/**
	 * Posts the toast to the UI thread so it can be called from the background task. It uses the
	 * given context, which callers pass as the application context.
	 */
	void ToastAlert(final Context context,final String msg){
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context,msg,Toast.LENGTH_LONG).show();            
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
