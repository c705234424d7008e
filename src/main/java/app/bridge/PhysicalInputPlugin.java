/*
 * Bridges Android physical keyboards and mice to a Flutter method channel. It tracks which
 * attached input devices are external keyboards or mice, turns their presence into keyboard and
 * mouse phases in a shared snapshot store, and forwards mouse buttons and captured pointer deltas
 * as event maps. A session is active while sessionId is non-null; device scanning, pointer capture
 * and keyboardState all depend on it, and endSession tears them down. Pointer capture is guarded
 * by captureToken, which each release increments so that delayed tasks and listeners from an
 * earlier capture fail isCaptureCurrent. Activity callbacks acquire and drop the InputManager and
 * device listener, while a configuration change keeps the session and snapshot so they can be
 * restored on reattach.
 */
package app.bridge;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import android.app.Activity;
import app.ui.ViewAction;
import app.util.FocusHelper;

import input.physical.PhysicalInputHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 物理输入插件
 */
public final class PhysicalInputPlugin implements FlutterPlugin, ActivityAware, InputManager.InputDeviceListener {
    /**
     * Null before engine attachment and after detachment; every method here that sends to Dart
     * checks it first.
     */
    public MethodChannel channel;
    public Activity activity;
    public InputManager inputManager;
    public android.view.View view;
    public int keyEventCount = 0;
    /**
     * Cleared by releasePointerCapture; null means no first capture attempt is pending.
     */
    public PointerCaptureTask captureTask;
    public boolean captureEnabled = false;
    /**
     * Watchdog runnables. periodicCheck is posted by startPeriodicCheck, and retryTask is only
     * cancelled in this class; both are removed from the handler and nulled on release.
     */
    public PointerCaptureWatchdog periodicCheck = null;
    public PointerCaptureWatchdog retryTask = null;
    /**
     * Main-looper handler created in onAttachedToActivity and dropped in onDetachedFromActivity;
     * while null, delayed work cannot be posted to or removed from it.
     */
    public Handler handler;
    /**
     * Wall-clock time of the last captured move event.
     */
    public long lastEventTime = 0;
    public boolean listenerRegistered = false;
    /**
     * Snapshot store whose state is read as a PhysicalDeviceNativeSnapshot holding keyboard and
     * mouse phases. While null, updateDeviceStates and activateMouse do nothing and
     * requestPointerCapture returns false.
     */
    public SnapshotBitmap keyboardState = null;
    /** The application context, for the app version in diagnostics. */
    public Context context;
    /** The last page decision: true while the stream page is shown. */
    public boolean onStreamPage = false;
    /**
     * Null means no session, which makes endSession, updateDeviceStates and requestPointerCapture
     * return early and skips listener re-registration on reattach.
     */
    public Long sessionId = null;
    /**
     * Reset to 0 on release on API 26 and above.
     */
    public long captureId = 0;
    /**
     * Devices from the last scan that qualified as a keyboard or a mouse, keyed by device id in
     * the order the InputManager listed them; activateMouse looks ids up here.
     */
    public final LinkedHashMap<Integer, PhysicalDeviceCapabilities> activeDevices = new LinkedHashMap<>();
    /**
     * Set once a captured move arrives.
     */
    public boolean kbCaptured = false;
    public boolean keyboardDiagnosticsEnabled = false;
    /**
     * Number of diagnostics sent; logDiagnostic stops at 500.
     */
    public int diagnosticLogCount = 0;
    /**
     * Generation counter for pointer capture. releasePointerCapture increments it and
     * requestPointerCapture increments it again for the new attempt; callbacks keep the value they
     * were created with, and isCaptureCurrent rejects them once it moves on.
     */
    public long captureToken = 0;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.mivatix.kvm/physical_input");
        // All incoming method calls go to PhysicalInputHandler, which receives this plugin and so
        // works on its public state.
        channel.setMethodCallHandler(new PhysicalInputHandler(this));
        System.out.println("[PhysicalInputPlugin] Plugin attached to engine");
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Passing the current id ends any session, since the id always matches itself; with no
        // session it does nothing.
        endSession(sessionId);
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
        System.out.println("[PhysicalInputPlugin] Plugin detached from engine");
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        System.out.println("[PhysicalInputPlugin] Plugin attached to activity");
        // The device listener and delayed capture work run on this main-thread handler.
        handler = new Handler(Looper.getMainLooper());
        
