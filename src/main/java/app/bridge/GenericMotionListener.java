package app.bridge;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mivatix.kvm.MainActivity;

import java.io.PrintStream;

/**
 * Logs each generic motion event for diagnosis and marks its device as the active mouse. It never
 * consumes the event.
 */
public final class GenericMotionListener implements View.OnGenericMotionListener {
   public final MainActivity activity;

   public GenericMotionListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onGenericMotion(View view, MotionEvent event) {
      MainActivity activeInstance = MainActivity.activeInstance;
      MainActivity activity = this.activity;
      PhysicalInputPlugin inputController = activity.inputController;
      // With no input controller, no device is activated, but the logging still runs.
      if (inputController != null) {
         inputController.activateMouse(event.getDeviceId());
      }

      Log.d("MainActivity", "========== onGenericMotion CALLED ==========");
      PrintStream out = System.out;
      out.println("[MainActivity] ========== onGenericMotion CALLED ==========");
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
      // Cases are MotionEvent action codes: 7 hover move, 8 scroll, 11 button press, 12 button
      // release. Axis 10 is horizontal scroll and 9 is vertical.
      switch (actionMasked) {
         case 7:
            Log.d("MainActivity", "onGenericMotion: HOVER_MOVE");
            break;
         case 8:
            Log.d("MainActivity",
                  "onGenericMotion: SCROLL, scrollX=" + event.getAxisValue(10) + ", scrollY="
                  + event.getAxisValue(9));
            break;
         case 11:
            Log.d("MainActivity", "onGenericMotion: BUTTON_PRESS, buttonState=" + buttonState);
            break;
         case 12:
            Log.d("MainActivity", "onGenericMotion: BUTTON_RELEASE, buttonState=" + buttonState);
            break;
         default:
            break;
      }

      // Returning false leaves the event unhandled, so the view's normal dispatch still runs.
      return false;
   }
}
