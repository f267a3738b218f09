package org.alredor.client.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Stand-in for the game module's connection service: a plain service with nothing to bind. */
public class GameConnectionService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
