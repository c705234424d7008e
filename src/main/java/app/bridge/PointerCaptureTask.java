/*
 * Runs one step of a capture attempt on the view after a delay. The request mode is where capture
 * state changes: on success it sets captureEnabled, refreshes lastEventTime and starts the owner's
 * periodic check. On an exception it clears captureEnabled and replaces any pending
 * PointerCaptureWatchdog retry with a new one posted 1000 ms later. The check mode re-requests
 * capture when the view has lost it, and any other mode only refocuses.
 */
package app.bridge;

import android.os.Build;
import android.os.Handler;
import android.view.View;

/**
 * Mode 0 requests pointer capture, mode 1 checks that capture is still held,
 * any other mode only requests focus again.
 */
public final class PointerCaptureTask implements Runnable {
   public final int mode;
   public final PhysicalInputPlugin owner;
   public final long token;
   public final long sessionId;
   public final View view;

   /**
    * token and sessionId identify the capture attempt that scheduled this task. Every mode does
    * nothing unless owner.isCaptureCurrent still accepts them together with this view.
    */
   public PointerCaptureTask(PhysicalInputPlugin owner, long token, long sessionId, View view, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.token = token;
      this.sessionId = sessionId;
      this.view = view;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
            PhysicalInputPlugin owner = this.owner;
            View view = this.view;
            if (owner.isCaptureCurrent(this.token, this.sessionId, view)) {
               try {
                  view.requestFocus();
                  view.requestPointerCapture();
                  // captureEnabled becomes true only after requestPointerCapture returned without
                  // throwing. The watchdog and the focus listener rely on this flag.
                  owner.captureEnabled = true;
                  owner.lastEventTime = System.currentTimeMillis();
                  System.out.println("[PhysicalInputPlugin] 指针捕获请求成功");
                  owner.startPeriodicCheck();
               } catch (Exception exception) {
                  System.out.println("[PhysicalInputPlugin] 指针捕获请求失败: " + exception.getMessage());
                  owner.captureEnabled = false;
                  // The earlier retry is removed before owner.retryTask is overwritten, so
                  // repeated failures replace a pending retry instead of stacking several.
                  PointerCaptureWatchdog previousRetry = owner.retryTask;
                  if (previousRetry != null) {
                     Handler handler = owner.handler;
                     if (handler != null) {
                        handler.removeCallbacks(previousRetry);
                     }
                  }

                  // The retry is stored even when the handler is null, but then it is never
                  // posted.
                  PointerCaptureWatchdog retryTask = owner.retryTask = new PointerCaptureWatchdog(owner, 1);
                  Handler handler = owner.handler;
                  if (handler != null) {
                     handler.postDelayed(retryTask, 1000L);
                  }
               }
            }
            return;
         }
         case 1: {
            PhysicalInputPlugin owner = this.owner;
            View view = this.view;
            if (owner.isCaptureCurrent(this.token, this.sessionId, view)) {
               try {
                  // hasPointerCapture needs API 26, so below that this mode does nothing.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                     if (view.hasPointerCapture()) {
                        System.out.println("[PhysicalInputPlugin] 指针捕获仍然有效");
                     } else {
                        System.out.println("[PhysicalInputPlugin] 检测到指针捕获失效，重新请求");
                        view.requestPointerCapture();
                        // This restarts the watchdog's idle clock after the re-request.
                        owner.lastEventTime = System.currentTimeMillis();
                     }
                  }
               } catch (Exception exception) {
                  System.out.println("[PhysicalInputPlugin] 重新请求指针捕获失败: " + exception.getMessage());
               }
            }
            return;
         }
         default: {
            PhysicalInputPlugin owner = this.owner;
            View view = this.view;
            if (owner.isCaptureCurrent(this.token, this.sessionId, view)) {
               view.requestFocus();
            }
            return;
         }
      }
   }
}
