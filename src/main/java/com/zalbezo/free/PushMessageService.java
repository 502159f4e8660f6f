package com.zalbezo.free;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push messages and hands each on as the local broadcast "notificationNotification"
 * (extras title and msg), which TabActivity shows.
 */
public class PushMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Intent intent = new Intent("notificationNotification");
        intent.putExtra("title", data.get("title"));
        intent.putExtra("msg", data.get("msg"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
