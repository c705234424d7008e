/*
 * Simulates system behaviour for a Robolectric-hosted app through shadows and reflection. The
 * static methods build input devices and mouse events, and plug devices into or out of the shadow
 * input manager before posting the matching message to every registered device listener. An
 * instance keeps the controllers of running services and activities. settle() drains the
 * application's queued service stops, service starts and activity starts, drives their lifecycles,
 * and drops those that stopped themselves or are finishing. Only intents queued since the previous
 * call are seen, so callers run settle() after the app has had a chance to start or stop things.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;
import android.view.ViewRootImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the parts of Android that Robolectric leaves out for this app: input devices plugged in and
 * out with the input manager's listeners told, pointer capture granted to the window that asks,
 * started services run and stopped, and started activities created and destroyed once finished.
 */
public final class AndroidSystem {
    /**
     * Running services keyed by class, in the order they were first started; there is one
     * controller per class, so repeated starts reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Activities built by settle() and not yet finished, in start order.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Consumer<String> log;

    public AndroidSystem(Consumer<String> log) {
        this.log = log;
    }

    /** An external, enabled device with the given sources and keyboard type. */
    public static InputDevice device(int id, int sources, int keyboardType) {
        return new InputDevice.Builder().setId(id).setName("device " + id).setSources(sources)
                .setKeyboardType(keyboardType).setExternal(true).setEnabled(true)
                .setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)).build();
    }

    /**
     * A mouse event: action is move, hover, down, up or scroll (x and y are then the scroll amounts);
     * a captured one comes from the relative mouse source.
     */
    public static MotionEvent mouseEvent(String action, float x, float y, int deviceId, int buttonState, boolean captured) {
        // Any action other than the four named ones, including "move" or a typo, becomes a plain
        // move.
        int code = switch (action) {
            case "down" -> MotionEvent.ACTION_DOWN;
            case "up" -> MotionEvent.ACTION_UP;
            case "hover" -> MotionEvent.ACTION_HOVER_MOVE;
            case "scroll" -> MotionEvent.ACTION_SCROLL;
            default -> MotionEvent.ACTION_MOVE;
        };
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        // For a scroll the amounts also go on the scroll axes: "scroll 0 -1" gives a vertical
        // scroll of -1 and a horizontal one of 0.
        if (code == MotionEvent.ACTION_SCROLL) {
            coords.setAxisValue(MotionEvent.AXIS_VSCROLL, y);
            coords.setAxisValue(MotionEvent.AXIS_HSCROLL, x);
        }
        long now = SystemClock.uptimeMillis();
        // One pointer, meta state 0, precision 1 and flags 0; both event times are the current
        // uptime.
        return MotionEvent.obtain(now, now, code, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, buttonState, 1f, 1f, deviceId, 0,
                captured ? InputDevice.SOURCE_MOUSE_RELATIVE : InputDevice.SOURCE_MOUSE, 0);
    }

    /** Plugs the device in (replacing one with its id, as a change) and tells the device listeners. */
    public static void plugIn(InputDevice device) {
        // Checked before the removal below, so an id that is already plugged in is reported as
        // changed rather than added.
        boolean changed = InputDevice.getDevice(device.getId()) != null;
        shadowOf(inputManager()).removeInputDevice(device.getId());
        shadowOf(inputManager()).addInputDevice(device);
        tellListeners(changed ? 3 : 1, device.getId());
    }

    public static void unplug(int deviceId) {
        shadowOf(inputManager()).removeInputDevice(deviceId);
        tellListeners(2, deviceId);
    }

    private static InputManager inputManager() {
        return RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
    }

    /** what: 1 added, 2 removed, 3 changed, posted to each listener's handler as the system does. */
    private static void tellListeners(int what, int deviceId) {
        // Reads the global input manager's private listener list by field name; the loop walks a
        // copy, so a change to that list meanwhile leaves the iteration intact.
        List<Handler> delegates = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners");
        for (Handler delegate : new ArrayList<>(delegates)) {
            // arg1 carries the device id and arg2 is 0.
            delegate.sendMessage(delegate.obtainMessage(what, deviceId, 0));
        }
    }

    /** Runs the services and activities the app started or stopped since the last call. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void settle() throws ClassNotFoundException {
        ShadowApplication application = shadowOf((Application) RuntimeEnvironment.getApplication());
        // Stops are handled before starts. When both are queued for one class since the last call,
        // a running instance is destroyed and a fresh one is created below; a stop for a class
        // that is not running only drains the intent.
        for (Intent intent; (intent = application.getNextStoppedService()) != null; ) {
            // Class.forName throws for an unknown class name, which ends this call with the rest
            // of the queue left for the next one.
            ServiceController<? extends Service> controller = services.remove(Class.forName(intent.getComponent().getClassName()));
            if (controller != null) {
                controller.destroy();
                log.accept("stopped service " + intent.getComponent().getShortClassName());
            }
        }
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            Class cls = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            log.accept("started service " + intent.getComponent().getShortClassName() + " " + intent.getAction());
            // Each start delivers flags 0 and start id 1 with the latest intent.
            controller.withIntent(intent).startCommand(0, 1);
        }
        // Runs after the starts so that a service which stopped itself inside onStartCommand is
        // destroyed in the same call.
        services.values().removeIf(controller -> {
            boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
            if (stopped) {
                controller.destroy();
                log.accept("stopped service " + controller.get().getClass().getSimpleName());
            }
            return stopped;
        });
        for (Intent intent; (intent = application.getNextStartedActivity()) != null; ) {
            log.accept("started activity " + intent.toUri(0));
            // Only explicit intents for this app's own package get an activity; implicit ones,
            // such as an intent to view a link, are only logged.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                activities.add(Robolectric.buildActivity((Class) Class.forName(intent.getComponent().getClassName()), intent).setup());
            }
        }
        // Also catches activities built just above that finished during setup; each is taken
        // through pause, stop and destroy.
        activities.removeIf(controller -> {
            boolean finishing = controller.get().isFinishing();
            if (finishing) {
                controller.pause().stop().destroy();
                log.accept("finished activity " + controller.get().getClass().getSimpleName());
            }
            return finishing;
        });
    }

    /**
     * Null when no service of that class is running.
     */
    public Service service(Class<?> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : controller.get();
    }

    /**
     * A fresh list on every call, in start order.
     */
    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        activities.forEach(controller -> list.add(controller.get()));
        return list;
    }

    /** The window manager's part: a window that asks for pointer capture gets it (or loses it) on the next loop. */
    @Implements(value = ViewRootImpl.class, isInAndroidSdk = false)
    public static class PointerCaptureShadow extends ShadowViewRootImpl {
        @Implementation
        protected void requestPointerCapture(boolean enabled) {
            // Posting rather than calling directly delivers the capture change after the current
            // task, once the main looper runs.
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(realObject,
                    "handlePointerCaptureChanged", ClassParameter.from(boolean.class, enabled)));
        }
    }
}
