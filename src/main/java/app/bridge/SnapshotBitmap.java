/*
 * One class with two uses, chosen by constructor. The long constructor builds a session tracker
 * whose state holds a PhysicalDeviceNativeSnapshot: its session id comes from bits, it starts at
 * revision 0, and both phases are "unknown". updatePhases and withConnection replace that snapshot
 * copy-on-write and bump the revision only on a real change. The no-arg constructor builds a
 * 64-bit node whose state optionally points to the next node, covering higher indices.
 */
package app.bridge;

import java.util.Objects;

/**
 * Kind 0 tracks the keyboard and mouse phases of a session in {@code state}.
 * Kind 1 is a bit set whose {@code state} chains to another bit set for indices of 64 and above.
 */
public final class SnapshotBitmap {
   public final int kind;
   /**
    * For the tracker this is the session id. For a bit-set node it holds positions 0 to 63 of that
    * node.
    */
   public long bits;
   /**
    * For the tracker this is the current snapshot. For a bit-set node it is the next node, or
    * null.
    */
   public Object state;

   public SnapshotBitmap(long bits) {
      this.kind = 0;
      this.bits = bits;
      this.state = new PhysicalDeviceNativeSnapshot(bits, 0L, "unknown", "unknown");
   }

   public SnapshotBitmap() {
      this.kind = 1;
      this.bits = 0L;
   }

   // Flag 1 keeps the current keyboard phase, flag 2 keeps the current mouse phase
   public static PhysicalDeviceNativeSnapshot updatePhases(SnapshotBitmap bitmap, String keyboardPhase, String mousePhase, int defaults) {
      // Example: the state holds ("ready", "unknown") and the call is ("active", "active", 1). The
      // keyboard stays "ready" and the mouse becomes "active", so revision goes from 0 to 1.
      // Passing defaults 3 always returns the current instance.
      String newKeyboardPhase = (defaults & 1) != 0 ? ((PhysicalDeviceNativeSnapshot) bitmap.state).keyboardPhase : keyboardPhase;
      String newMousePhase = (defaults & 2) != 0 ? ((PhysicalDeviceNativeSnapshot) bitmap.state).mousePhase : mousePhase;
      PhysicalDeviceNativeSnapshot result;
      // When nothing changed, the same instance is returned, so callers can detect a change by
      // reference or by revision.
      if (Objects.equals(newKeyboardPhase, ((PhysicalDeviceNativeSnapshot) bitmap.state).keyboardPhase)
            && Objects.equals(newMousePhase, ((PhysicalDeviceNativeSnapshot) bitmap.state).mousePhase)) {
         result = (PhysicalDeviceNativeSnapshot) bitmap.state;
      } else {
         PhysicalDeviceNativeSnapshot current = (PhysicalDeviceNativeSnapshot) bitmap.state;
         long revision = current.revision + 1L;
         result = new PhysicalDeviceNativeSnapshot(current.sessionId, revision, newKeyboardPhase, newMousePhase);
         bitmap.state = result;
      }

      return result;
   }

   /**
    * Counts the set positions below index across the chain. Example: bits 0b1011 with index 2
    * masks to 0b11 and returns 2.
    */
   public int countBitsBelow(int index) {
      SnapshotBitmap next = (SnapshotBitmap) this.state;
      if (next == null) {
         if (index >= 64) {
            return Long.bitCount(this.bits);
         }
         // Java masks long shift distances to 6 bits, so 1L << 64 equals 1. The index >= 64
         // branches keep that shift from ever being evaluated.
         return Long.bitCount(this.bits & (1L << index) - 1L);
      }
      if (index < 64) {
         return Long.bitCount(this.bits & (1L << index) - 1L);
      }
      // This node's 64 bits all lie below the index, so they are counted whole, plus the next
      // node's count below index - 64.
      int higher = next.countBitsBelow(index - 64);
      return Long.bitCount(this.bits) + higher;
   }

   /**
    * A read of a high index still allocates nodes. Querying index 200 creates three new nodes and
    * returns false for that untouched bit.
    */
   public boolean isBitSet(int index) {
      if (index >= 64) {
         if (this.state == null) {
            this.state = new SnapshotBitmap();
         }
         return ((SnapshotBitmap) this.state).isBitSet(index - 64);
      }
      return (this.bits & (1L << index)) != 0L;
   }

   /**
    * A false flag gives "disconnected", and "active" is kept. Any other previous phase, "unknown"
    * or "disconnected" included, becomes "ready" on connect.
    */
   public PhysicalDeviceNativeSnapshot withConnection(boolean keyboardConnected, boolean mouseConnected) {
      String keyboardPhase;
      if (!keyboardConnected) {
         keyboardPhase = "disconnected";
      } else if (Objects.equals(((PhysicalDeviceNativeSnapshot) this.state).keyboardPhase, "active")) {
         keyboardPhase = "active";
      } else {
         keyboardPhase = "ready";
      }

      String mousePhase;
      if (!mouseConnected) {
         mousePhase = "disconnected";
      } else if (Objects.equals(((PhysicalDeviceNativeSnapshot) this.state).mousePhase, "active")) {
         mousePhase = "active";
      } else {
         mousePhase = "ready";
      }

      if (keyboardPhase.equals(((PhysicalDeviceNativeSnapshot) this.state).keyboardPhase)
            && mousePhase.equals(((PhysicalDeviceNativeSnapshot) this.state).mousePhase)) {
         return (PhysicalDeviceNativeSnapshot) this.state;
      }

      long revision = ((PhysicalDeviceNativeSnapshot) this.state).revision + 1L;
      // The new snapshot takes its session id from bits, while updatePhases copies it from the
      // current snapshot.
      PhysicalDeviceNativeSnapshot updated = new PhysicalDeviceNativeSnapshot(this.bits, revision, keyboardPhase, mousePhase);
      this.state = updated;
      return updated;
   }

   /**
    * reset treats state as the next node, so it applies to the bit-set kind. It zeroes every
    * node's bits but keeps the chain allocated.
    */
   public void reset() {
      this.bits = 0L;
      SnapshotBitmap next = (SnapshotBitmap) this.state;
      if (next != null) {
         next.reset();
      }
   }

   @Override
   public String toString() {
      switch (this.kind) {
         case 1:
            if (this.state == null) {
               return Long.toBinaryString(this.bits);
            }
            // Higher nodes print first, joined with "xx". Long.toBinaryString drops leading zeros,
            // so bits 5 with a next node holding 1 prints "1xx101".
            return ((SnapshotBitmap) this.state).toString() + "xx" + Long.toBinaryString(this.bits);
         default:
            // The tracker kind falls back to Object.toString.
            return super.toString();
      }
   }
}
