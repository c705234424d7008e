/*
 * Foreground service that shows the state of the stream's audio in an ongoing notification.
 * onStartCommand either stops the service for a matching STOP or copies a SHOW_* intent's extras
 * into fields. After copying, it optionally takes audio focus and calls requestForegroundUpdate,
 * which builds the notification from those fields and the static appResumed flag. The static
 * instance points at the live service between onCreate and onDestroy. onDestroy gives up audio
 * focus and removes the notification, and buildNotification is shared with the connection service.
 */
package com.mivatix.kvm.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the stream's audio running in the foreground and shows the session's state in its
 * notification. MainActivity starts it with the SHOW_* and STOP actions.
 */
public final class StreamAudioForegroundService extends Service {
    public static final String CHANNEL_ID = "touchkvm_session_controls_v3";
    /**
     * Set in onCreate and cleared in onDestroy, so it is null while no service runs.
     */
    public static volatile StreamAudioForegroundService instance;
    public static volatile boolean appResumed;
    /**
     * Set whenever an update runs while appResumed is false; nothing in this class clears it, so
     * the background note stays in later updates.
     */
    public boolean backgroundNoticePending;

    private String state;
    private String deviceName;
    private Long sessionId;
    private Long sessionStartedAtMs;
    private String reason;
    private boolean speakerEnabled;
    private boolean microphoneAvailable;
    private boolean microphoneEnabled;
    private boolean microphoneSwitching;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A STOP stops the service when the intent names no session, when nothing has been shown
        // yet, or when the ids match. While session 7 is shown, a stop for 8 is ignored and a stop
        // for 7 stops the service.
        if ("com.mivatix.kvm.audio.STOP".equals(action)) {
            // A stop for another session leaves the shown one running.
            if (!intent.hasExtra("session_id") || state == null
                    || Long.valueOf(intent.getLongExtra("session_id", 0L)).equals(sessionId)) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // A null intent or an unknown action leaves the fields as they were and returns without an
        // update.
        String shown = action == null ? null : switch (action) {
            case "com.mivatix.kvm.audio.SHOW_PLAYING" -> "playing";
            case "com.mivatix.kvm.audio.SHOW_PAUSED" -> "paused";
            case "com.mivatix.kvm.audio.SHOW_RECONNECTING" -> "reconnecting";
            case "com.mivatix.kvm.audio.SHOW_DISCONNECTED" -> "disconnected";
            default -> null;
        };
        if (shown == null) {
            return START_NOT_STICKY;
        }
        state = shown;
        String name = intent.getStringExtra("device_name");
        // Falls back to the device_ip extra when the name is missing or empty.
        deviceName = name == null || name.isEmpty() ? intent.getStringExtra("device_ip") : name;
        // Absent extras become null, so no session id is kept and no chronometer is shown.
        sessionId = intent.hasExtra("session_id") ? intent.getLongExtra("session_id", 0L) : null;
        sessionStartedAtMs = intent.hasExtra("session_started_at_ms") ? intent.getLongExtra("session_started_at_ms", 0L) : null;
        reason = intent.getStringExtra("reason");
        // The speaker defaults to on and every microphone flag defaults to off.
        speakerEnabled = intent.getBooleanExtra("speaker_enabled", true);
        microphoneAvailable = intent.getBooleanExtra("microphone_available", false);
        microphoneEnabled = intent.getBooleanExtra("microphone_enabled", false);
        microphoneSwitching = intent.getBooleanExtra("microphone_switching", false);
        if (intent.getBooleanExtra("request_audio_focus", false)) {
            // Focus is taken without a listener; onDestroy abandons it with the same null
            // listener.
            getSystemService(AudioManager.class).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        requestForegroundUpdate();
        return START_NOT_STICKY;
    }

    /** Shows the current state in the foreground notification; nothing while no state was shown yet. */
    public void requestForegroundUpdate() {
        if (state == null) {
            return;
        }
        if (!appResumed) {
            backgroundNoticePending = true;
        }
        // Any state other than the first three reads as Disconnected. A reason is appended, so
        // paused with reason "network" gives "Paused: network".
        String text = switch (state) {
            case "playing" -> "Playing";
            case "paused" -> "Paused";
            case "reconnecting" -> "Reconnecting";
            default -> "Disconnected";
        };
        if (reason != null && !reason.isEmpty()) {
            text += ": " + reason;
        }
        // Unavailable outranks switching, which outranks on or off: an available microphone that
        // is switching shows "switching" whatever the enabled flag says.
        String microphone = !microphoneAvailable ? "unavailable" : microphoneSwitching ? "switching" : microphoneEnabled ? "on" : "off";
        String details = "Speaker " + (speakerEnabled ? "on" : "off") + ", microphone " + microphone;
        if (backgroundNoticePending) {
            details += ". The stream goes on in the background.";
        }
        Notification.Builder builder = notificationBuilder(this, CHANNEL_ID, "Stream audio", deviceName, text, details);
        if (sessionStartedAtMs != null) {
            // The time shown is the session's running length from its start.
            builder.setWhen(sessionStartedAtMs).setUsesChronometer(true);
        }
        // Uses id 1 each time, so every update replaces the same notification.
        startForeground(1, builder.build());
    }

    /** One ongoing notification on channelId, the channel made first where the platform has channels. */
    public static Notification buildNotification(Service service, String channelId, String channelName, String title,
            String text, String details) {
        return notificationBuilder(service, channelId, channelName, title, text, details).build();
    }

    private static Notification.Builder notificationBuilder(Service service, String channelId, String channelName,
            String title, String text, String details) {
        Notification.Builder builder;
        // On API 26 and later the channel is created at low importance on every build; older
        // platforms use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(service, channelId);
        } else {
            builder = new Notification.Builder(service);
        }
        // The collapsed view shows the text, and the expanded view adds the details on a second
        // line.
        return builder.setSmallIcon(android.R.drawable.stat_sys_headset)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text + "\n" + details))
                .setOngoing(true);
    }

    @Override
    public void onDestroy() {
        getSystemService(AudioManager.class).abandonAudioFocus(null);
        // Removes the notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
