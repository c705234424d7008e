/*
 * Drives the app's platform channels through the inherited call helper and checks the Android side
 * effects through Robolectric shadows: requested orientation, started intents, the foreground
 * notifications of the audio and connection services, audio focus, notification channels and
 * background restriction. call takes a channel, a method name and alternating argument names and
 * values, and returns the reply. Error replies are arrays with the error code at index 1. Service
 * notifications are read through foreground, which settles pending work first, and stop checks
 * settle before reading a service's static instance field.
 */
package com.mivatix.kvm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import com.mivatix.kvm.audio.StreamAudioForegroundService;
import com.mivatix.kvm.stream.StreamConnectionForegroundService;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlatformChannelTest extends AppTest {
    private Intent started() {
        // Pops the next activity start recorded on the activity's shadow, or gives null when
        // nothing was started, so each assertion sees one start only.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Notification foreground(Class<?> service) throws Exception {
        // Settling first lets the start or update sent through the channel reach the service
        // before its last foreground notification is read.
        system.settle();
        return shadowOf(system.service(service)).getLastForegroundNotification();
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of null, so a missing
        // field fails the equality or contains check instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void landscapeLockAppliesOnTheStreamPage() {
        assertEquals(1, activity.getRequestedOrientation());
        // The lock alone leaves the requested orientation at its start value 1. Only once
        // physical_input reports /RemoteStreamPage does it become 0, and unlocking there gives -1.
        assertNull(call("app_control", "setLandscapeLock", "isLocked", true));
        assertEquals(1, activity.getRequestedOrientation());
        call("physical_input", "onCurrentPageChanged", "pageName", "/RemoteStreamPage");
        assertEquals(0, activity.getRequestedOrientation());
        call("app_control", "setLandscapeLock", "isLocked", false);
        assertEquals(-1, activity.getRequestedOrientation());
        // Calling without isLocked answers an error whose code, at index 1, is INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", ((Object[]) call("app_control", "setLandscapeLock"))[1]);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsLeaveOtherPagesUnspecified() {
        // With the sw600dp qualifier the start value is -1, instead of the 1 seen in the default
        // configuration.
        assertEquals(-1, activity.getRequestedOrientation());
    }

    @Test
    public void installApkOpensTheInstallerThroughTheFileProvider() throws Exception {
        // The APK is put in the cache directory, and its file provider path gives the content URI
        // checked below: cache/update.apk under the com.mivatix.kvm.fileprovider authority.
        File apk = new File(activity.getCacheDir(), "update.apk");
        assertTrue(apk.createNewFile());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call("app_control", "canRequestPackageInstalls"));
        assertEquals(true, call("app_control", "installApk", "filePath", apk.getPath()));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.mivatix.kvm.fileprovider/cache/update.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer can read the content URI only through the read permission flag granted on
        // the intent.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkAnswersFalseWithoutFileOrPermission() throws Exception {
        File apk = new File(activity.getCacheDir(), "update.apk");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Each failing case answers false. First the file does not exist yet; then it exists but
        // install requests are not allowed. Neither case starts an activity.
        assertEquals(false, call("app_control", "installApk", "filePath", apk.getPath()));
        assertTrue(apk.createNewFile());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, call("app_control", "installApk", "filePath", apk.getPath()));
        assertNull(started());
        assertEquals("INVALID_ARGUMENT", ((Object[]) call("app_control", "installApk"))[1]);
        // This call answers null and opens the unknown-sources settings page for this app's
        // package.
        assertNull(call("app_control", "openInstallPermissionSettings"));
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.mivatix.kvm", settings.getDataString());
    }

    @Test
    public void audioServiceShowsTheSessionUntilItsOwnStop() throws Exception {
        // Session 3 sets up the audio notification. sessionStartedAtMs becomes the notification's
        // when value and drives its chronometer, and the reason follows "Reconnecting: " in the
        // text.
        call("stream_audio", "showReconnecting", "sessionId", 3, "deviceName", "Office", "reason", "network lost",
                "microphoneAvailable", true, "microphoneEnabled", true, "sessionStartedAtMs", 1_700_000_000_000L);
        Notification notification = foreground(StreamAudioForegroundService.class);
        assertEquals("touchkvm_session_controls_v3", notification.getChannelId());
        assertEquals("Office", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Reconnecting: network lost", text(notification, Notification.EXTRA_TEXT));
        assertTrue(text(notification, Notification.EXTRA_BIG_TEXT).contains("Speaker on, microphone on"));
        assertEquals(1_700_000_000_000L, notification.when);
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // showReconnecting requests audio focus here, and the request is recorded with the
        // AUDIOFOCUS_GAIN duration hint.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);

        // The disconnected state turns the chronometer off and no longer uses the session start as
        // the when value.
        call("stream_audio", "showDisconnected", "sessionId", 3, "deviceName", "Office", "reason", "closed by host");
        notification = foreground(StreamAudioForegroundService.class);
        assertEquals("Disconnected: closed by host", text(notification, Notification.EXTRA_TEXT));
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue(notification.when != 1_700_000_000_000L);
        // Without a reason the text is just Reconnecting, with no colon.
        call("stream_audio", "showReconnecting", "sessionId", 3, "deviceName", "Office");
        assertEquals("Reconnecting", text(foreground(StreamAudioForegroundService.class), Notification.EXTRA_TEXT));

        // A stop for another session id leaves the service running. Only the id the service shows,
        // 3, ends it and clears the static instance.
        call("stream_audio", "stop", "sessionId", 4);
        system.settle();
        assertNotNull(StreamAudioForegroundService.instance);
        call("stream_audio", "stop", "sessionId", 3);
        system.settle();
        assertNull(StreamAudioForegroundService.instance);
    }

    @Test
    public void pauseShowsTheBackgroundNoticeAndResumeClearsIt() throws Exception {
        // Passing requestAudioFocus as false skips the focus request, so the shadow records none.
        call("stream_audio", "showPlaying", "sessionId", 3, "deviceName", "Office", "requestAudioFocus", false);
        call("stream_connection", "start", "deviceLabel", "Office");
        assertEquals("Playing", text(foreground(StreamAudioForegroundService.class), Notification.EXTRA_TEXT));
        assertNull(shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        // Pausing the activity marks the audio service as pending a background notice, and the big
        // texts of both services then mention running in the background.
        controller.pause();
        assertTrue(StreamAudioForegroundService.instance.backgroundNoticePending);
        assertTrue(text(foreground(StreamAudioForegroundService.class), Notification.EXTRA_BIG_TEXT).endsWith("in the background."));
        assertTrue(text(foreground(StreamConnectionForegroundService.class), Notification.EXTRA_BIG_TEXT).contains("in the background"));
        // Resume clears the flag on both services and removes the background wording from the
        // audio text.
        controller.resume();
        assertFalse(StreamAudioForegroundService.instance.backgroundNoticePending);
        assertFalse(StreamConnectionForegroundService.instance.backgroundNoticePending);
        assertFalse(text(foreground(StreamAudioForegroundService.class), Notification.EXTRA_BIG_TEXT).contains("background"));
    }

    @Test
    public void connectionServiceNamesTheDeviceUntilStopped() throws Exception {
        // start answers null. The notification uses the connection channel and names the device
        // given in deviceLabel.
        assertNull(call("stream_connection", "start", "deviceLabel", "Office"));
        Notification notification = foreground(StreamConnectionForegroundService.class);
        assertEquals("glkvm_remote_connection", notification.getChannelId());
        assertEquals("Connected to Office", text(notification, Notification.EXTRA_TITLE));
        // After stop and settling, the service's static instance is cleared.
        call("stream_connection", "stop");
        system.settle();
        assertNull(StreamConnectionForegroundService.instance);
    }

    @Test
    public void backgroundChecksAnswerFromTheSystem() {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // With the audio channel at low importance the check answers true. Creating the connection
        // channel at IMPORTANCE_NONE turns it false, so that channel is part of the check too.
        notifications.createNotificationChannel(new NotificationChannel("touchkvm_session_controls_v3", "audio", NotificationManager.IMPORTANCE_LOW));
        assertEquals(true, call("stream_audio", "checkBackgroundNotificationChannel"));
        notifications.createNotificationChannel(new NotificationChannel("glkvm_remote_connection", "connection", NotificationManager.IMPORTANCE_NONE));
        assertEquals(false, call("stream_audio", "checkBackgroundNotificationChannel"));

        // The restriction check follows ActivityManager's background restriction, which the test
        // sets through its shadow.
        assertEquals(false, call("stream_audio", "checkBackgroundExecutionRestriction"));
        shadowOf(activity.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        assertEquals(true, call("stream_audio", "checkBackgroundExecutionRestriction"));

        // Both open calls answer true. The notification call opens the settings page of the
        // connection channel.
        assertEquals(true, call("stream_audio", "openBackgroundExecutionSettings"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        assertEquals(true, call("stream_audio", "openBackgroundNotificationSettings"));
        Intent intent = started();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("glkvm_remote_connection", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void microphoneRequestReachesDartAndIsHandedOutOnce() {
        // A new intent with the microphone request action and session_id 9 is forwarded once to
        // Dart as requestMicrophonePermission on the stream_audio channel.
        controller.newIntent(new Intent("com.mivatix.kvm.REQUEST_MICROPHONE_PERMISSION").putExtra("session_id", 9L));
        List<Map<String, Object>> requests = sent("requestMicrophonePermission");
        assertEquals(List.of(Map.of("sessionId", 9L)), requests);
        assertEquals("com.mivatix.kvm/stream_audio", messenger.sentToDart.get(0)[0]);
        // The pending request is handed out once: the first consume answers 9 and the second
        // answers null.
        assertEquals(9L, call("stream_audio", "consumeMicrophonePermissionRequest"));
        assertNull(call("stream_audio", "consumeMicrophonePermissionRequest"));

        controller.pause();
        // An intent set while paused is read on resume and sent. A second pause and resume with
        // the same intent does not send it again, which leaves two requests in total, and 10 can
        // then be consumed.
        activity.setIntent(new Intent("com.mivatix.kvm.REQUEST_MICROPHONE_PERMISSION").putExtra("session_id", 10L));
        controller.resume();
        controller.pause().resume();
        assertEquals(2, sent("requestMicrophonePermission").size());
        assertEquals(10L, call("stream_audio", "consumeMicrophonePermissionRequest"));
    }
}
