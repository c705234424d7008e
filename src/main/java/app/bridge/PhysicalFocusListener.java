package app.bridge;

import android.view.View;

import java.util.Arrays;
import java.util.Collection;

/**
 * Stores the capture token and session that were current when it was created and hands them to delayed
 * tasks. Those tasks act only if owner.isCaptureCurrent still accepts them.
 */
public final class PhysicalFocusListener implements View.OnFocusChangeListener {
   public final PhysicalInputPlugin owner;
   public final long token;
   public final long sessionId;

   public PhysicalFocusListener(PhysicalInputPlugin owner, long token, long sessionId) {
      this.owner = owner;
      this.token = token;
      this.sessionId = sessionId;
   }

   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      PhysicalInputPlugin owner = this.owner;
      long token = this.token;
      long sessionId = this.sessionId;
      // Nothing happens while capture is disabled. Gaining focus schedules a capture check (mode
      // 1) after 100 ms.
      if (hasFocus && owner.captureEnabled) {
         System.out.println("[PhysicalInputPlugin] View 获得焦点，确保指针捕获有效");
         view.postDelayed(new PointerCaptureTask(owner, token, sessionId, view, 1), 100L);
      } else if (!hasFocus && owner.captureEnabled) {
         Collection<String> connectedPhases = Arrays.asList("ready", "active");
         SnapshotBitmap keyboardState = owner.keyboardState;
         PhysicalDeviceNativeSnapshot snapshot;
         String mousePhase;
         // The mouse phase comes from the keyboardState snapshot. A missing state leaves it null,
         // which counts as not connected.
         if (keyboardState != null && (snapshot = (PhysicalDeviceNativeSnapshot) keyboardState.state) != null) {
            mousePhase = snapshot.mousePhase;
         } else {
            mousePhase = null;
         }

         // Only refocus while the mouse is still connected
         if (connectedPhases.contains(mousePhase)) {
            System.out.println("[PhysicalInputPlugin] View 失去焦点，尝试重新获取焦点");
            // Mode 2 only requests focus again, after 100 ms.
            view.postDelayed(new PointerCaptureTask(owner, token, sessionId, view, 2), 100L);
         }
      }
   }
}
