/*
 * Routes input, lifecycle and intent events of the Flutter host activity to the Dart side and to
 * two foreground services. configureFlutterEngine must run first: it sets the static
 * activeInstance, creates the PhysicalInputPlugin whose channel becomes eventChannel, and
 * registers three KvmPlatformChannelHandler method channels plus the url launcher message
 * channels. dispatchKeyEvent and onGenericMotionEvent then use the static streamActive flag and
 * the plugin's device table to decide whether a key or mouse move becomes an onPhysicalInput call
 * or is left to the framework. onResume and onPause set the appResumed flags of both foreground
 * services and ask them to refresh. Microphone permission intents arrive through onNewIntent or
 * onResume and become a requestMicrophonePermission call on permissionChannel.
 */
package com.mivatix.kvm;

import runtime.NullChecks;

import app.bridge.GenericMotionListener;
import app.bridge.PhysicalDeviceCapabilities;
import app.bridge.PhysicalDeviceNativeSnapshot;
import app.bridge.PhysicalInputDeviceDescriptor;
import app.bridge.PhysicalInputPlugin;
import app.bridge.SnapshotBitmap;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import app.bridge.KvmPlatformChannelHandler;
import app.webbridge.BridgeCallDispatcher;
import launcher.UrlLauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.mivatix.kvm.audio.StreamAudioForegroundService;
import com.mivatix.kvm.stream.StreamConnectionForegroundService;

import io.flutter.plugin.common.MethodChannel;

import java.io.PrintStream;
import java.util.Map;

import collections.Maps;
import tuples.KeyValue;

public final class MainActivity extends FlutterActivity {

    /**
     * Set in configureFlutterEngine and cleared in onDestroy only while it still points at the
     * activity being destroyed, so an older instance going away cannot clear a newer one that has
     * already registered; volatile so other threads read the latest reference.
     */
    public static volatile MainActivity activeInstance;
    /**
     * Read by dispatchKeyEvent and applyOrientation but written nowhere in this class; while false
     * no key is forwarded and orientation ignores landscapeLocked.
     */
    public static boolean streamActive;
    /**
     * Consulted only by applyOrientation and only while streamActive is true.
     */
    public boolean landscapeLocked;

    /**
     * Null until configureFlutterEngine runs; it both receives calls through handler index 1 and
     * sends requestMicrophonePermission, which is silently skipped while it is null.
     */
    public MethodChannel permissionChannel;

    public PhysicalInputPlugin inputController;

    /**
     * Holds the plugin's channel as read right after the plugin is added to the engine; key events
     * use this stored reference, while mouse moves read the plugin's channel field at call time.
     */
    public MethodChannel eventChannel;

    public UrlLauncher urlLauncher;

    /**
     * Records the session id of the last microphone permission intent; nothing in this class reads
     * it back.
     */
    public Long pendingSessionId;

    /**
     * Builds an explicit intent for StreamAudioForegroundService carrying the caller's action;
     * device_ip and device_name are always put, even when null, whereas a null session id, start
     * time or reason leaves that extra out, so the service sees it as absent rather than as a
     * sentinel.
     */
    public static final void startStreamAudioService(MainActivity activity, String deviceIp, Long sessionId,
            boolean requestAudioFocus, String deviceName, Long sessionStartedAtMs, boolean speakerEnabled,
            boolean microphoneAvailable, boolean microphoneEnabled, boolean microphoneSwitching, String action,
            String reason) {
        NullChecks.checkParameter(activity, "context");
        Intent intent = new Intent(activity, StreamAudioForegroundService.class);
        intent.setAction(action);
        intent.putExtra("device_ip", deviceIp);
        intent.putExtra("device_name", deviceName);
        if (sessionId != null) {
            intent.putExtra("session_id", sessionId.longValue());
        }
        if (sessionStartedAtMs != null) {
            intent.putExtra("session_started_at_ms", sessionStartedAtMs.longValue());
        }
        if (reason != null) {
            intent.putExtra("reason", reason);
        }
        intent.putExtra("request_audio_focus", requestAudioFocus);
        intent.putExtra("speaker_enabled", speakerEnabled);
        intent.putExtra("microphone_available", microphoneAvailable);
        intent.putExtra("microphone_enabled", microphoneEnabled);
        intent.putExtra("microphone_switching", microphoneSwitching);
        // startService can throw IllegalStateException when the platform refuses a service start,
        // for example while the app is in the background; the failure is only logged and the
        // caller is not told.
        try {
            activity.startService(intent);
        } catch (IllegalStateException e) {
            Log.e("StreamAudioFgService", "Failed to start stream audio service", e);
        }
    }

