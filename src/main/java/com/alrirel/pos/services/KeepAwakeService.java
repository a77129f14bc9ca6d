package com.alrirel.pos.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the device awake while the selling screen lives: MainActivity starts it on create and
 * stops it on destroy, and a wake lock is held from the service's creation to its destruction.
 */
public class KeepAwakeService extends Service {

    private static final Logger log = LoggerFactory.getLogger(KeepAwakeService.class);

    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pos:KeepAwakeService");
            wakeLock.acquire();
            log.info("Wake lock acquired");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            log.info("Wake lock released");
        }
        wakeLock = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
