/*
 * Decides whether a fixed 45-degree first-person yaw and pitch debug lock applies, gated by a JVM
 * system property and the client's state.
 */
package net.norterio.jaltalix.client.camera;

import net.minecraft.class_310;
import net.minecraft.class_746;

public final class FirstPersonDebugController {
    public static final String LOCK_45_PROPERTY = "jaltalix.debug.lockFirstPerson45";
    public static final float LOCKED_YAW_DEGREES = 45.0f;
    public static final float LOCKED_PITCH_DEGREES = 45.0f;

    private FirstPersonDebugController() {
    }

    public static boolean isLockedInputEnabled(class_310 client) {
        // The property defaults to "true", so the lock is on unless set; any value other than
        // case-insensitive "true" turns it off, and null checks run before the feature check.
        return Boolean.parseBoolean(System.getProperty(LOCK_45_PROPERTY, "true"))
                && client != null
                && client.field_1724 != null
                && LegacyFirstPersonView.isFeatureActive(client);
    }

    public static void applyLockedRotations(class_746 player) {
    }
}
