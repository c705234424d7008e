/*
 * Serves several callbacks through one object whose delegate is cast to a different type in each.
 * Those types are a Class array for view matching, a ContentEditText for committed content, a
 * nested handler holding a KeyEventResponse for key replies, and a PhysicalInputPlugin for
 * method-channel calls. An instance works only in the roles whose cast matches its delegate.
 * Method calls drive the plugin's session counter, pointer capture, listener registration and page
 * state.
 */
package input.physical;

import app.bridge.PhysicalDeviceNativeSnapshot;
import app.bridge.PhysicalInputPlugin;
import app.bridge.SnapshotBitmap;

import android.content.ClipData;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputConnection;

import channels.ReplyHandler;

import com.mivatix.kvm.MainActivity;

import compat.ContentInfoHolder;

import content.ContentBuilder;
import content.LegacyContentBuilder;
import content.ReceivedContent;
import content.ViewContent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Objects;

import keyevents.KeyEventResponse;

import org.json.JSONException;
import org.json.JSONObject;

import platform.PlatformContentBuilder;
import predicates.ViewPredicate;
import runtime.NullChecks;
import runtime.Strings;
import state.PageState;
import widget.ContentEditText;

public final class PhysicalInputHandler implements MethodChannel.MethodCallHandler, ReplyHandler, ViewPredicate {

    /**
     * Role-dependent target; each method casts it, so a wrong type fails with ClassCastException
     * only when that method runs.
     */
    public final Object delegate;

    public PhysicalInputHandler(Object obj) {
        this.delegate = obj;
    }