        // A missing activity or a service of another type leaves inputManager null, and device
        // scans then find no devices.
        Object inputService = activity != null ? activity.getSystemService(Context.INPUT_SERVICE) : null;
        if (inputService instanceof InputManager) {
            inputManager = (InputManager) inputService;
        } else {
            inputManager = null;
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        System.out.println("[PhysicalInputPlugin] onReattachedToActivityForConfigChanges: 重新附加到Activity");
        
        // Activity重新创建后，需要重新获取InputManager并注册监听器
        Object inputService = activity != null ? activity.getSystemService(Context.INPUT_SERVICE) : null;
        inputManager = inputService instanceof InputManager ? (InputManager) inputService : null;
        
        // 如果会话还在，重新注册设备监听并更新设备状态
        if (sessionId != null) {
            // The flag keeps the same listener from being registered twice.
            if (!listenerRegistered) {
                if (inputManager != null) {
                    inputManager.registerInputDeviceListener(this, handler);
                }
                listenerRegistered = true;
            }
            // 重新检测设备状态
            updateDeviceStates(true);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // 配置变更时保留会话状态用于重新附加
        releasePointerCapture();
        // Unregistering and clearing the flag lets onReattachedToActivityForConfigChanges register
        // again with the new activity's InputManager.
        if (listenerRegistered) {
            if (inputManager != null) {
                inputManager.unregisterInputDeviceListener(this);
            }
            listenerRegistered = false;
        }
        // 清理 activity 相关的引用
        inputManager = null;
        activity = null;
        // 注意：不清除 sessionId 和 keyboardState，以便重新附加后可以恢复
    }

    @Override
    public void onDetachedFromActivity() {
        // Capture and the watchdogs are cancelled before the handler is dropped, because removing
        // callbacks needs the handler; sessionId and keyboardState are left for endSession.
        releasePointerCapture();
        stopPeriodicCheck();
        if (retryTask != null) {
            if (handler != null) {
                handler.removeCallbacks(retryTask);
            }
            retryTask = null;
        }
        if (listenerRegistered) {
            if (inputManager != null) {
                inputManager.unregisterInputDeviceListener(this);
            }
            listenerRegistered = false;
        }
        inputManager = null;
        handler = null;
        activity = null;
    }


    /**
     * Ends the session only when expectedSessionId is null or equals the current id, so a caller
     * holding an older id cannot end a newer session; e.g. current 7 with expected 6 returns
     * unchanged. Capture is released and the device listener removed before the device map,
     * snapshot store and id are cleared.
     */
    public final void endSession(Long expectedSessionId) {
        if (sessionId == null) return;
        if (expectedSessionId != null && expectedSessionId.longValue() != sessionId.longValue()) return;

        releasePointerCapture();

        if (listenerRegistered) {
            if (inputManager != null) {
                inputManager.unregisterInputDeviceListener(this);
            }
            listenerRegistered = false;
        }

        activeDevices.clear();
        keyboardState = null;
        sessionId = null;
    }

    /**
     * 读取设备的输入能力描述
     */
    public static PhysicalInputDeviceDescriptor describeDevice(InputDevice device) {
        // Queries that need newer APIs fall back: enabled and external read as true below API 27
        // and 29, and relative mouse support is false below API 26. Relative support requires
        // every bit of SOURCE_MOUSE_RELATIVE to be set, not just an overlap.
        int sources = device.getSources();
        int sdk = Build.VERSION.SDK_INT;
        return new PhysicalInputDeviceDescriptor(
                device.getId(),
                device.isVirtual(),
                sdk >= Build.VERSION_CODES.O_MR1 ? device.isEnabled() : true,
                sdk >= Build.VERSION_CODES.Q ? device.isExternal() : true,
                device.supportsSource(InputDevice.SOURCE_KEYBOARD),
                device.supportsSource(InputDevice.SOURCE_MOUSE),
                sdk >= Build.VERSION_CODES.O
                        && (sources & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE,
                device.getKeyboardType());
    }

    /**
     * Nests one deviceStateChanged event per device type; each nested map reads the clock again,
     * so its updatedAt can differ slightly from the outer one.
     */
    public static Map<String, Object> buildSnapshotMap(PhysicalDeviceNativeSnapshot state) {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("sessionId", state.sessionId);
        snapshot.put("revision", state.revision);
        snapshot.put("platform", "android");
        snapshot.put("updatedAt", System.currentTimeMillis());
        snapshot.put("keyboard", buildDeviceEvent("keyboard", state.keyboardPhase, state));
        snapshot.put("mouse", buildDeviceEvent("mouse", state.mousePhase, state));
        return snapshot;
    }

    /**
     * updatedAt and timestamp come from separate clock reads, so they can differ by a tick.
     */
    public static Map<String, Object> buildDeviceEvent(String deviceType, String phase, PhysicalDeviceNativeSnapshot state) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", "deviceStateChanged");
        event.put("deviceType", deviceType);
        event.put("phase", phase);
        event.put("sessionId", state.sessionId);
        event.put("revision", state.revision);
        event.put("platform", "android");
        event.put("updatedAt", System.currentTimeMillis());
        event.put("timestamp", System.currentTimeMillis());
        return event;
    }
    
    /**
     * 根据MotionEvent的buttonState或actionButton确定鼠标按键类型
     */
    private static int getMouseButton(MotionEvent event) {
        // 优先检查buttonState
        int buttonState = event.getButtonState();
        // Result is the index sent to Dart: 0 left, 1 middle, 2 right, 3 back, 4 forward, or -1
        // when unknown. The held-button mask wins over actionButton, and the first set bit in the
        // order left, right, middle, back, forward decides; a mask of PRIMARY plus SECONDARY gives
        // 0.
        int button = -1;
        
        // 按照buttonState检查顺序：左键 -> 右键 -> 中键 -> 后退 -> 前进
        if ((buttonState & MotionEvent.BUTTON_PRIMARY) != 0) {
            button = 0;  // 左键
            System.out.println("[PhysicalInputPlugin] 检测到左键按下: buttonState=" + buttonState);
        } else if ((buttonState & MotionEvent.BUTTON_SECONDARY) != 0) {
            button = 2;  // 右键
            System.out.println("[PhysicalInputPlugin] 检测到右键按下: buttonState=" + buttonState);
        } else if ((buttonState & MotionEvent.BUTTON_TERTIARY) != 0) {
            button = 1;  // 中键
            System.out.println("[PhysicalInputPlugin] 检测到中键按下: buttonState=" + buttonState);
        } else if ((buttonState & MotionEvent.BUTTON_BACK) != 0) {
            button = 3;  // 后退
            System.out.println("[PhysicalInputPlugin] 检测到后退键按下: buttonState=" + buttonState);
        } else if ((buttonState & MotionEvent.BUTTON_FORWARD) != 0) {
            button = 4;  // 前进
            System.out.println("[PhysicalInputPlugin] 检测到前进键按下: buttonState=" + buttonState);
        } else {
            // 如果buttonState中没有按键信息，检查actionButton
            int actionButton = event.getActionButton();
            System.out.println("[PhysicalInputPlugin] 未检测到buttonState，尝试actionButton: actionButton=" + actionButton + ", buttonState=" + buttonState);
            
            // actionButton covers events whose mask is empty, such as a release where the button
            // has already left buttonState.
            switch (actionButton) {
                case MotionEvent.BUTTON_PRIMARY:
                    button = 0;  // 左键
                    break;
                case MotionEvent.BUTTON_SECONDARY:
                    button = 2;  // 右键
                    break;
                case MotionEvent.BUTTON_TERTIARY:
                    button = 1;  // 中键
                    break;
                case MotionEvent.BUTTON_BACK:
                    button = 3;  // 后退
                    break;
                case MotionEvent.BUTTON_FORWARD:
                    button = 4;  // 前进
                    break;
                default:
                    // 无按键信息，返回-1表示无可靠信息
                    button = -1;
                    System.out.println("[PhysicalInputPlugin] 无法识别的鼠标按键: actionButton=" + actionButton + ", buttonState=" + buttonState);
                    break;
            }
        }
        
        return button;
    }

    /**
     * Sends a mouseDown or mouseUp with the event's own coordinates, not deltas; sessionId is sent
     * as is and is null when no session is active.
     */
    public final void handleMouseButton(MotionEvent event, boolean isDown) {
        float x = event.getX();
        float y = event.getY();
        int button = getMouseButton(event);
        
        // 调试日志：输出鼠标按键事件详细信息
        System.out.println("[PhysicalInputPlugin] 鼠标按键事件: " + (isDown ? "按下" : "抬起") + 
                ", x=" + x + ", y=" + y + 
                ", button=" + button + 
                ", actionMasked=" + event.getActionMasked() +
                ", buttonState=" + event.getButtonState() + 
                ", actionButton=" + event.getActionButton());
        
        // 检查 button 是否有效（-1 表示无效）
        if (button == -1) {
            System.out.println("[PhysicalInputPlugin] 跳过无效的鼠标按键事件: button=" + button);
            // Events without a recognisable button are dropped, so Dart never receives button -1.
            return;
        }
        
        long timestamp = System.currentTimeMillis();
        
        Map<String, Object> event_data = new LinkedHashMap<>();
        event_data.put("type", isDown ? "mouseDown" : "mouseUp");
        event_data.put("x", (double) x);
        event_data.put("y", (double) y);
        event_data.put("button", button);
        event_data.put("sessionId", sessionId);
        event_data.put("deviceId", event.getDeviceId());
        event_data.put("platform", "android");
        event_data.put("timestamp", timestamp);
        
        if (channel != null) {
            channel.invokeMethod("onPhysicalInput", event_data, null);
        }
        
        System.out.println("[PhysicalInputPlugin] 发送鼠标按键事件: " + event_data);
    }

    private void requestViewFocusable(android.view.View targetView) {
        System.out.println("[PhysicalInputPlugin] requestViewFocusable: isKeyboardVisible=true");
        // A second focus request runs 150 ms later through FocusRequestTask, after the immediate
        // FocusHelper request made by requestPointerCapture.
        targetView.postDelayed(new FocusRequestTask(targetView, this), 150);
    }

    /**
     * Builds a relative move: positionValid false and deltaValid true tell the receiver to use
     * only deltaX and deltaY. Nothing is sent once the channel is gone.
     */
    public final void sendMouseMove(double deltaX, double deltaY, int deviceId) {
        if (channel == null) return;
        
        long timestamp = System.currentTimeMillis();
        
        Map<String, Object> event_data = new LinkedHashMap<>();
        event_data.put("type", "mouseMove");
        event_data.put("deltaX", deltaX);
        event_data.put("deltaY", deltaY);
        // 原生 Android 来源：Captured Pointer Listener 提供的是 delta，不是绝对坐标。
        event_data.put("positionValid", false);
        event_data.put("deltaValid", true);
        event_data.put("source", "androidCaptured");
        event_data.put("coordinateSpace", "nativeDelta");
        event_data.put("pointerCaptured", true);
        event_data.put("deviceId", deviceId);
        event_data.put("sessionId", sessionId);
        event_data.put("platform", "android");
        event_data.put("timestamp", timestamp);
        
        channel.invokeMethod("onPhysicalInput", event_data, null);
    }

    /**
     * Runs only while captureEnabled. Any earlier watchdog is cancelled first so a restart does
     * not leave the previous one queued; the first check runs 5000 ms later and is not posted when
     * there is no handler.
     */
    public final void startPeriodicCheck() {
        if (!captureEnabled) {
            System.out.println("[PhysicalInputPlugin] 指针捕获未启用，不启动定期检查");
            return;
        }
        stopPeriodicCheck();
        periodicCheck = new PointerCaptureWatchdog(this, 0);
        if (handler != null) {
            handler.postDelayed(periodicCheck, 5000);
        }
        System.out.println("[PhysicalInputPlugin] 已启动定期检查指针捕获状态");
    }

    /**
     * Does nothing when no check is pending; otherwise removes it from the handler and clears the
     * field.
     */
    public final void stopPeriodicCheck() {
        if (periodicCheck != null) {
            if (handler != null) {
                handler.removeCallbacks(periodicCheck);
            }
            periodicCheck = null;
            System.out.println("[PhysicalInputPlugin] 定期检查已停止");
        }
    }

    /**
     * Returns false for ids not in activeDevices or not classed as mice, and when there is no
     * snapshot store. Otherwise it requests the active phase through SnapshotBitmap.updatePhases
     * and sends a mouse event only when the returned revision differs from the previous one, so an
     * update that leaves the revision unchanged sends nothing.
     */
    public final boolean activateMouse(int deviceId) {
        PhysicalDeviceCapabilities caps = activeDevices.get(deviceId);
        if (caps == null || !caps.isMouse) {
            return false;
        }

        SnapshotBitmap store = keyboardState;
        if (store == null) {
            return false;
        }

        PhysicalDeviceNativeSnapshot current = (PhysicalDeviceNativeSnapshot) store.state;
        PhysicalDeviceNativeSnapshot next = SnapshotBitmap.updatePhases(store, null, "active", 1);
        if (next.revision != current.revision) {
            sendDeviceEvent("mouse", "active", next);
        }
        return true;
    }

    public final void sendDeviceEvent(String type, String status, PhysicalDeviceNativeSnapshot state) {
        if (channel == null) return;
        Map<String, Object> event = buildDeviceEvent(type, status, state);
        channel.invokeMethod("onPhysicalInput", event, null);
    }

    /**
     * Rescans all input devices and reconciles the snapshot with the result. A device counts only
     * when it is not virtual and, on APIs that report it, enabled and external; devices with
     * neither role stay out of activeDevices.
     */
    public final void updateDeviceStates(boolean emitEvents) {
        if (sessionId == null) return;
        SnapshotBitmap store = keyboardState;
        if (store == null) return;

        LinkedHashMap<Integer, PhysicalDeviceCapabilities> deviceStateMap = new LinkedHashMap<>();

        // Without an InputManager the scan sees no devices, so both roles read as absent.
        int[] deviceIds = inputManager != null ? inputManager.getInputDeviceIds() : null;
        if (deviceIds == null) deviceIds = new int[0];

        for (int id : deviceIds) {
            InputDevice device = inputManager != null ? inputManager.getInputDevice(id) : null;
            if (device == null) continue;

            PhysicalInputDeviceDescriptor desc = describeDevice(device);
            int sdk = Build.VERSION.SDK_INT;
            PhysicalDeviceCapabilities caps;
            // 只接受非虚拟、已启用且为外接的设备
            if (!desc.isVirtual
                    && (sdk < Build.VERSION_CODES.O_MR1 || desc.isEnabled)
                    && (sdk < Build.VERSION_CODES.Q || desc.isExternal)) {
                // Only an alphabetic keyboard layout makes a keyboard, so numeric keypads are
                // excluded; either mouse source makes a mouse.
                caps = new PhysicalDeviceCapabilities(
                        desc.supportsKeyboard && desc.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC,
                        desc.supportsMouse || desc.supportsRelativeMouse);
            } else {
                caps = new PhysicalDeviceCapabilities(false, false);
            }

            // Logged for every device, rejected ones included, when diagnostics are on.
            logDiagnostic("stage=device session=" + sessionId + " descriptor=" + desc + " result=" + caps);

            if (caps.isKeyboard || caps.isMouse) {
                deviceStateMap.put(id, caps);
            }
        }

        // Replaced wholesale so removed devices drop out; e.g. unplugging the only mouse leaves no
        // mouse entry and hasMouse false.
        activeDevices.clear();
        activeDevices.putAll(deviceStateMap);

        boolean hasKeyboard = false;
        for (PhysicalDeviceCapabilities value : deviceStateMap.values()) {
            if (value.isKeyboard) {
                hasKeyboard = true;
                break;
            }
        }

        boolean hasMouse = false;
        for (PhysicalDeviceCapabilities value : deviceStateMap.values()) {
            if (value.isMouse) {
                hasMouse = true;
                break;
            }
        }

        // The keyboard side is reconciled when its ready-or-active reading disagrees with the scan
        // or is still unknown. The mouse's current readiness is passed rather than the scan
        // result, leaving the mouse to the next step. Example: phase ready with no keyboard found
        // gives true != false, so withConnection(false, ...) runs.
        PhysicalDeviceNativeSnapshot nextState = (PhysicalDeviceNativeSnapshot) store.state;
        boolean keyboardReady = "ready".equals(nextState.keyboardPhase) || "active".equals(nextState.keyboardPhase);
        if (keyboardReady != hasKeyboard || "unknown".equals(nextState.keyboardPhase)) {
            nextState = store.withConnection(hasKeyboard, nextState.mousePhase.equals("ready") || nextState.mousePhase.equals("active"));
            // With emitEvents false, withConnection is still called but no event is sent.
            if (emitEvents) {
                sendDeviceEvent("keyboard", nextState.keyboardPhase, nextState);
            }
        }

        // Compares against the snapshot possibly returned by the keyboard step, then passes both
        // scan results.
        boolean mouseReady = "ready".equals(nextState.mousePhase) || "active".equals(nextState.mousePhase);
        if (mouseReady != hasMouse || "unknown".equals(nextState.mousePhase)) {
            PhysicalDeviceNativeSnapshot updated = store.withConnection(hasKeyboard, hasMouse);
            if (emitEvents) {
                sendDeviceEvent("mouse", updated.mousePhase, updated);
            }
        }
    }

    /**
     * Any add, remove or change triggers a full rescan rather than an incremental update, so the
     * device id is not used.
     */
    @Override
    public void onInputDeviceAdded(int deviceId) {
        updateDeviceStates(true);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        updateDeviceStates(true);
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        updateDeviceStates(true);
    }

    /**
     * Active only when keyboardDiagnosticsEnabled; after 500 messages further ones are dropped,
     * since this class only increments the counter. Each message goes to logcat and, while the
     * channel exists, to Dart as onKeyboardDiagnostic.
     */
    public final void logDiagnostic(String message) {
        if (!keyboardDiagnosticsEnabled) return;
        if (diagnosticLogCount >= 500) return;
        diagnosticLogCount++;
        Log.i("KeyboardDiagnostic", message);
        if (channel != null) {
            channel.invokeMethod("onKeyboardDiagnostic", message, null);
        }
    }

    /**
     * A capture callback is current only when all of these hold: its token equals captureToken,
     * its session equals the non-null current session, its view is the same instance as view and
     * still attached, and the mouse phase is ready or active. Example: a task made with token 6
     * fails after a release raises captureToken to 7.
     */
    public final boolean isCaptureCurrent(long token, long callbackSessionId, android.view.View callbackView) {
        SnapshotBitmap store = this.keyboardState;
        PhysicalDeviceNativeSnapshot state;
        String mouse = store != null && (state = (PhysicalDeviceNativeSnapshot) store.state) != null
                ? state.mousePhase : null;
        
        // sessionId is unboxed for the comparison only after the null check, so the comparison
        // cannot throw.
        return token == captureToken &&
               sessionId != null && sessionId == callbackSessionId &&
               view == callbackView && callbackView.isAttachedToWindow() &&
               ("ready".equals(mouse) || "active".equals(mouse));
    }

    /**
     * Returns true once an attempt is scheduled, not once capture is granted. It needs a session,
     * a ready or active mouse, API 26 or higher and the activity's content view; any miss returns
     * false with nothing changed.
     */
    public final boolean requestPointerCapture() {
        System.out.println("[PhysicalInputPlugin] requestPointerCapture: 设置为 stream 页面，允许发送键盘事件");
        
        if (sessionId == null) return false;

        SnapshotBitmap store = keyboardState;
        PhysicalDeviceNativeSnapshot state;
        String mouse = store != null && (state = (PhysicalDeviceNativeSnapshot) store.state) != null
                ? state.mousePhase : null;
        if (!("ready".equals(mouse) || "active".equals(mouse))) {
            return false;
        }

        long callbackToken;
        long callbackSessionId;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            System.out.println("[PhysicalInputPlugin] Android版本不支持指针捕获: " + Build.VERSION.SDK_INT);
            return false;
        }

        android.view.View contentView = activity != null ? 
            activity.findViewById(android.R.id.content) : null;
        if (contentView == null) {
            System.out.println("[PhysicalInputPlugin] 无法获取content view");
            return false;
        }

        callbackSessionId = sessionId;

        // The previous capture is released first; its token bump plus the increment below give the
        // new attempt a fresh token, e.g. 4 becomes 5 on release and 6 here.
        releasePointerCapture();

        callbackToken = ++captureToken;
        // view is looked up again because the release above sets it to null on API 26 and above.
        view = activity != null ? 
            activity.findViewById(android.R.id.content) : null;
        if (view == null) {
            System.out.println("[PhysicalInputPlugin] 无法获取content view");
        } else {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            FocusHelper.requestFocus(view);
            requestViewFocusable(view);
        }

        // The focus listener receives the same token and session as the capture task.
        contentView.setOnFocusChangeListener(new PhysicalFocusListener(this, callbackToken, callbackSessionId));
        System.out.println("[PhysicalInputPlugin] 设置指针捕获监听器");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            contentView.setOnCapturedPointerListener(new CapturedPointerListener(this));
        }

