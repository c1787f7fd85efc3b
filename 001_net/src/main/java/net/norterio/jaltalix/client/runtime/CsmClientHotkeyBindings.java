/*
 * Groups the sixteen key bindings handled by the client runtime into one immutable record, and any
 * component may be null. forEach passes every non-null binding to a consumer in declaration order.
 * A caller can therefore act on each present key without its own null checks.
 */
package net.norterio.jaltalix.client.runtime;

import java.util.function.Consumer;

import net.minecraft.class_304;

public record CsmClientHotkeyBindings(
        class_304 toggleGraphKey,
        class_304 toggleModeKey,
        class_304 shadowDebugKey,
        class_304 normalDebugKey,
        class_304 rainDebugKey,
        class_304 rainCaptureKey,
        class_304 debugWindowKey,
        class_304 cameraBenchmarkKey,
        class_304 resetPhysicsKey,
        class_304 guiKey,
        class_304 togglePhysicsModeKey,
        class_304 toggleBattleModeKey,
        class_304 snapshotRecordKey,
        class_304 snapshotMarkerKey,
        class_304 snapshotExportKey,
        class_304 radialMenuKey
) {
    /**
     * The order follows the record components. If all sixteen are null, the consumer is never
     * called.
     */
    public void forEach(Consumer<class_304> consumer) {
        acceptIfPresent(consumer, toggleGraphKey);
        acceptIfPresent(consumer, toggleModeKey);
        acceptIfPresent(consumer, shadowDebugKey);
        acceptIfPresent(consumer, normalDebugKey);
        acceptIfPresent(consumer, rainDebugKey);
        acceptIfPresent(consumer, rainCaptureKey);
        acceptIfPresent(consumer, debugWindowKey);
        acceptIfPresent(consumer, cameraBenchmarkKey);
        acceptIfPresent(consumer, resetPhysicsKey);
        acceptIfPresent(consumer, guiKey);
        acceptIfPresent(consumer, togglePhysicsModeKey);
        acceptIfPresent(consumer, toggleBattleModeKey);
        acceptIfPresent(consumer, snapshotRecordKey);
        acceptIfPresent(consumer, snapshotMarkerKey);
        acceptIfPresent(consumer, snapshotExportKey);
        acceptIfPresent(consumer, radialMenuKey);
    }

    /**
     * Absent bindings are skipped silently, so a partly filled record is valid input.
     */
    private static void acceptIfPresent(Consumer<class_304> consumer, class_304 key) {
        if (key != null) {
            consumer.accept(key);
        }
    }
}
