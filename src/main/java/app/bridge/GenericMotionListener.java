/*
 * Logs generic motion events for diagnostics and tells the activity's input controller which
 * device produced them. Action, source, position, button state and device go to both Logcat and
 * stdout. The listener always returns false, so every event continues to the view's own handling
 * and is never forwarded from here.
 */
package app.bridge;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mivatix.kvm.MainActivity;

import java.io.PrintStream;

public final class GenericMotionListener implements View.OnGenericMotionListener {
   public final MainActivity activity;

   public GenericMotionListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onGenericMotion(View view, MotionEvent event) {
      MainActivity activity = this.activity;
      PhysicalInputPlugin inputController = activity.inputController;
      if (inputController != null) {
         // When inputController is null, activation is skipped but logging still happens. The
         // boolean result of activateMouse is ignored.
         inputController.activateMouse(event.getDeviceId());
      }

      Log.d("MainActivity", "========== onGenericMotion CALLED ==========");
      PrintStream out = System.out;
      out.println("[MainActivity] ========== onGenericMotion CALLED ==========");
      // action still carries pointer-index bits, while actionMasked has them stripped; both are
      // logged.
      int action = event.getAction();
      int actionMasked = event.getActionMasked();
      int source = event.getSource();
      float x = event.getX();
      float y = event.getY();
      int buttonState = event.getButtonState();
      Log.d("MainActivity",
            "onGenericMotion: view=" + view.getClass().getSimpleName() + ", action=" + action + ", actionMasked="
            + actionMasked + ", source=" + source + ", x=" + x + ", y=" + y + ", buttonState=" + buttonState
            + ", deviceId=" + event.getDeviceId() + ", eventTime=" + event.getEventTime());
      out.println("[MainActivity] onGenericMotion: view=" + view.getClass().getSimpleName() + ", action="
            + action + ", actionMasked=" + actionMasked + ", x=" + x + ", y=" + y);
      // The switch only adds one detail line per action, such as the axis values for scroll or
      // buttonState for button press and release.
      switch (actionMasked) {
         case MotionEvent.ACTION_HOVER_MOVE:
            Log.d("MainActivity", "onGenericMotion: HOVER_MOVE");
            break;
         case MotionEvent.ACTION_SCROLL:
            Log.d("MainActivity",
                  "onGenericMotion: SCROLL, scrollX=" + event.getAxisValue(MotionEvent.AXIS_HSCROLL) + ", scrollY="
                  + event.getAxisValue(MotionEvent.AXIS_VSCROLL));
            break;
         case MotionEvent.ACTION_BUTTON_PRESS:
            Log.d("MainActivity", "onGenericMotion: BUTTON_PRESS, buttonState=" + buttonState);
            break;
         case MotionEvent.ACTION_BUTTON_RELEASE:
            Log.d("MainActivity", "onGenericMotion: BUTTON_RELEASE, buttonState=" + buttonState);
            break;
         default:
            break;
      }

      // Returning false keeps this listener passive, so consuming here would hide the event from
      // the view.
      return false;
   }
}
