package com.garmemex.core;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

/**
 * Service that handles no requests; its body is intentionally empty.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class HeadlessSmsSendService extends IntentService {
	public HeadlessSmsSendService() {

        super("HeadlessSmsSendService");

      }

      @Override

      protected void onHandleIntent(Intent intent) {

        //do nothing here

      }

}
