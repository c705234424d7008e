/*
 * Runs one JUnit test under Robolectric that drives MainActivity from a line-based script on
 * standard input; main runs it through JUnitCore and exits with 0 on success and 1 otherwise.
 * run() sets up the activity, hooks messages to Dart, and then, for each line, calls perform()
 * followed by report(). perform() turns one command into a channel call, an input event, an
 * intent, a lifecycle step or a clock step. report() settles services and activities through
 * AndroidSystem and prints changes in notifications and orientation. The notification map and the
 * last orientation persist between reports, so only changes are printed.
 */
package start;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.webbridge.RequestCallback;
import app.webbridge.RequestOptions;

import com.mivatix.kvm.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: MainActivity under Robolectric with the stand-in Flutter engine. Each line of
 * standard input is a thing that the Dart side, the user or the system does (see README.md); it
 * prints a line for each reply, each message to Dart, each service, activity or notification
 * started and each orientation requested.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidSystem.PointerCaptureShadow.class)
public class AppHost {
    private final AndroidSystem system = new AndroidSystem(AppHost::print);
    /**
     * Last printed text per notification channel; a notification is printed only when its
     * channel's text differs from the stored one.
     */
    private final Map<String, String> notifications = new HashMap<>();
    private ActivityController<MainActivity> controller;
    /**
     * A sentinel the first report compares against, so the orientation requested at start is
     * printed.
     */
    private int orientation = Integer.MIN_VALUE;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    static void print(String line) {
        System.out.println(">> " + line);
    }

