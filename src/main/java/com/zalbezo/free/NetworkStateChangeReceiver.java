package com.zalbezo.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Turns a connectivity change into the local broadcast "internetChangedNotification".
 * AppService registers it at start, since a manifest receiver no longer gets this broadcast.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent notification = new Intent("internetChangedNotification");
        notification.putExtra("internet", Utils.hasInternet(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(notification);
    }
}
