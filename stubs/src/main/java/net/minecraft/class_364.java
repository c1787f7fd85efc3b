/*
 * Each default returns false: unhandled input, no hover, no focus.
 */
package net.minecraft;

/** Stand-in for Minecraft's class_364 (Element): only what the mod uses. */
public interface class_364 {
    default boolean method_25370() { return false; }
    default boolean method_25405(double mouseX, double mouseY) { return false; }
    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }
    default boolean method_25402(class_11909 click, boolean doubled) { return false; }
    default boolean method_25403(class_11909 click, double dx, double dy) { return false; }
    default boolean method_25404(class_11908 input) { return false; }
    default boolean method_25406(class_11909 click) { return false; }
}
