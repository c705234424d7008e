/*
 * Runnable for the owner's handler. The periodic mode reschedules owner.periodicCheck every 5000
 * ms while captureEnabled holds. When lastEventTime is more than 5000 ms old, it posts a mode-1
 * FocusRequestTask to re-request focus and capture. The other mode is the one-shot retry that
 * PointerCaptureTask schedules after a failed request.
 */
package app.bridge;

import android.os.Handler;
import android.view.View;

import java.util.Objects;

/**
 * Mode 0 is the periodic capture check, any other mode retries the capture request.
 */
public final class PointerCaptureWatchdog implements Runnable {
   public final int mode;
   public final PhysicalInputPlugin owner;

   public PointerCaptureWatchdog(PhysicalInputPlugin owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
            PhysicalInputPlugin owner = this.owner;
            if (!owner.captureEnabled) {
               System.out.println("[PhysicalInputPlugin] 检测到指针捕获已释放，停止定期检查");
               // Once capture is released the loop stops here without posting again.
               owner.stopPeriodicCheck();
            } else {
               long now = System.currentTimeMillis();
               View view = owner.view;
               if (view != null && owner.captureEnabled) {
                  long sinceLastEvent = now - owner.lastEventTime;
                  // Example: a last event 6200 ms ago exceeds 5000 and triggers a re-request,
                  // while one 4800 ms ago does nothing.
                  if (sinceLastEvent > 5000L) {
                     System.out.println("[PhysicalInputPlugin] 检测到长时间未收到事件，重新请求指针捕获 (最后事件时间: "
                           + sinceLastEvent + "ms前)");
                     view.post(new FocusRequestTask(owner, view));
                  }
               }

               // The loop reposts owner.periodicCheck, not this instance. requireNonNull throws if
               // that field was cleared, and a null handler silently ends the loop.
               if (owner.captureEnabled) {
                  Handler handler = owner.handler;
                  if (handler != null) {
                     PointerCaptureWatchdog periodicCheck = owner.periodicCheck;
                     Objects.requireNonNull(periodicCheck);
                     handler.postDelayed(periodicCheck, 5000L);
                  }
               } else {
                  System.out.println("[PhysicalInputPlugin] 指针捕获已释放，停止定期检查");
                  owner.stopPeriodicCheck();
               }
            }
            return;
         }
         default: {
            PhysicalInputPlugin owner = this.owner;
            System.out.println("[PhysicalInputPlugin] 重试请求指针捕获");
            owner.requestPointerCapture();
            return;
         }
      }
   }
}
