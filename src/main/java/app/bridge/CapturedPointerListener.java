package app.bridge;

import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns captured pointer events into button, move and scroll input. Events from a device that
 * activateMouse rejects are left unhandled.
 */
public final class CapturedPointerListener implements View.OnCapturedPointerListener {
   public final PhysicalInputPlugin owner;

   public CapturedPointerListener(PhysicalInputPlugin owner) {
      this.owner = owner;
   }

   @Override
   public final boolean onCapturedPointer(View view, MotionEvent event) {
      PhysicalInputPlugin owner = this.owner;
      owner.lastEventTime = System.currentTimeMillis();
      boolean isMouse = owner.activateMouse(event.getDeviceId());
      if (!isMouse) {
         return false;
      }

      int actionMasked = event.getActionMasked();
      owner.lastEventTime = System.currentTimeMillis();
      // MotionEvent actions: 0 down, 1 up, 2 move, 7 hover move, 8 scroll, 9 and 10 hover enter
      // and exit, 12 button release.
      switch (actionMasked) {
         case 0:
            owner.handleMouseButton(event, true);
            break;
         case 1:
            owner.handleMouseButton(event, false);
            break;
         case 2:
         case 7:
            owner.lastEventTime = System.currentTimeMillis();
            int historySize = event.getHistorySize();
            // Historical samples are sent oldest first, then the current sample, so no batched
            // movement is lost.
            for (int index = 0; index < historySize; index++) {
               owner.sendMouseMove(event.getHistoricalAxisValue(0, index), event.getHistoricalAxisValue(1, index),
                     event.getDeviceId());
            }
            owner.sendMouseMove(event.getAxisValue(0), event.getAxisValue(1), event.getDeviceId());
            break;
         case 8:
            float x = event.getX();
            float y = event.getY();
            // Axis 9 is vertical scroll and axis 10 is horizontal scroll.
            float scrollY = event.getAxisValue(9);
            float scrollX = event.getAxisValue(10);
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("type", "mouseScroll");
            payload.put("x", (double) x);
            payload.put("y", (double) y);
            payload.put("deltaY", (double) scrollY);
            payload.put("deltaX", (double) scrollX);
            payload.put("platform", "android");
            payload.put("timestamp", System.currentTimeMillis());
            // Without a channel the scroll is dropped, yet the event is still reported as handled.
            if (owner.channel != null) {
               owner.channel.invokeMethod("onPhysicalInput", payload, null);
            }
            break;
         case 9:
         case 10:
            // Hover enter and exit are consumed with no action.
            break;
         case 12:
            owner.handleMouseButton(event, false);
            break;
         default:
            return false;
      }

      return true;
   }
}
