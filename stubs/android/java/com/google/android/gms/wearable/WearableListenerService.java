// Stand-in for the Wear OS data layer's WearableListenerService (see Wearable.java): an Android
// Service that the data layer would bind to deliver messages.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    public void onMessageReceived(MessageEvent event) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
