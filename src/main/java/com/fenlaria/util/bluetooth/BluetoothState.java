/*
 * Turns the Bluetooth adapter on or off, blocks the calling thread until the adapter reports the
 * new state, then returns whether that state was reached. Each method registers a one-off receiver
 * for adapter state broadcasts that unlocks a Lock, requests the change, waits on the Lock and
 * unregisters the receiver. A null adapter is logged and gives false.
 */
package com.fenlaria.util.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenlaria.logger.Logger;
import com.fenlaria.util.concurrent.Lock;

public class BluetoothState {

    private static final String TAG = "BluetoothState";

    public static boolean enable(Context context, BluetoothAdapter bluetoothAdapter) {
        boolean result;

        if (bluetoothAdapter == null) {
            Logger.e(TAG, "Bluetooth is not available on this device.");
            result = false;
        }
        else {
            final Lock lock = new Lock();

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    if (state == BluetoothAdapter.STATE_ON)
                        lock.unlock();
                }
            };

            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered before the request so the STATE_ON broadcast cannot be missed; if it
            // arrives before lock() runs, the Lock's broken flag makes lock() return at once.
            context.registerReceiver(receiver, intentFilter);

            // Waits only when a change is under way, either already turning on or a request that
            // enable() accepted; an adapter that is already on skips the wait. The broadcast is
            // delivered on the main thread, so this method must not run there.
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON || (!bluetoothAdapter.isEnabled() && bluetoothAdapter.enable()))
                lock.lock();

            context.unregisterReceiver(receiver);

            result = bluetoothAdapter.isEnabled();
        }

        return result;
    }


    public static boolean disable(Context context, BluetoothAdapter bluetoothAdapter) {
        boolean result;

        if (bluetoothAdapter == null) {
            Logger.e(TAG, "Bluetooth is not available on this device.");
            result = false;
        }
        else {
            final Lock lock = new Lock();

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    if (state == BluetoothAdapter.STATE_OFF)
                        lock.unlock();
                }
            };

            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(receiver, intentFilter);

            // Mirrors enable: waits for STATE_OFF only if turning off is under way or disable()
            // accepted the request.
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF || (bluetoothAdapter.isEnabled() && bluetoothAdapter.disable()))
                lock.lock();

            context.unregisterReceiver(receiver);

            result = !bluetoothAdapter.isEnabled();
        }

        return result;
    }
}
