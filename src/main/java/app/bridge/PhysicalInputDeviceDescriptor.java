/*
 * Immutable description of one input device: its id, whether it is virtual, enabled or external,
 * which of keyboard, mouse and relative-mouse input it supports, and its keyboard type code.
 * Equality and hashing cover all eight fields, so two descriptors with the same id differ as soon
 * as any flag differs. toString labels the id as "id".
 */
package app.bridge;

public final class PhysicalInputDeviceDescriptor {
   public final int deviceId;
   public final boolean isEnabled;
   public final boolean isExternal;
   public final boolean isVirtual;
   public final int keyboardType;
   public final boolean supportsKeyboard;
   public final boolean supportsMouse;
   public final boolean supportsRelativeMouse;

   /**
    * The parameter order differs from the field declaration order. Seven of the eight arguments
    * are positional booleans, so swapped arguments compile without complaint and must be checked
    * against this order.
    */
   public PhysicalInputDeviceDescriptor(int deviceId, boolean isVirtual, boolean isEnabled, boolean isExternal, boolean supportsKeyboard, boolean supportsMouse, boolean supportsRelativeMouse, int keyboardType) {
      this.deviceId = deviceId;
      this.isVirtual = isVirtual;
      this.isEnabled = isEnabled;
      this.isExternal = isExternal;
      this.supportsKeyboard = supportsKeyboard;
      this.supportsMouse = supportsMouse;
      this.supportsRelativeMouse = supportsRelativeMouse;
      this.keyboardType = keyboardType;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof PhysicalInputDeviceDescriptor)) {
         return false;
      }

      PhysicalInputDeviceDescriptor descriptor = (PhysicalInputDeviceDescriptor) other;
      if (this.deviceId != descriptor.deviceId) {
         return false;
      }
      if (this.isVirtual != descriptor.isVirtual) {
         return false;
      }
      if (this.isEnabled != descriptor.isEnabled) {
         return false;
      }
      if (this.isExternal != descriptor.isExternal) {
         return false;
      }
      if (this.supportsKeyboard != descriptor.supportsKeyboard) {
         return false;
      }
      if (this.supportsMouse != descriptor.supportsMouse) {
         return false;
      }
      if (this.supportsRelativeMouse != descriptor.supportsRelativeMouse) {
         return false;
      }
      // keyboardType is compared as a raw int code.
      return this.keyboardType == descriptor.keyboardType;
   }

   @Override
   public int hashCode() {
      // Each field is added and then multiplied by 31, in constructor order, and int overflow
      // simply wraps. Example: id 0 with only supportsMouse true and keyboardType 0 goes 0, 0, 0,
      // 0, 0, 31, 961, giving 961.
      int result = Integer.hashCode(this.deviceId) * 31;
      result = (result + (this.isVirtual ? 1 : 0)) * 31;
      result = (result + (this.isEnabled ? 1 : 0)) * 31;
      result = (result + (this.isExternal ? 1 : 0)) * 31;
      result = (result + (this.supportsKeyboard ? 1 : 0)) * 31;
      result = (result + (this.supportsMouse ? 1 : 0)) * 31;
      result = (result + (this.supportsRelativeMouse ? 1 : 0)) * 31;
      return Integer.hashCode(this.keyboardType) + result;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("PhysicalInputDeviceDescriptor(id=");
      builder.append(this.deviceId);
      builder.append(", isVirtual=");
      builder.append(this.isVirtual);
      builder.append(", isEnabled=");
      builder.append(this.isEnabled);
      builder.append(", isExternal=");
      builder.append(this.isExternal);
      builder.append(", supportsKeyboard=");
      builder.append(this.supportsKeyboard);
      builder.append(", supportsMouse=");
      builder.append(this.supportsMouse);
      builder.append(", supportsRelativeMouse=");
      builder.append(this.supportsRelativeMouse);
      builder.append(", keyboardType=");
      builder.append(this.keyboardType);
      builder.append(')');
      return builder.toString();
   }
}
