/*
 * Builds the default hotkey set handed to CsmClientHotkeyBindings, one binding per action, each
 * made from a name string and a GLFW key code. Debug actions go through createOptionalKey and come
 * back null when debug keys are off. The gui, battle mode, snapshot and radial menu bindings are
 * always created. Every slot is positional, so the argument order here must match the
 * CsmClientHotkeyBindings constructor.
 */
package net.norterio.jaltalix.client.runtime;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class CsmClientHotkeyDefaults {

    private CsmClientHotkeyDefaults() {
    }

    /**
     * With debugKeysEnabled false, ten of the sixteen constructor arguments are null: the nine
     * F-key bindings and the P binding.
     */
    public static CsmClientHotkeyBindings createBindings(boolean debugKeysEnabled) {
        return new CsmClientHotkeyBindings(
                createOptionalKey(debugKeysEnabled, "key.jaltalix.toggle_graph_f1", GLFW.GLFW_KEY_F1),
                createOptionalKey(debugKeysEnabled, "key.jaltalix.toggle_mode", GLFW.GLFW_KEY_F8),
                createOptionalKey(debugKeysEnabled, "key.jaltalix.shadow_debug", GLFW.GLFW_KEY_F9),
                createOptionalKey(debugKeysEnabled, "key.jaltalix.normal_debug", GLFW.GLFW_KEY_F10),
                createOptionalKey(debugKeysEnabled, "key.jaltalix.rain_debug", GLFW.GLFW_KEY_F11),
                createOptionalKey(debugKeysEnabled, "key.jaltalix.rain_capture", GLFW.GLFW_KEY_F7),
                createOptionalKey(debugKeysEnabled, "key.jaltalix.debug_window", GLFW.GLFW_KEY_F6),
                createOptionalKey(debugKeysEnabled, "key.jaltalix.camera_benchmark", GLFW.GLFW_KEY_F3),
                createOptionalKey(debugKeysEnabled, "key.jaltalix.reset_physics", GLFW.GLFW_KEY_F4),
                new class_304("key.jaltalix.gui", class_3675.class_307.field_1668, GLFW.GLFW_KEY_K,
                        class_304.class_11900.field_62556),
                createOptionalKey(debugKeysEnabled, "key.jaltalix.toggle_physics_mode", GLFW.GLFW_KEY_P),
                new class_304("key.jaltalix.toggle_battle_mode", class_3675.class_307.field_1668, GLFW.GLFW_KEY_B,
                        class_304.class_11900.field_62556),
                new class_304("key.jaltalix.snapshot_record", class_3675.class_307.field_1668, GLFW.GLFW_KEY_O,
                        class_304.class_11900.field_62556),
                new class_304("key.jaltalix.snapshot_marker", class_3675.class_307.field_1668, GLFW.GLFW_KEY_I,
                        class_304.class_11900.field_62556),
                new class_304("key.jaltalix.snapshot_export", class_3675.class_307.field_1668, GLFW.GLFW_KEY_U,
                        class_304.class_11900.field_62556),
                new class_304("key.jaltalix.radial_menu", class_3675.class_307.field_1668, GLFW.GLFW_KEY_R,
                        class_304.class_11900.field_62556));
    }

    /**
     * Returns null instead of a binding when enabled is false. Otherwise it builds the binding
     * with the same second and fourth arguments as the always-on keys.
     */
    private static class_304 createOptionalKey(boolean enabled, String name, int keyCode) {
        if (!enabled) {
            return null;
        }
        return new class_304(name, class_3675.class_307.field_1668, keyCode, class_304.class_11900.field_62556);
    }
}
