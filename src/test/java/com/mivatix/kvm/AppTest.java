/*
 * Each test starts a fresh MainActivity and then plays the Dart side. call invokes a method on a
 * com.mivatix.kvm channel, sent reads back what the app sent to Dart, and idle advances the main
 * looper so delayed work runs. Static fields on MainActivity and both foreground services are
 * cleared before every launch.
 */
package com.mivatix.kvm;

import android.os.Looper;

import com.mivatix.kvm.audio.StreamAudioForegroundService;
import com.mivatix.kvm.stream.StreamConnectionForegroundService;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import start.AndroidSystem;

import static org.robolectric.Shadows.shadowOf;

/** The app as it starts: MainActivity created, its engine configured, and the Dart side played by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidSystem.PointerCaptureShadow.class)
public abstract class AppTest {
    /**
     * The lambda handed to AndroidSystem ignores each line it is given.
     */
    protected final AndroidSystem system = new AndroidSystem(line -> { });
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected BinaryMessenger messenger;

    @Before
    public void launch() {
        // Static fields outlive an activity, so they are reset before the new one is built;
        // otherwise one test's stream flag or service instances would carry into the next.
        MainActivity.streamActive = false;
        StreamAudioForegroundService.instance = null;
        StreamConnectionForegroundService.instance = null;
        // setup drives the activity through create, start and resume, so the Flutter engine exists
        // when the messenger is read below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor();
    }

    /** The reply's value when the call succeeded, else the whole reply. */
    protected Object call(String channel, String method, Object... keysAndValues) {
        // Trailing arguments are alternating keys and values turned into one map, or null when
        // there are none; call("physical_input", "onCurrentPageChanged", "pageName", "/X") sends
        // {pageName: /X}.
        Object[] reply = messenger.invokeFromDart("com.mivatix.kvm/" + channel, method, keysAndValues.length == 0 ? null : map(keysAndValues));
        // On anything but success the whole reply array comes back, and tests read the error code
        // at index 1, such as stale_session.
        return reply[0].equals("success") ? reply[1] : reply;
    }

    /** The arguments of what the app sent to Dart with this method, in order. */
    @SuppressWarnings("unchecked")
    protected <T> List<T> sent(String method) {
        List<T> list = new ArrayList<>();
        // Each recorded message holds its method name at index 1 and its arguments at index 2.
        for (Object[] sent : messenger.sentToDart) {
            if (sent[1].equals(method)) {
                list.add((T) sent[2]);
            }
        }
        return list;
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        // LinkedHashMap keeps the keys in the order given.
        Map<String, Object> map = new LinkedHashMap<>();
        // Keys sit at even indexes; an odd count fails with ArrayIndexOutOfBoundsException when
        // reading the last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    protected static void idle(long millis) {
        // Runs the main-looper tasks due within the given time; idle(0) runs only what is already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