        // The first capture attempt runs 500 ms later. It is kept in captureTask so release can
        // remove it, whether it sits in the view queue or the handler queue.
        contentView.postDelayed(captureTask = new PointerCaptureTask(this, callbackToken, callbackSessionId, contentView, 0), 500);
        return true;
    }

    /**
     * The token is bumped first so any callback already queued sees itself as stale; then the
     * pending capture task, periodic check and retry task are cancelled and captureEnabled is
     * cleared. With no capture active it still bumps the token.
     */
    public final void releasePointerCapture() {
        captureToken++;

        if (captureTask != null) {
            // The task may sit in either queue, so it is removed from both.
            if (view != null) {
                view.removeCallbacks(captureTask);
            }
            if (handler != null) {
                handler.removeCallbacks(captureTask);
            }
            captureTask = null;
        }

        System.out.println("[PhysicalInputPlugin] 开始释放指针捕获，停止所有定期检查");
        stopPeriodicCheck();

        if (retryTask != null) {
            if (handler != null) {
                handler.removeCallbacks(retryTask);
            }
            retryTask = null;
            System.out.println("[PhysicalInputPlugin] 重试任务已取消");
        }

        captureEnabled = false;

        // Focus and listener cleanup, and the reset of view and captureId, happen only on API 26
        // and above; below that, view is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (view != null) {
                FocusHelper.clearFocus(view);
                view.setOnKeyListener(null);
                view.setOnFocusChangeListener(null);
                view.post(new ViewAction(4, view));
            }
            view = null;
            captureId = 0;
        }
        System.out.println("[PhysicalInputPlugin] 指针捕获释放完成，所有监听器已清除");
    }
}

