package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * In-process broadcasts over LocalBroadcastManager, which keeps one instance per process.
 */
public class BroadcastHelper {

    private final LocalBroadcastManager manager;

    private BroadcastHelper(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static BroadcastHelper getInstance(Context context) {
        return new BroadcastHelper(LocalBroadcastManager.getInstance(context));
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public void sendBroadcast(Intent intent) {
        manager.sendBroadcast(intent);
    }
}
