/*
 * Tests the physical input plugin through MainActivity. Devices are plugged in through
 * AndroidSystem, a monitoring session is started over the physical_input channel, and the Dart
 * page is changed. Key, hover and captured pointer events are then dispatched, and the test checks
 * what reaches Dart as onPhysicalInput and onKeyboardDiagnostic. Pointer capture needs a session
 * and a mouse, is taken after a delay, and ends when the page leaves the stream. Device changes
 * raise the snapshot revision, and stale session ids are refused with an error.
 */
package com.mivatix.kvm;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.bridge.PhysicalDeviceNativeSnapshot;
import app.bridge.PhysicalInputPlugin;
import app.bridge.PointerCaptureTask;
import app.bridge.SnapshotBitmap;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import start.AndroidSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PhysicalInputTest extends AppTest {
    /**
     * The page name that turns on stream handling when Dart reports it through
     * onCurrentPageChanged.
     */
    private static final String STREAM = "/RemoteStreamPage";

    private PhysicalInputPlugin plugin() {
        // The plugin is read straight off the activity, so tests can inspect and set its timers
        // and capture fields.
        return activity.inputController;
    }

    private static void plugIn(int id, int sources, int keyboardType) {
        AndroidSystem.plugIn(AndroidSystem.device(id, sources, keyboardType));
        // Runs any main-looper work from plugging in before the test goes on.
        idle(0);
    }

    private Map<String, Object> start() {
        // The reply holds sessionId plus keyboard and mouse maps, each with a phase.
        return (Map<String, Object>) call("physical_input", "startPhysicalDeviceMonitoring");
    }

    private Map<String, Object> startWithKeyboardAndMouse() {
        // Device 5 is an alphabetic keyboard and device 6 a mouse; later checks tell events apart
        // by these ids.
        plugIn(5, InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
        plugIn(6, InputDevice.SOURCE_MOUSE, InputDevice.KEYBOARD_TYPE_NONE);
        return start();
    }

    private void page(String name) {
        call("physical_input", "onCurrentPageChanged", "pageName", name);
    }

    private boolean key(int action, int keyCode, int deviceId) {
        long now = SystemClock.uptimeMillis();
        // Builds a key event with the given device id and keyboard source, sends it through the
        // activity, and answers whether the activity consumed it.
        return activity.dispatchKeyEvent(new KeyEvent(now, now, action, keyCode, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_KEYBOARD));
    }

    private View captureMouse() {
        // 500 ms of idling lets the delayed capture task run.
        assertEquals(true, call("physical_input", "requestPointerCapture"));
        idle(500);
        return activity.findViewById(android.R.id.content);
    }

    private boolean captured(MotionEvent event) {
        // Sends a captured-pointer event through the window's decor view and answers whether it
        // was handled.
        return activity.getWindow().getDecorView().dispatchCapturedPointerEvent(event);
    }

    @Test
    public void keyOfClassifiedKeyboardReachesDartOnTheStreamPage() {
        startWithKeyboardAndMouse();
        page(STREAM);
        // On the stream page, keys from the keyboard, device 5, are consumed by the activity.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 5));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 5));
        List<Map<String, Object>> inputs = sent("onPhysicalInput");
        // Three messages: the keyboard phase turning active on first use, then the key down, then
        // the key up.
        assertEquals(3, inputs.size());
        assertEquals("keyboard", inputs.get(0).get("deviceType"));
        assertEquals("active", inputs.get(0).get("phase"));
        assertEquals("keyDown", inputs.get(1).get("type"));
        assertEquals(KeyEvent.KEYCODE_A, inputs.get(1).get("keyCode"));
        // keyChar holds the character the key produces, a lowercase a here.
        assertEquals("a", inputs.get(1).get("keyChar"));
        assertEquals("keyUp", inputs.get(2).get("type"));
    }

    @Test
    public void otherKeysGoToTheSystem() {
        startWithKeyboardAndMouse();
        // Before the stream page is shown, even device 5's key is not sent.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 5);
        page(STREAM);
        // On the stream page the volume key, mouse 6, unknown device 9, device -1 (the virtual
        // keyboard's id) and an ACTION_MULTIPLE event are all left out.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 5);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 6);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 9);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, -1);
        key(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 5);
        // Nothing reached Dart, not even a phase change.
        assertTrue(sent("onPhysicalInput").isEmpty());
    }

    @Test
    public void diagnosticsDescribeTheFirst120Keys() {
        startWithKeyboardAndMouse();
        page(STREAM);
        // Diagnostics start after the stream page is shown, so the first line reports stream=true.
        call("physical_input", "enableKeyboardDiagnostics");
        for (int i = 0; i < 125; i++) {
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 5);
        }
        List<String> lines = sent("onKeyboardDiagnostic");
        // The first line starts with stage=enabled and the SDK level the test runs at.
        assertTrue(lines.get(0), lines.get(0).startsWith("stage=enabled sdk=35 model="));
        assertTrue(lines.get(0), lines.get(0).contains("appVersion=1.0.0 stream=true"));
        assertTrue(lines.get(1), lines.get(1).startsWith("stage=device session="));
        // Entry lines stop at 120 while all 125 key downs still reach Dart, so the cap limits only
        // diagnostics.
        assertEquals(120, lines.stream().filter(line -> line.startsWith("stage=entry")).count());
        assertEquals(120, lines.stream().filter(line -> line.endsWith("reason=forward_to_flutter")).count());
        assertEquals(125, sent("onPhysicalInput").stream().filter(input -> "keyDown".equals(((Map<?, ?>) input).get("type"))).count());
    }

    @Test
    public void diagnosticMessagesStopAt500() {
        call("physical_input", "enableKeyboardDiagnostics");
        for (int i = 0; i < 600; i++) {
            // logDiagnostic is called directly, without devices or pages, and only 500 of the 600
            // lines are sent.
            plugin().logDiagnostic("line " + i);
        }
        assertEquals(500, sent("onKeyboardDiagnostic").size());
    }

    @Test
    public void classifiedMouseMoveReachesDartAsAPosition() {
        startWithKeyboardAndMouse();
        // A hover at (10, 20) from the mouse, device 6; the hover carrying the keyboard's id 5
        // below sends nothing.
        MotionEvent hover = AndroidSystem.mouseEvent("hover", 10, 20, 6, 0, false);
        activity.onGenericMotionEvent(hover);
        activity.onGenericMotionEvent(AndroidSystem.mouseEvent("hover", 1, 1, 5, 0, false));
        List<Map<String, Object>> inputs = sent("onPhysicalInput");
        assertEquals(2, inputs.size());
        assertEquals("active", inputs.get(0).get("phase"));
        // An uncaptured move reports an absolute position and marks its deltas invalid.
        assertEquals(map("type", "mouseMove", "x", 10.0, "y", 20.0, "positionValid", true, "deltaValid", false),
                map("type", inputs.get(1).get("type"), "x", inputs.get(1).get("x"), "y", inputs.get(1).get("y"),
                        "positionValid", inputs.get(1).get("positionValid"), "deltaValid", inputs.get(1).get("deltaValid")));
    }

    @Test
    public void pointerCaptureNeedsASessionAndAMouse() {
        // Without a session, capture is refused.
        assertEquals(false, call("physical_input", "requestPointerCapture"));
        plugIn(5, InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
        start();
        // With a keyboard but no mouse, registerPhysicalPlugin answers false.
        assertEquals(false, call("physical_input", "registerPhysicalPlugin"));
        // A relative mouse counts as a mouse, and the answer turns true.
        plugIn(6, InputDevice.SOURCE_MOUSE_RELATIVE, InputDevice.KEYBOARD_TYPE_NONE);
        assertEquals(true, call("physical_input", "registerPhysicalPlugin"));
    }

    @Test
    public void pointerCaptureIsTakenAfterHalfASecondAndWatched() {
        startWithKeyboardAndMouse();
        assertEquals(true, call("physical_input", "requestPointerCapture"));
        View content = activity.findViewById(android.R.id.content);
        // The content view takes focus as soon as capture is requested.
        assertTrue(content.hasFocus());
        idle(499);
        // Capture is taken at exactly 500 ms: still false at 499, true one millisecond later.
        assertEquals(false, call("physical_input", "isPointerCaptured"));
        idle(1);
        assertEquals(true, call("physical_input", "isPointerCaptured"));
        assertTrue(content.hasPointerCapture());
        View other = new View(activity);
        other.setFocusableInTouchMode(true);
        ((ViewGroup) content.getParent()).addView(other);
        // When another view takes focus, the content view has it back within 100 ms.
        other.requestFocus();
        assertFalse(content.hasFocus());
        idle(100);
        assertTrue(content.hasFocus());

        // Capture is dropped and the last event time is set 6 s back; after 5 s of idling capture
        // is held again.
        content.releasePointerCapture();
        idle(0);
        plugin().lastEventTime = System.currentTimeMillis() - 6000;
        idle(5000);
        assertTrue(content.hasPointerCapture());

        // Releasing the plugin gives up capture, clears periodicCheck, and reports not captured.
        assertEquals(true, call("physical_input", "releasePhysicalPlugin"));
        idle(0);
        assertFalse(content.hasPointerCapture());
        assertNull(plugin().periodicCheck);
        assertEquals(false, call("physical_input", "isPointerCaptured"));
    }

    @Test
    public void failedCaptureRequestRetriesAfterASecond() {
        startWithKeyboardAndMouse();
        call("physical_input", "requestPointerCapture");
        // Every capture request on this view throws; it is then set as the plugin's view.
        View failing = new View(activity) {
            @Override
            public void requestPointerCapture() {
                throw new IllegalStateException("no window focus");
            }
        };
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(failing);
        plugin().view = failing;
        // A capture task is run by hand with the plugin's current token and session; its failure
        // leaves capture off and schedules retryTask.
        new PointerCaptureTask(plugin(), plugin().captureToken, plugin().sessionId, failing, 0).run();
        assertFalse(plugin().captureEnabled);
        assertNotNull(plugin().retryTask);
        // After 1 s the retry has scheduled a new captureTask, and 500 ms later capture is on.
        idle(1000);
        assertNotNull(plugin().captureTask);
        idle(500);
        assertTrue(plugin().captureEnabled);
    }

    @Test
    public void releaseLeavesNoLateCaptureTask() {
        startWithKeyboardAndMouse();
        call("physical_input", "requestPointerCapture");
        // Releasing right after the request leaves nothing to fire later: 6 s on, capture is still
        // off and no periodic check is set.
        call("physical_input", "releasePointerCapture");
        idle(6000);
        assertFalse(plugin().captureEnabled);
        assertFalse(activity.findViewById(android.R.id.content).hasPointerCapture());
        assertNull(plugin().periodicCheck);
    }

    @Test
    public void capturedEventsReachDartAsDeltasButtonsAndScroll() {
        startWithKeyboardAndMouse();
        captureMouse();
        // A captured move with a second, batched sample; the two samples arrive as two inputs,
        // with deltaX 1 from the first and deltaY 4 from the second.
        MotionEvent move = AndroidSystem.mouseEvent("move", 1, 2, 6, 0, true);
        move.addBatch(SystemClock.uptimeMillis(), 3, 4, 1, 1, 0);
        assertTrue(captured(move));
        // In this order the buttons map to numbers 0 to 4; the trailing 0 means no button and
        // sends no mouseDown.
        int[] buttons = {MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_TERTIARY, MotionEvent.BUTTON_SECONDARY,
                MotionEvent.BUTTON_BACK, MotionEvent.BUTTON_FORWARD, 0};
        for (int button : buttons) {
            captured(AndroidSystem.mouseEvent("down", 0, 0, 6, button, true));
        }
        // Scroll is reported as mouseScroll with deltaY -1.
        captured(AndroidSystem.mouseEvent("scroll", 0, -1, 6, 0, true));
        // A captured event carrying the keyboard's id 5 is not handled.
        assertFalse(captured(AndroidSystem.mouseEvent("move", 1, 1, 5, 0, true)));
        List<Map<String, Object>> inputs = sent("onPhysicalInput");
        assertEquals("active", inputs.get(0).get("phase"));
        assertEquals(1.0, inputs.get(1).get("deltaX"));
        assertEquals(4.0, inputs.get(2).get("deltaY"));
        for (int i = 0; i < 5; i++) {
            assertEquals("mouseDown", inputs.get(3 + i).get("type"));
            assertEquals(i, inputs.get(3 + i).get("button"));
        }
        assertEquals("mouseScroll", inputs.get(8).get("type"));
        assertEquals(-1.0, inputs.get(8).get("deltaY"));
        // 1 phase change + 2 moves + 5 downs + 1 scroll = 9 inputs.
        assertEquals(9, inputs.size());
    }

    @Test
    public void monitoringSessionsFollowDevicesAndRefuseStaleIds() {
        plugIn(5, InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
        Map<String, Object> first = start();
        long session = (Long) first.get("sessionId");
        // A session started with only a keyboard reports it ready and the mouse disconnected.
        assertEquals("ready", ((Map<?, ?>) first.get("keyboard")).get("phase"));
        assertEquals("disconnected", ((Map<?, ?>) first.get("mouse")).get("phase"));

        // Adding the mouse and unplugging 5 each send a phase change; the non-alphabetic keyboard
        // 7 sends none.
        plugIn(6, InputDevice.SOURCE_MOUSE, InputDevice.KEYBOARD_TYPE_NONE);
        AndroidSystem.unplug(5);
        idle(0);
        plugIn(7, InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        List<Map<String, Object>> events = sent("onPhysicalInput");
        assertEquals(2, events.size());
        assertEquals(List.of("mouse", "ready"), List.of(events.get(0).get("deviceType"), events.get(0).get("phase")));
        assertEquals(List.of("keyboard", "disconnected"), List.of(events.get(1).get("deviceType"), events.get(1).get("phase")));

        Map<?, ?> snapshot = (Map<?, ?>) call("physical_input", "getPhysicalDeviceSnapshot", "sessionId", session);
        // Revision 3 matches one starting snapshot plus the two phase changes.
        assertEquals(3L, snapshot.get("revision"));
        // A wrong id and a missing id are both refused with stale_session.
        assertEquals("stale_session", ((Object[]) call("physical_input", "getPhysicalDeviceSnapshot", "sessionId", session + 1))[1]);
        assertEquals("stale_session", ((Object[]) call("physical_input", "getPhysicalDeviceSnapshot"))[1]);

        // A new session replaces the old one: the old id becomes stale, stopping with it leaves
        // the new session running, and stopping with the new id ends it.
        long second = (Long) start().get("sessionId");
        assertEquals("stale_session", ((Object[]) call("physical_input", "getPhysicalDeviceSnapshot", "sessionId", session))[1]);
        call("physical_input", "stopPhysicalDeviceMonitoring", "sessionId", session);
        assertTrue(call("physical_input", "getPhysicalDeviceSnapshot", "sessionId", second) instanceof Map);
        call("physical_input", "stopPhysicalDeviceMonitoring", "sessionId", second);
        assertEquals("stale_session", ((Object[]) call("physical_input", "getPhysicalDeviceSnapshot", "sessionId", second))[1]);
    }

    @Test
    public void configurationChangeRefreshesDevices() {
        startWithKeyboardAndMouse();
        // The mouse is removed from the shadow InputManager, and the configuration change produces
        // the single disconnected event.
        org.robolectric.Shadows.shadowOf(activity.getSystemService(android.hardware.input.InputManager.class)).removeInputDevice(6);
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        List<Map<String, Object>> events = sent("onPhysicalInput");
        assertEquals(1, events.size());
        assertEquals("disconnected", events.get(0).get("phase"));
    }

    @Test
    public void pageChangesKeepOrStopCaptureAndReachTheActivity() {
        startWithKeyboardAndMouse();
        View content = captureMouse();
        page(STREAM);
        assertTrue(MainActivity.streamActive);
        assertNotNull(plugin().periodicCheck);
        // The stream page sets streamActive, keeps the periodic check, and leaves the orientation
        // unspecified (-1).
        assertEquals(-1, activity.getRequestedOrientation());
        // Any other page ends capture, stops the periodic check, and sets the orientation to
        // portrait (1).
        page("/SettingsPage");
        idle(0);
        assertFalse(MainActivity.streamActive);
        assertFalse(plugin().captureEnabled);
        assertFalse(content.hasPointerCapture());
        assertNull(plugin().periodicCheck);
        assertEquals(1, activity.getRequestedOrientation());
    }

    @Test
    public void snapshotRevisionGrowsOnlyWhenAPhaseChanges() {
        // 4 is carried as the first field of every snapshot from this state; revisions start at 1.
        SnapshotBitmap state = new SnapshotBitmap(4L);
        PhysicalDeviceNativeSnapshot ready = state.withConnection(true, false);
        assertEquals(new PhysicalDeviceNativeSnapshot(4L, 1L, "ready", "disconnected"), ready);
        // Asking for the same connections changes no phase, so the very same snapshot comes back.
        assertSame(ready, state.withConnection(true, false));
        // Setting the keyboard phase to active is the second change.
        assertEquals("active", SnapshotBitmap.updatePhases(state, "active", null, 2).keyboardPhase);
        // Connecting the mouse makes it ready while the keyboard stays active, giving revision 3.
        assertEquals(new PhysicalDeviceNativeSnapshot(4L, 3L, "active", "ready"), state.withConnection(true, true));
        // Null phases change nothing, so the current snapshot is returned as is.
        assertSame(state.state, SnapshotBitmap.updatePhases(state, null, null, 3));
        // Disconnecting the keyboard is the fourth change.
        assertEquals(new PhysicalDeviceNativeSnapshot(4L, 4L, "disconnected", "ready"), state.withConnection(false, true));
    }
}