    /**
     * Does nothing unless dispatchKeyEvent assigned a diagnostic id, so activity is only
     * dereferenced in that case; a logged line looks like "stage=decision id=<ms>-3
     * reason=system_key".
     */
    public static final void logDecision(String diagnosticId, MainActivity activity, String reason) {
        if (diagnosticId != null) {
            PhysicalInputPlugin plugin = activity.inputController;
            if (plugin != null) {
                plugin.logDiagnostic("stage=decision id=" + diagnosticId + " reason=" + reason);
            }
        }
    }

    /**
     * Consumes a permission intent: any other action returns at once, and a matching one is
     * stripped of action and data before the session id is checked, so a later onResume that gets
     * the same intent back from getIntent returns early instead of asking again.
     */
    public final void handleMicrophonePermissionIntent(Intent intent) {
        if (!NullChecks.areEqual(intent != null ? intent.getAction() : null, "com.mivatix.kvm.REQUEST_MICROPHONE_PERMISSION")) {
            return;
        }
        // -1 is the missing-extra sentinel, so an intent without session_id, or with a real id of
        // -1, is consumed without any request.
        long sessionId = intent.getLongExtra("session_id", -1L);
        intent.setAction(null);
        intent.setData(null);
        if (sessionId == -1L) {
            return;
        }
        pendingSessionId = sessionId;
        MethodChannel methodSender = this.permissionChannel;
        if (methodSender != null) {
            // Sends a one-entry map {"sessionId": id}; the null callback means the Dart reply is
            // ignored.
            methodSender.invokeMethod("requestMicrophonePermission", Maps.singleEntryMap(new KeyValue("sessionId", Long.valueOf(sessionId))), null);
        }
    }

