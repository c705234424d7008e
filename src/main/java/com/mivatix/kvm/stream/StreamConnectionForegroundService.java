/*
 * Foreground service that shows a notification naming the connected device. A START intent stores
 * the device label and calls refreshForegroundState, which builds the notification through the
 * audio service's shared builder; other intents are ignored. The static instance is set between
 * onCreate and onDestroy.
 */
package com.mivatix.kvm.stream;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mivatix.kvm.audio.StreamAudioForegroundService;

/**
 * Keeps the connection to the KVM device alive in the foreground while a stream is open; its
 * notification names the device.
 */
public final class StreamConnectionForegroundService extends Service {
    public static final String CHANNEL_ID = "glkvm_remote_connection";
    public static volatile StreamConnectionForegroundService instance;
    public static volatile boolean appResumed;
    /**
     * Set when a refresh runs while appResumed is false, and never cleared in this class.
     */
    public boolean backgroundNoticePending;

    private String deviceLabel;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivatix.kvm.stream.START".equals(intent.getAction())) {
            deviceLabel = intent.getStringExtra("device_label");
            refreshForegroundState();
        }
        return START_NOT_STICKY;
    }

    /** Shows the connection in the foreground notification; nothing before START. */
    public void refreshForegroundState() {
        // Null until a START intent arrives; a START without the label extra also leaves it null.
        if (deviceLabel == null) {
            return;
        }
        if (!appResumed) {
            backgroundNoticePending = true;
        }
        String details = backgroundNoticePending ? "The stream goes on in the background." : "Remote session open";
        // Uses id 2, apart from the audio service's 1, so both notifications can show at once.
        startForeground(2, StreamAudioForegroundService.buildNotification(this, CHANNEL_ID, "Remote connection",
                "Connected to " + deviceLabel, "Connected to " + deviceLabel, details));
    }

    @Override
    public void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
