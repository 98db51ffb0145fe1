package com.garmemex.core;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Utility {

	public static String getServer(Context context){ //indirizzo base del gateway (preferenza server)
		return PreferenceManager.getDefaultSharedPreferences(context).getString("server", "https://www.sms-gateway.example");
	}

	public static boolean isConnected(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getContactNameFromNumber(Context context, String number){ //nome del contatto, altrimenti il numero
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = context.getContentResolver().query(uri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
		String name = number;
		if (c != null){
			if (c.moveToFirst()){name = c.getString(0);}
			c.close();
		}
		return name;
	}

	public static String normalize_number(String number, String country_s, String cell){ //numero in formato E.164
		String e164 = PhoneNumberUtils.formatNumberToE164(number, country_s);
		return e164 != null ? e164 : number;
	}

	public static void write_log(Context context, String text) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("cell", PreferenceManager.getDefaultSharedPreferences(context).getString("cell", null)));
		nameValuePairs.add(new BasicNameValuePair("log", text));
		String strResp = post(context, "/auth/write_log.aspx", nameValuePairs);
		if (!strResp.contains("OK")){throw new Exception("write_log: " + strResp);}
	}

	static String post(Context context, String page, List<NameValuePair> nameValuePairs) throws Exception { //invio form al server, ritorna la risposta
		Log.d("garmemex", "POST " + page);
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(getServer(context) + page);
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = httpclient.execute(httppost);
		return EntityUtils.toString(response.getEntity());
	}
}