    /**
     * Returns true only on the branch that forwards a physical keyboard key during a stream; every
     * other branch records a decision reason and returns super's result. Checks run in order:
     * diagnostics, system key list, virtual device, stream flag, action, keyboard classification.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        NullChecks.checkParameter(event, "event");
        int keyCode = event.getKeyCode();
        PhysicalInputPlugin monitor = inputController;
        String diagnosticId;
        // Diagnostics are limited to the first 120 key events while the stream page is shown
        if (monitor != null && monitor.keyboardDiagnosticsEnabled && MainActivity.streamActive && monitor.keyEventCount < 120) {
            // The pre-increment happens after the < 120 test, so ids end in 1 through 120, for
            // example "<ms>-1" for the first; once the count reaches 120 no id is made and every
            // logDecision call becomes a no-op.
            diagnosticId = System.currentTimeMillis() + "-" + ++monitor.keyEventCount;
            InputDevice device = event.getDevice();
            int deviceId = event.getDeviceId();
            int action = event.getAction();
            int source = event.getSource();
            int repeatCount = event.getRepeatCount();
            boolean stream = MainActivity.streamActive;
            Activity activity = monitor.activity;
            // focus stays null when the plugin has no activity, and appears as "focus=null" in the
            // log.
            Boolean focus = activity != null ? Boolean.valueOf(activity.hasWindowFocus()) : null;
            PhysicalInputDeviceDescriptor descriptor = device != null ? PhysicalInputPlugin.describeDevice(device) : null;
            monitor.logDiagnostic("stage=entry id=" + diagnosticId + " deviceId=" + deviceId + " action=" + action
                    + " source=" + source + " repeat=" + repeatCount + " stream=" + stream + " focus=" + focus
                    + " descriptor=" + descriptor);
        } else {
            diagnosticId = null;
        }
        // System keys are always left to the system
        switch (keyCode) {
            // They are never forwarded, even during a stream.
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_SOFT_RIGHT:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_NOTIFICATION:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_SLEEP:
            case KeyEvent.KEYCODE_WAKEUP:
                break;
            default: {
                InputDevice device = event.getDevice();
                virtualCheck: {
                    // A device reporting itself as virtual breaks nowhere but falls straight to
                    // the virtual_device decision below the labelled block.
                    if (device != null && device.isVirtual()) {
                        Log.d("MainActivity", "isVirtualKey: Device is virtual. deviceId=" + device.getId()
                                + ", deviceName=" + device.getName());
                    } else {
                        int deviceId = event.getDeviceId();
                        // A negative device id skips everything up to the log below and also ends
                        // in the virtual_device decision.
                        if (deviceId >= 0) {
                            // The id is looked up only when the event carries no InputDevice; an
                            // unknown or virtual result leaves the labelled block and is treated
                            // as virtual.
                            if (device == null) {
                                InputDevice foundDevice = InputDevice.getDevice(deviceId);
                                if (foundDevice == null || foundDevice.isVirtual()) {
                                    Log.d("MainActivity", "isVirtualKey: Device not found or is virtual. deviceId=" + deviceId);
                                    break virtualCheck;
                                }
                            }
                            if (!MainActivity.streamActive) {
                                logDecision(diagnosticId, this, "outside_stream");
                                System.out.println("[MainActivity] dispatchKeyEvent: \u4e0d\u5728 stream \u9875\u9762\uff0c\u5ffd\u7565\u952e\u76d8\u4e8b\u4ef6 (keyCode="
                                        + keyCode + ")");
                                return super.dispatchKeyEvent(event);
                            }
                            int action = event.getAction();
                            // ACTION_MULTIPLE goes back to the system.
                            boolean keyDown = action == KeyEvent.ACTION_DOWN;
                            // Any action other than down or up is returned to the system, not only
                            // ACTION_MULTIPLE.
                            if (!keyDown && action != KeyEvent.ACTION_UP) {
                                logDecision(diagnosticId, this, "unsupported_action");
                                return super.dispatchKeyEvent(event);
                            }
                            PhysicalInputPlugin plugin = inputController;
                            if (plugin != null) {
                                int eventDeviceId = event.getDeviceId();
                                // activeDevices is keyed by device id; a device the plugin has not
                                // recorded, or has recorded as not a keyboard, falls through to
                                // the not_classified_or_monitoring_inactive decision.
                                PhysicalDeviceCapabilities capabilities = plugin.activeDevices.get(eventDeviceId);
                                if (capabilities != null && capabilities.isKeyboard) {
                                    SnapshotBitmap keyboardState = plugin.keyboardState;
                                    // A null keyboardState also falls through to
                                    // not_classified_or_monitoring_inactive, even for a keyboard
                                    // device.
                                    if (keyboardState != null) {
                                        PhysicalDeviceNativeSnapshot previous = (PhysicalDeviceNativeSnapshot) keyboardState.state;
                                        // A keyboard "active" device event is sent only when the
                                        // snapshot returned here has a different revision from the
                                        // one held before the call, so an unchanged revision sends
                                        // nothing.
                                        PhysicalDeviceNativeSnapshot updated = SnapshotBitmap.updatePhases(keyboardState, "active", null, 2);
                                        if (updated.revision != previous.revision) {
                                            plugin.sendDeviceEvent("keyboard", "active", updated);
                                        }
                                        // The reason distinguishes a missing eventChannel, but the
                                        // method returns true in both cases.
                                        logDecision(diagnosticId, this,
                                                this.eventChannel != null ? "forward_to_flutter" : "channel_missing");
                                        String keyCharString;
                                        // getUnicodeChar returns 0 for keys with no printable
                                        // character, such as arrow keys, and keyChar is then null
                                        // in the log and in the payload.
                                        if (event.getUnicodeChar() != 0) {
                                            keyCharString = String.valueOf((char) event.getUnicodeChar());
                                        } else {
                                            keyCharString = null;
                                        }
                                        String keyLabelString = String.valueOf(event.getDisplayLabel());
                                        String debugName = KeyEvent.keyCodeToString(keyCode);
                                        String message = "[MainActivity] dispatchKeyEvent: "
                                                + (keyDown ? "\u6309\u4e0b" : "\u62ac\u8d77")
                                                + ", keyCode=" + keyCode + ", keyChar=" + keyCharString
                                                + ", keyLabel=" + keyLabelString + ", debugName=" + debugName;
                                        PrintStream out = System.out;
                                        out.println(message);
                                        String type = keyDown ? "keyDown" : "keyUp";
                                        // x and y are always 0.0 for keys and diagnosticId is null
                                        // whenever diagnostics did not assign one; the map becomes
                                        // the argument of the onPhysicalInput call.
                                        Map map = Maps.mapOf(new KeyValue[]{
                                                new KeyValue("type", type),
                                                new KeyValue("diagnosticId", diagnosticId),
                                                new KeyValue("x", Double.valueOf(0.0d)),
                                                new KeyValue("y", Double.valueOf(0.0d)),
                                                new KeyValue("keyCode", Integer.valueOf(keyCode)),
                                                new KeyValue("keyChar", keyCharString),
                                                new KeyValue("keyLabel", keyLabelString),
                                                new KeyValue("debugName", debugName),
                                                new KeyValue("platform", "android"),
                                                new KeyValue("timestamp", Long.valueOf(System.currentTimeMillis()))});
                                        out.println("[MainActivity] \u952e\u76d8\u4e8b\u4ef6: "
                                                + (keyDown ? "\u6309\u4e0b" : "\u62ac\u8d77")
                                                + ", keyCode=" + keyCode + ", keyChar=" + keyCharString
                                                + ", keyLabel=" + keyLabelString + ", debugName=" + debugName);
                                        MethodChannel methodSender = this.eventChannel;
                                        if (methodSender != null) {
                                            // The null callback means no reply from Dart is
                                            // awaited.
                                            methodSender.invokeMethod("onPhysicalInput", map, null);
                                        }
                                        // Returning true stops super.dispatchKeyEvent, so the
                                        // Flutter view does not also receive this key.
                                        return true;
                                    }
                                }
                            }
                            logDecision(diagnosticId, this, "not_classified_or_monitoring_inactive");
                            return super.dispatchKeyEvent(event);
                        }
                        Log.d("MainActivity", "isVirtualKey: Device ID is negative, likely virtual. deviceId=" + deviceId);
                    }
                }
                logDecision(diagnosticId, this, "virtual_device");
                Log.d("MainActivity", "dispatchKeyEvent: Virtual key detected, delegating to system. keyCode=" + keyCode);
                System.out.println("[MainActivity] dispatchKeyEvent: Virtual key detected, delegating to system. keyCode=" + keyCode);
                return super.dispatchKeyEvent(event);
            }
        }
        // Reached only through the break of the system-key cases; the default case always returns
        // before this point.
        logDecision(diagnosticId, this, "system_key");
        Log.d("MainActivity", "dispatchKeyEvent: System key detected, delegating to system. keyCode=" + keyCode);
        System.out.println("[MainActivity] dispatchKeyEvent: System key detected, delegating to system. keyCode=" + keyCode);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Chooses among three orientations: during a stream landscape or unspecified by
     * landscapeLocked, outside a stream unspecified when smallestScreenWidthDp is at least 600 and
     * portrait otherwise, so a 600dp device follows the system and a 411dp one is held in
     * portrait. It is called here only from configureFlutterEngine, so a change of streamActive or
     * landscapeLocked takes effect only when it is called again.
     */
    public final void applyOrientation() {
        String message;
        // Unspecified follows the sensor and the system.
        if (streamActive) {
            if (this.landscapeLocked) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                message = "[MainActivity] 已设置屏幕方向为：锁定横屏 (stream 页面)";
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                message = "[MainActivity] 已设置屏幕方向为：自动旋转 (stream 页面)";
            }
        } else if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            message = "[MainActivity] 已设置屏幕方向为：跟随系统 (平板普通页面)";
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            message = "[MainActivity] 已设置屏幕方向为：竖屏 (其他页面)";
        }
        System.out.println(message);
    }

    /**
     * The app's start: the engine is configured once the activity is created. The physical input
     * plugin owns the physical input channel, which is also the key event channel; the stream audio
     * channel carries microphone permission requests.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Published before the channels exist, so a reader of activeInstance may see an activity
        // whose channels are still null.
        activeInstance = this;
        inputController = new PhysicalInputPlugin();
        flutterEngine.getPlugins().add(inputController);
        eventChannel = inputController.channel;
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        // The same handler class serves all three channels, told apart only by the index passed
        // with the activity: 0 for app_control, 1 for stream_audio, 2 for stream_connection.
        new MethodChannel(messenger, "com.mivatix.kvm/app_control").setMethodCallHandler(new KvmPlatformChannelHandler(this, 0));
        permissionChannel = new MethodChannel(messenger, "com.mivatix.kvm/stream_audio");
        permissionChannel.setMethodCallHandler(new KvmPlatformChannelHandler(this, 1));
        new MethodChannel(messenger, "com.mivatix.kvm/stream_connection").setMethodCallHandler(new KvmPlatformChannelHandler(this, 2));
        urlLauncher = new UrlLauncher(getApplicationContext());
        urlLauncher.activity = this;
        // Each name's position is the index passed to BridgeCallDispatcher, so
        // "com.mivatix.kvm/url_launcher.launch" gets 1; reordering the array changes which call
        // each channel reaches.
        String[] urlChannels = {"canLaunch", "launch", "openUrl", "supportsCustomTabs", "closeWebView"};
        for (int index = 0; index < urlChannels.length; index++) {
            new BasicMessageChannel<Object>(messenger, "com.mivatix.kvm/url_launcher." + urlChannels[index])
                    .setMessageHandler(new BridgeCallDispatcher(urlLauncher, index));
        }
        // Runs last, after every channel is registered.
        applyOrientation();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        NullChecks.checkParameter(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
        PhysicalInputPlugin physicalInputPlugin = this.inputController;
        if (physicalInputPlugin != null) {
            // Refreshes the plugin's device states on every configuration change, such as a
            // keyboard being attached; orientation is not recomputed here.
            physicalInputPlugin.updateDeviceStates(true);
        }
    }

    @Override
    public final void onDestroy() {
        if (NullChecks.areEqual(activeInstance, this)) {
            activeInstance = null;
        }
        if (urlLauncher != null) {
            // Detaches the destroyed activity from the launcher, which outlives it through the
            // message handlers holding it.
            urlLauncher.activity = null;
        }
        super.onDestroy();
    }

    /**
     * Always returns super's result, so a mouse move sent to Dart is still handled by the
     * framework as well.
     */
    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        NullChecks.checkParameter(event, "event");
        PhysicalInputPlugin physicalInputPlugin = this.inputController;
        // activateMouse decides from the device id whether this event's device counts as a mouse;
        // when it returns false nothing is sent.
        if (physicalInputPlugin != null && physicalInputPlugin.activateMouse(event.getDeviceId())) {
            PhysicalInputPlugin physicalInputPlugin2 = this.inputController;
            if (physicalInputPlugin2 != null) {
                View view = physicalInputPlugin2.view;
                if (view == null || !view.hasPointerCapture()) {
                    int actionMasked = event.getActionMasked();
                    View view2 = physicalInputPlugin2.view;
                    // Only ACTION_MOVE and ACTION_HOVER_MOVE are sent, and only while the
                    // view lacks pointer capture. They go as absolute positions with deltaValid
                    // false.
                    if ((view2 == null || !view2.hasPointerCapture()) && (actionMasked == MotionEvent.ACTION_MOVE || actionMasked == MotionEvent.ACTION_HOVER_MOVE)) {
                        MethodChannel methodSender = physicalInputPlugin2.channel;
                        if (methodSender != null) {
                            // x and y come from getX and getY and are labelled physicalPixels;
                            // sessionId is whatever the plugin holds at this moment and may be
                            // null.
                            methodSender.invokeMethod("onPhysicalInput", Maps.mapOf(new KeyValue[]{
                                    new KeyValue("type", "mouseMove"),
                                    new KeyValue("x", Double.valueOf(event.getX())),
                                    new KeyValue("y", Double.valueOf(event.getY())),
                                    new KeyValue("positionValid", Boolean.TRUE),
                                    new KeyValue("deltaValid", Boolean.FALSE),
                                    new KeyValue("source", "androidPosition"),
                                    new KeyValue("coordinateSpace", "physicalPixels"),
                                    new KeyValue("pointerCaptured", Boolean.FALSE),
                                    new KeyValue("deviceId", Integer.valueOf(event.getDeviceId())),
                                    new KeyValue("sessionId", physicalInputPlugin2.sessionId),
                                    new KeyValue("platform", "android"),
                                    new KeyValue("timestamp", Long.valueOf(System.currentTimeMillis()))}), null);
                        }
                    }
                }
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        NullChecks.checkParameter(intent, "intent");
        // Only the permission action is stored with setIntent, so a later getIntent in onResume
        // returns it; handleMicrophonePermissionIntent then clears its action, so that onResume
        // call returns early. Every other intent goes to super.
        if (NullChecks.areEqual(intent.getAction(), "com.mivatix.kvm.REQUEST_MICROPHONE_PERMISSION")) {
            setIntent(intent);
            handleMicrophonePermissionIntent(intent);
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public final void onPause() {
        // The flag is cleared before the service is asked to update, so the update sees the app as
        // backgrounded.
        StreamAudioForegroundService.appResumed = false;
        StreamAudioForegroundService audioService = StreamAudioForegroundService.instance;
        if (audioService != null) {
            audioService.requestForegroundUpdate();
        }
        StreamConnectionForegroundService.appResumed = false;
        StreamConnectionForegroundService connectionService = StreamConnectionForegroundService.instance;
        if (connectionService != null) {
            connectionService.refreshForegroundState();
        }
        // super.onPause runs after both services have been told.
        super.onPause();
    }

    @Override
    public final void onResume() {
        // super.onResume runs first here, the reverse of onPause.
        super.onResume();
        StreamAudioForegroundService.appResumed = true;
        StreamAudioForegroundService audioService = StreamAudioForegroundService.instance;
        if (audioService != null) {
            // The pending background notice is cleared before the foreground update, so the update
            // does not act on a notice from the paused period.
            audioService.backgroundNoticePending = false;
        }
        if (audioService != null) {
            audioService.requestForegroundUpdate();
        }
        StreamConnectionForegroundService.appResumed = true;
        StreamConnectionForegroundService connectionService = StreamConnectionForegroundService.instance;
        if (connectionService != null) {
            connectionService.backgroundNoticePending = false;
        }
        if (connectionService != null) {
            connectionService.refreshForegroundState();
        }
        // Also covers a permission intent that launched the activity, which reaches onResume
        // without onNewIntent.
        handleMicrophonePermissionIntent(getIntent());
        Log.d("MainActivity", "onResume: MainActivity resumed");
        System.out.println("[MainActivity] onResume: MainActivity resumed");
        try {
            // The listener is installed again on every resume; a view keeps one generic motion
            // listener, so each call replaces the one set before.
            View rootView = getWindow().getDecorView().getRootView();
            if (rootView != null) {
                Log.d("MainActivity", "setupViewListeners: 设置根View监听器");
                System.out.println("[MainActivity] setupViewListeners: 设置根View监听器");
                rootView.setOnGenericMotionListener(new GenericMotionListener(this));
                Log.d("MainActivity", "setupViewListeners: 监听器设置完成");
                System.out.println("[MainActivity] setupViewListeners: 监听器设置完成");
            } else {
                Log.d("MainActivity", "setupViewListeners: 无法获取根View");
                System.out.println("[MainActivity] setupViewListeners: 无法获取根View");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "setupViewListeners: 设置监听器失败", e);
            System.out.println("[MainActivity] setupViewListeners: 设置监听器失败 - " + e.getMessage());
        }
    }

}