/**
 * Turns each captured move into a mouse activation followed by a relative move message for the
 * plugin.
 */
class CapturedMoveListener implements android.view.View.OnCapturedPointerListener {
    private final PhysicalInputPlugin plugin;

    CapturedMoveListener(PhysicalInputPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCapturedPointer(View view, android.view.MotionEvent event) {
        // Events outside a session or failing isCaptureCurrent are consumed and ignored, so they
        // do not fall through to other handling.
        if (plugin.sessionId == null || !plugin.isCaptureCurrent(plugin.captureToken, plugin.sessionId, view)) {
            return true;
        }
        // Only ACTION_MOVE is handled; other actions return false and stay unconsumed.
        if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
            plugin.kbCaptured = true;
            plugin.lastEventTime = System.currentTimeMillis();
            plugin.logDiagnostic("stage=pointer captured=true action=move session=" + plugin.sessionId);
            int deviceId = event.getDeviceId();
            // Activation runs before the move is sent, so any mouse phase change reaches Dart
            // ahead of the move.
            plugin.activateMouse(deviceId);
            // Under pointer capture the event's x and y are relative movement, so they are passed
            // on as deltas.
            float deltaX = event.getX();
            float deltaY = event.getY();
            if (plugin.keyboardState != null) {
                plugin.sendMouseMove(deltaX, deltaY, deviceId);
            }
            return true;
        }
        return false;
    }
}
