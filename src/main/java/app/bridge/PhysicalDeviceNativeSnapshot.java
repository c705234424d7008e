/*
 * Immutable record of one session's keyboard and mouse phase strings plus a revision counter.
 * SnapshotBitmap never mutates an instance. It swaps in a new one with revision + 1 whenever a
 * phase changes. The phases it writes are "unknown", "ready", "active" and "disconnected".
 */
package app.bridge;

import java.util.Objects;

public final class PhysicalDeviceNativeSnapshot {
   public final String keyboardPhase;
   public final String mousePhase;
   /**
    * Starts at 0 and rises by 1 on each phase change. A call that changes no phase keeps the same
    * instance and revision.
    */
   public final long revision;
   public final long sessionId;

   public PhysicalDeviceNativeSnapshot(long sessionId, long revision, String keyboardPhase, String mousePhase) {
      this.sessionId = sessionId;
      this.revision = revision;
      this.keyboardPhase = keyboardPhase;
      this.mousePhase = mousePhase;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof PhysicalDeviceNativeSnapshot)) {
         return false;
      }

      PhysicalDeviceNativeSnapshot snapshot = (PhysicalDeviceNativeSnapshot) other;
      if (this.sessionId != snapshot.sessionId) {
         return false;
      }
      if (this.revision != snapshot.revision) {
         return false;
      }
      // Objects.equals lets equality compare null phases.
      if (!Objects.equals(this.keyboardPhase, snapshot.keyboardPhase)) {
         return false;
      }
      if (!Objects.equals(this.mousePhase, snapshot.mousePhase)) {
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      // Fields are folded in the order sessionId, revision, keyboardPhase, mousePhase, multiplying
      // by 31 between them.
      int result = Long.hashCode(this.sessionId) * 31;
      result = (Long.hashCode(this.revision) + result) * 31;
      // hashCode calls hashCode on both phases directly, so both phases must be non-null before
      // hashing.
      result = (this.keyboardPhase.hashCode() + result) * 31;
      return this.mousePhase.hashCode() + result;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("PhysicalDeviceNativeSnapshot(sessionId=");
      builder.append(this.sessionId);
      builder.append(", revision=");
      builder.append(this.revision);
      builder.append(", keyboardPhase=");
      builder.append(this.keyboardPhase);
      builder.append(", mousePhase=");
      builder.append(this.mousePhase);
      builder.append(')');
      return builder.toString();
   }
}
