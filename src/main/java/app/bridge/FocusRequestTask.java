/*
 * Runnable posted to a view. It either gives the view focus (mode 0) or requests focus and pointer
 * capture again (mode 1). Both modes act only while owner.view still equals the view the task was
 * built for, so a task that runs after the view was replaced does nothing.
 */
package app.bridge;

import android.view.View;

import java.util.Objects;

/**
 * Mode 0 requests focus for the view, mode 1 requests pointer capture again.
 */
public final class FocusRequestTask implements Runnable {
   public final int mode;
   public final PhysicalInputPlugin owner;
   public final View view;

   /**
    * The argument order alone selects the mode: (view, owner) gives mode 0 and (owner, view) gives
    * mode 1.
    */
   public FocusRequestTask(View view, PhysicalInputPlugin owner) {
      this.mode = 0;
      this.view = view;
      this.owner = owner;
   }

   public FocusRequestTask(PhysicalInputPlugin owner, View view) {
      this.mode = 1;
      this.owner = owner;
      this.view = view;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
            View view = this.view;
            PhysicalInputPlugin owner = this.owner;
            try {
               // Focus is requested only while the view is attached and is still the owner's
               // current view.
               if (view.isAttachedToWindow() && Objects.equals(owner.view, view)) {
                  view.requestFocus();
                  System.out.println("[PhysicalInputPlugin] requestViewFocusable: 焦点请求完成，isKeyboardVisible=true");
               } else {
                  System.out.println("[PhysicalInputPlugin] requestViewFocusable: View 已分离或已更改，跳过焦点请求");
               }
            } catch (Exception exception) {
               System.out.println("[PhysicalInputPlugin] requestViewFocusable: 请求焦点失败 - " + exception.getMessage());
               exception.printStackTrace();
            }
            return;
         }
         default: {
            PhysicalInputPlugin owner = this.owner;
            // If capture is disabled or the view has changed, execution falls through to the
            // "released" log and does nothing.
            if (owner.captureEnabled) {
               View currentView = owner.view;
               View view = this.view;
               if (Objects.equals(currentView, view)) {
                  try {
                     view.requestFocus();
                     view.requestPointerCapture();
                     // This resets the watchdog's idle clock, so its next 5000 ms check measures
                     // from this request.
                     owner.lastEventTime = System.currentTimeMillis();
                     System.out.println("[PhysicalInputPlugin] 重新请求指针捕获成功");
                     return;
                  } catch (Exception exception) {
                     System.out.println("[PhysicalInputPlugin] 重新请求指针捕获失败: " + exception.getMessage());
                     // The fallback full capture request runs only if capture is still wanted
                     // after the failure.
                     if (owner.captureEnabled) {
                        owner.requestPointerCapture();
                     }
                     return;
                  }
               }
            }
            System.out.println("[PhysicalInputPlugin] 指针捕获已释放，取消重新请求");
            return;
         }
      }
   }
}