    @Test
    public void run() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        controller.setup();
        // A launched activity's window has focus.
        controller.windowFocusChanged(true);
        BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor();
        // Each send is printed as its three parts, with the third wrapped into JSON form.
        messenger.toDartListener = sent -> print("toDart " + sent[0] + " " + sent[1] + " " + JSONObject.wrap(sent[2]));
        // Reports once before any input, so whatever setup started or posted is printed.
        report();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are comments in the script.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                // A failing command is printed and the script goes on; the report still runs after
                // it.
                perform(line, messenger);
            } catch (Exception e) {
                print("failed " + line + ": " + e);
            }
            report();
        }
    }

    private void perform(String line, BinaryMessenger messenger) throws Exception {
        // $CACHE is the app's cache directory, where the Dart side downloads updates.
        line = line.replace("$CACHE", controller.get().getCacheDir().getPath());
        String[] head = line.split("\\s+", 2);
        String rest = head.length > 1 ? head[1] : "";
        // With nothing after the command, args is a single empty string.
        String[] args = rest.split("\\s+");
        MainActivity activity = controller.get();
        switch (head[0]) {
            case "call" -> {
                // The first two words are passed as they stand; the rest, if any, is passed as a
                // parsed JSON value, and otherwise null is passed.
                String[] call = rest.split("\\s+", 3);
                print("reply " + JSONObject.wrap(messenger.invokeFromDart(call[0], call[1], call.length > 2 ? json(call[2]) : null)));
            }
            case "message" -> {
                String[] message = rest.split("\\s+", 2);
                // The first word names the channel, and the rest must be one JSON value, which
                // runs through decode() before sending.
                print("reply " + JSONObject.wrap(messenger.sendFromDart(message[0], decode(message[0], json(message[1])))));
            }
            case "device" -> {
                // "device remove 5" unplugs. Any other first word plugs in, as in "device add 5
                // keyboard|mouse alphabetic", replacing a device with the same id.
                if (args[0].equals("remove")) {
                    AndroidSystem.unplug(Integer.parseInt(args[1]));
                } else {
                    AndroidSystem.plugIn(AndroidSystem.device(Integer.parseInt(args[1]), sources(args[2]), keyboardType(args[3])));
                }
            }
            case "key" -> {
                long now = SystemClock.uptimeMillis();
                // The args are "down" (anything else means up), then the key code, then the device
                // id; repeat, meta state, scan code and flags are all 0.
                KeyEvent event = new KeyEvent(now, now, args[0].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                        Integer.parseInt(args[1]), 0, 0, Integer.parseInt(args[2]), 0, 0, InputDevice.SOURCE_KEYBOARD);
                // Android attaches the device with the event's id; none when no device has it.
                shadowOf(event).setDevice(InputDevice.getDevice(event.getDeviceId()));
                print("key consumed " + activity.dispatchKeyEvent(event));
            }
            case "motion", "captured" -> {
                boolean captured = head[0].equals("captured");
                // The args are action, x, y, device id and an optional button state that defaults
                // to 0.
                MotionEvent event = AndroidSystem.mouseEvent(args[0], Float.parseFloat(args[1]), Float.parseFloat(args[2]),
                        Integer.parseInt(args[3]), args.length > 4 ? Integer.parseInt(args[4]) : 0, captured);
                if (captured) {
                    // Captured events go to the decor view's captured-pointer dispatch; the others
                    // go through the activity's generic motion dispatch.
                    print("captured handled " + activity.getWindow().getDecorView().dispatchCapturedPointerEvent(event));
                } else {
                    print("motion handled " + activity.dispatchGenericMotionEvent(event));
                }
            }
            case "intent" -> {
                // The action word, followed by an optional JSON object of extras.
                String[] intentWords = rest.split("\\s+", 2);
                Intent intent = new Intent(intentWords[0]);
                if (intentWords.length > 1) {
                    JSONObject extras = new JSONObject(intentWords[1]);
                    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = extras.get(key);
                        // Whole numbers become long extras and every other value, booleans
                        // included, becomes a string: {"session_id": 7, "on": true} gives long 7
                        // and string "true".
                        if (value instanceof Integer || value instanceof Long) {
                            intent.putExtra(key, ((Number) value).longValue());
                        } else {
                            intent.putExtra(key, String.valueOf(value));
                        }
                    }
                }
                // Delivered to the running MainActivity as a new intent.
                controller.newIntent(intent);
            }
            // Prints false when the file already exists; the parent directory must exist.
            case "file" -> print("file " + new java.io.File(args[0]).createNewFile());
            case "allow-installs" -> shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            case "pause" -> controller.pause();
            case "resume" -> controller.resume();
            case "configure" -> {
                // Copies the current configuration and changes only the smallest width, as in
                // "configure 600".
                Configuration configuration = new Configuration(activity.getResources().getConfiguration());
                configuration.smallestScreenWidthDp = Integer.parseInt(args[0]);
                controller.configurationChange(configuration);
            }
            case "wait" -> {
                long millis = Long.parseLong(args[0]);
                // The app reads both clocks: the looper's and the wall clock.
                Thread.sleep(millis);
                // Advances the main looper's clock by the same amount, running the tasks that fall
                // due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            }
            default -> print("unknown " + head[0]);
        }
    }

    /** Prints what the app started, posted or requested since the last report. */
    private void report() throws Exception {
        // The first idle runs the work the last command posted, so queued service and activity
        // starts reach settle(). The second idle runs what those new components posted, before
        // notifications and orientation are read.
        shadowOf(Looper.getMainLooper()).idle();
        system.settle();
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification notification : shadowOf(controller.get().getSystemService(NotificationManager.class)).getAllNotifications()) {
            String text = notification.getChannelId() + " | " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            // put returns the channel's previous text, so an unchanged notification is not printed
            // again; newlines are flattened to keep one line per event.
            if (!text.equals(notifications.put(notification.getChannelId(), text))) {
                print("notification " + text.replace('\n', ' '));
            }
        }
        int requested = controller.get().getRequestedOrientation();
        if (requested != orientation) {
            orientation = requested;
            print("orientation " + requested);
        }
    }

    /** The engine's codec: JSON values become the maps, lists and numbers Flutter hands over. */
    static Object json(String text) throws Exception {
        // nextValue accepts any JSON value, so a bare number or string is allowed as well as an
        // object or an array.
        return fromJson(new JSONTokener(text).nextValue());
    }

    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject object) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null, and numbers, strings and booleans pass through as the
        // parser typed them. Object keys go into a HashMap, so their order is not kept.
        return json == JSONObject.NULL ? null : json;
    }

    /** The url launcher's own types, as its generated codec decodes them on the open channel. */
    @SuppressWarnings("unchecked")
    private static Object decode(String channel, Object message) {
        // Only lists on a channel ending in .openUrl are changed, and they are changed in place.
        // Index 2 must be a map of options, and the list needs at least four entries, the fourth
        // becoming a fresh callback. Missing option flags count as false.
        if (channel.endsWith(".openUrl") && message instanceof List) {
            List<Object> args = (List<Object>) message;
            Map<String, Object> options = (Map<String, Object>) args.get(2);
            args.set(2, new RequestOptions(Boolean.TRUE.equals(options.get("enableJavaScript")),
                    Boolean.TRUE.equals(options.get("enableDomStorage")), (Map<String, String>) options.get("headers")));
            args.set(3, new RequestCallback());
        }
        return message;
    }

    private static int sources(String names) {
        int sources = 0;
        for (String name : names.split("\\|")) {
            // Names are joined by | and each one is OR-ed in, so "keyboard|mouse" sets both bits;
            // a name that is not listed is parsed as a number.
            sources |= switch (name) {
                case "keyboard" -> InputDevice.SOURCE_KEYBOARD;
                case "mouse" -> InputDevice.SOURCE_MOUSE;
                case "mouse_relative" -> InputDevice.SOURCE_MOUSE_RELATIVE;
                case "touchscreen" -> InputDevice.SOURCE_TOUCHSCREEN;
                default -> Integer.parseInt(name);
            };
        }
        return sources;
    }

    private static int keyboardType(String name) {
        // Accepts one of the named types or a raw number.
        return switch (name) {
            case "alphabetic" -> InputDevice.KEYBOARD_TYPE_ALPHABETIC;
            case "non_alphabetic" -> InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC;
            case "none" -> InputDevice.KEYBOARD_TYPE_NONE;
            default -> Integer.parseInt(name);
        };
    }
}
