/*
 * Cancels the notification with id 1 on any broadcast this receiver gets, and logs each call. The
 * intent's contents are not read.
 */
package com.garmemex.core;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppSMSReceiver extends BroadcastReceiver { 	
    @Override 
     public void onReceive(Context context, Intent intent) { 
		Log.d("garmemex", "App SMS");
		int mNotificationId = 1;
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(mNotificationId);
   
    }  
 
}