    /**
     * Returns true on the first class in the delegate array that the view is an instance of; an
     * empty array yields false.
     */
    @Override
    public boolean test(View view) {
        Class[] classes = (Class[]) delegate;
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns content from an input method into ClipData, builds received content with link URI and
     * extras, and hands it to the ContentEditText delegate. Returns false when the permission
     * request fails or receiveContent returns non-null, which lets ContentCommitConnection forward
     * the commit to the wrapped connection.
     */
    public boolean handleCommitContent(ContentInfoHolder holder, int flags, Bundle bundle) {
        int sdk = Build.VERSION.SDK_INT;
        // From API 25 the permission is requested before the content is passed on, and a failure
        // rejects the commit.
        if (sdk >= Build.VERSION_CODES.N_MR1 && (flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                ((ContentInfo) holder.info).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            // The unwrapped platform object goes into the bundle as a Parcelable extra under the
            // androidx key.
            Parcelable unwrap = (Parcelable) ((ContentInfo) holder.info).unwrap();
            // The caller's bundle is copied rather than modified, and a null bundle is replaced by
            // an empty one before the extra is added.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", unwrap);
        }
        ContentInfo info = (ContentInfo) holder.info;
        ClipData data = new ClipData(info.getDescription(), new ClipData.Item(info.getContentUri()));
        ContentBuilder builder;
        // API 31 and later use the platform builder; older versions set the legacy builder's
        // fields directly. Both paths give the input method as the source.
        if (sdk >= Build.VERSION_CODES.S) {
            builder = new PlatformContentBuilder(data, android.view.ContentInfo.SOURCE_INPUT_METHOD);
        } else {
            LegacyContentBuilder legacyBuilder = new LegacyContentBuilder();
            builder = legacyBuilder;
            legacyBuilder.clip = data;
            legacyBuilder.source = android.view.ContentInfo.SOURCE_INPUT_METHOD;
        }
        // Extras may still be null here when the read-permission flag was absent and no bundle was
        // passed.
        builder.setLinkUri(info.getLinkUri());
        builder.setExtras(bundle);
        ReceivedContent receivedContent = builder.build();
        return ViewContent.receiveContent((ContentEditText) delegate, receivedContent) == null;
    }

    /**
     * Reads the handled flag from a key-event reply and passes it to the KeyEventResponse held by
     * the nested handler's delegate. A null reply or JSON without a boolean handled counts as
     * false, so such a reply still produces a response.
     */
    @Override
    public void onKeyEventResult(Object obj) {
        boolean handled;
        if (obj == null) {
            handled = false;
        } else {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
                handled = false;
            }
        }
        ((KeyEventResponse) ((PhysicalInputHandler) delegate).delegate).onResponse(handled);
    }

    /**
     * Dispatches method-channel calls by name to the PhysicalInputPlugin delegate; a null or
     * unknown name gets notImplemented, and each branch that completes replies once through
     * result.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) throws PackageManager.NameNotFoundException {
        PhysicalInputPlugin physicalInputPlugin = (PhysicalInputPlugin) delegate;
        NullChecks.checkParameter(physicalInputPlugin, "this$0");
        NullChecks.checkParameter(call, "call");
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        if (Objects.equals(method, "registerPhysicalPlugin")) {
            result.success(physicalInputPlugin.requestPointerCapture());
        } else if (Objects.equals(method, "releasePhysicalPlugin")) {
            physicalInputPlugin.releasePointerCapture();
            result.success(Boolean.TRUE);
        } else if (Objects.equals(method, "getPhysicalDeviceSnapshot")) {
            // The ID is read through Number because the channel codec may deliver it as Integer or
            // Long; converting to Long lets the equals check against the plugin's Long session ID
            // succeed.
            Number number = (Number) call.argument("sessionId");
            Long sessionId = number == null ? null : Long.valueOf(number.longValue());
            // A missing ID or one from an ended session gets a stale_session error instead of a
            // snapshot, e.g. asking with 4 after monitoring restarted as session 5.
            if (sessionId != null && sessionId.equals(physicalInputPlugin.sessionId)) {
                physicalInputPlugin.updateDeviceStates(false);
                SnapshotBitmap keyboardState = physicalInputPlugin.keyboardState;
                NullChecks.checkNotNull(keyboardState);
                Map stateEvent = PhysicalInputPlugin.buildSnapshotMap((PhysicalDeviceNativeSnapshot) keyboardState.state);
                result.success(stateEvent);
            } else {
                result.error("stale_session", "Physical device session is no longer active", null);
            }
        } else if (Objects.equals(method, "enableKeyboardDiagnostics")) {
            physicalInputPlugin.keyboardDiagnosticsEnabled = true;
            // With a null context appVersion is logged as null; a failed package lookup propagates
            // as NameNotFoundException.
            Context context = physicalInputPlugin.context;
            String appVersion = context != null
                    ? context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName : null;
            physicalInputPlugin.logDiagnostic("stage=enabled sdk=" + Build.VERSION.SDK_INT + " model=" + Build.MODEL
                    + " manufacturer=" + Build.MANUFACTURER + " appVersion=" + appVersion + " stream="
                    + MainActivity.streamActive);
            physicalInputPlugin.updateDeviceStates(true);
            result.success(null);
        } else if (Objects.equals(method, "startPhysicalDeviceMonitoring")) {
            // The previous session is ended before its ID is replaced.
            physicalInputPlugin.endSession(physicalInputPlugin.sessionId);
            // IDs come from lastEventTime plus one, written back, so they grow with each start: a
            // stored 4 gives session 5 and leaves 5 for the next increment.
            long nextSessionId = physicalInputPlugin.lastEventTime + 1;
            physicalInputPlugin.lastEventTime = nextSessionId;
            physicalInputPlugin.sessionId = Long.valueOf(nextSessionId);
            physicalInputPlugin.keyboardState = new SnapshotBitmap(nextSessionId);
            // The device listener is registered once per plugin; the flag is set even without an
            // InputManager, so registration is not retried later.
            if (!physicalInputPlugin.listenerRegistered) {
                InputManager inputManager = physicalInputPlugin.inputManager;
                if (inputManager != null) {
                    inputManager.registerInputDeviceListener(physicalInputPlugin, physicalInputPlugin.handler);
                }
                physicalInputPlugin.listenerRegistered = true;
            }
            physicalInputPlugin.updateDeviceStates(false);
            SnapshotBitmap keyboardState = physicalInputPlugin.keyboardState;
            NullChecks.checkNotNull(keyboardState);
            Map stateEvent = PhysicalInputPlugin.buildSnapshotMap((PhysicalDeviceNativeSnapshot) keyboardState.state);
            result.success(stateEvent);
        } else if (Objects.equals(method, "stopPhysicalDeviceMonitoring")) {
            // Unlike the snapshot call, a missing sessionId is passed to endSession as null rather
            // than rejected.
            Number number = (Number) call.argument("sessionId");
            Long sessionId = null;
            if (number != null) {
                sessionId = Long.valueOf(number.longValue());
            }
            physicalInputPlugin.endSession(sessionId);
            result.success(Boolean.TRUE);
        } else if (Objects.equals(method, "isPointerCaptured")) {
            result.success(physicalInputPlugin.captureEnabled);
        } else if (Objects.equals(method, "requestPointerCapture")) {
            result.success(physicalInputPlugin.requestPointerCapture());
        } else if (Objects.equals(method, "releasePointerCapture")) {
            physicalInputPlugin.releasePointerCapture();
            result.success(Boolean.TRUE);
        } else if (Objects.equals(method, "onCurrentPageChanged")) {
            String pageName = (String) call.argument("pageName");
            // A missing page name becomes an empty string and is then handled like any page other
            // than the stream page.
            if (pageName == null) {
                pageName = "";
            }
            physicalInputPlugin.logDiagnostic("stage=page stream=" + (pageName.equals("/RemoteStreamPage")));
            System.out.println("[PhysicalInputPlugin] onCurrentPageChanged: 当前页面 = " + pageName);
            if (pageName.equals("/RemoteStreamPage")) {
                System.out.println("[PhysicalInputPlugin] 当前是 stream 页面，保持定期检查");
                physicalInputPlugin.onStreamPage = true;
                // Periodic checking restarts only while capture is enabled and no check is
                // scheduled, so a second check is not started.
                if (physicalInputPlugin.captureEnabled && physicalInputPlugin.periodicCheck == null) {
                    System.out.println("[PhysicalInputPlugin] 定期检查未运行，重新启动");
                    physicalInputPlugin.startPeriodicCheck();
                }
            } else {
                physicalInputPlugin.onStreamPage = false;
                physicalInputPlugin.stopPeriodicCheck();
                physicalInputPlugin.releasePointerCapture();
            }
            // onStreamPage holds the page decision made above and is mirrored to PageState.
            boolean flag = physicalInputPlugin.onStreamPage;
            // A failure to sync PageState is only logged; the call still replies TRUE.
            try {
                PageState.setStreamPage(flag);
                System.out.println("[PhysicalInputPlugin] 已同步 MainActivity 页面状态: isStreamPage=" + flag);
            } catch (Exception e) {
                System.out.println(Strings.plus("[PhysicalInputPlugin] 同步 MainActivity 页面状态失败: ", e.getMessage()));
            }
            result.success(Boolean.TRUE);
        } else {
            result.notImplemented();
        }
    }
}
