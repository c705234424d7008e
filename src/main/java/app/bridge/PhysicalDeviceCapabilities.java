/*
 * Immutable pair of flags saying whether a device acts as a keyboard and as a mouse, with equality
 * on both flags.
 */
package app.bridge;

public final class PhysicalDeviceCapabilities {
   public final boolean isKeyboard;
   public final boolean isMouse;

   public PhysicalDeviceCapabilities(boolean isKeyboard, boolean isMouse) {
      this.isKeyboard = isKeyboard;
      this.isMouse = isMouse;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof PhysicalDeviceCapabilities)) {
         return false;
      }

      PhysicalDeviceCapabilities capabilities = (PhysicalDeviceCapabilities) other;
      if (this.isKeyboard != capabilities.isKeyboard) {
         return false;
      }
      return this.isMouse == capabilities.isMouse;
   }

   @Override
   public int hashCode() {
      // The four flag combinations hash to distinct values: 0, 1 (mouse only), 31 (keyboard only)
      // and 32 (both).
      int result = (this.isKeyboard ? 1 : 0) * 31;
      return result + (this.isMouse ? 1 : 0);
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("PhysicalDeviceCapabilities(isKeyboard=");
      builder.append(this.isKeyboard);
      builder.append(", isMouse=");
      builder.append(this.isMouse);
      builder.append(')');
      return builder.toString();
   }
}
