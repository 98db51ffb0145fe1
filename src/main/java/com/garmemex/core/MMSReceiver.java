/*
 * Receives MMS broadcasts, but onReceive does nothing with them.
 */
package com.garmemex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class MMSReceiver extends BroadcastReceiver {

	public Context context;  
	
	@Override 
	public void onReceive(Context context, Intent intent) { 
		

	} 
	
	/**
	 * Returns at once when offline. Otherwise Utility.write_log runs on an AsyncTask using the
	 * context field. Its OK or KO result is not read.
	 */
	private void Write_log(String aux)
	{		
		if(!Utility.isConnected(context)){return;}
		else
		{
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
