/*
 * Forwards mouse input that arrives while the view holds pointer capture to the owning plugin.
 * Button down, up and release go to handleMouseButton, and moves go to sendMouseMove. Scroll is
 * sent straight over the owner's channel as an "onPhysicalInput" map. An event is consumed only
 * when owner.activateMouse accepts its device id. Each call refreshes owner.lastEventTime, which
 * PointerCaptureWatchdog compares against its 5000 ms idle limit.
 */
package app.bridge;

import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CapturedPointerListener implements View.OnCapturedPointerListener {
   public final PhysicalInputPlugin owner;

   public CapturedPointerListener(PhysicalInputPlugin owner) {
      this.owner = owner;
   }

   @Override
   public final boolean onCapturedPointer(View view, MotionEvent event) {
      PhysicalInputPlugin owner = this.owner;
      owner.lastEventTime = System.currentTimeMillis();
      // If activateMouse rejects the device, the event is returned unconsumed and none of the
      // cases below run.
      boolean isMouse = owner.activateMouse(event.getDeviceId());
      if (!isMouse) {
         return false;
      }

      int actionMasked = event.getActionMasked();
      owner.lastEventTime = System.currentTimeMillis();
      switch (actionMasked) {
         case MotionEvent.ACTION_DOWN:
            owner.handleMouseButton(event, true);
            break;
         case MotionEvent.ACTION_UP:
            owner.handleMouseButton(event, false);
            break;
         case MotionEvent.ACTION_MOVE:
         case MotionEvent.ACTION_HOVER_MOVE:
            owner.lastEventTime = System.currentTimeMillis();
            int historySize = event.getHistorySize();
            // Batched samples are replayed oldest first, then the current position. A move event
            // carrying 3 history samples therefore produces 4 sendMouseMove calls, in order.
            for (int index = 0; index < historySize; index++) {
               owner.sendMouseMove(event.getHistoricalAxisValue(MotionEvent.AXIS_X, index), event.getHistoricalAxisValue(MotionEvent.AXIS_Y, index),
                     event.getDeviceId());
            }
            owner.sendMouseMove(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y), event.getDeviceId());
            break;
         case MotionEvent.ACTION_SCROLL:
            float x = event.getX();
            float y = event.getY();
            float scrollY = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            float scrollX = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("type", "mouseScroll");
            // Coordinates and deltas are widened to double, and the timestamp is a long in
            // milliseconds.
            payload.put("x", (double) x);
            payload.put("y", (double) y);
            payload.put("deltaY", (double) scrollY);
            payload.put("deltaX", (double) scrollX);
            payload.put("platform", "android");
            payload.put("timestamp", System.currentTimeMillis());
            // With no channel the scroll is dropped, but the event is still reported as handled.
            if (owner.channel != null) {
               owner.channel.invokeMethod("onPhysicalInput", payload, null);
            }
            break;
         case MotionEvent.ACTION_HOVER_ENTER:
         // Hover enter and exit are consumed without any action.
         case MotionEvent.ACTION_HOVER_EXIT:
            break;
         case MotionEvent.ACTION_BUTTON_RELEASE:
            owner.handleMouseButton(event, false);
            break;
         default:
            // Any other action is left unconsumed so normal view handling can see it.
            return false;
      }

      return true;
   }
}
