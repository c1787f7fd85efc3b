package jaltalix;

import java.util.function.BooleanSupplier;

/**
 * Draws the model through the path that fits the active render mode (vanilla, or a shader pack's
 * pass-through or full pipeline), then its equipment and the physics debug lines, timing each.
 */
final class RenderOutcome {
    private RenderOutcome() {
    }

    static Result select(ShaderApi.RenderMode target, boolean shaderActive, BooleanSupplier passThrough,
                         BooleanSupplier fullPipeline, BooleanSupplier vanilla, Runnable equipment, Runnable physicsDebug) {
        long start = System.nanoTime();
        // Without an active shader, both shader modes fall back to vanilla. The switch has no
        // default, so a new mode will not compile until it is handled here.
        boolean drawn = switch (target) {
            case IRIS_PASSTHRU -> shaderActive ? passThrough.getAsBoolean() : vanilla.getAsBoolean();
            case IRIS_MRT -> shaderActive ? fullPipeline.getAsBoolean() : vanilla.getAsBoolean();
            case VANILLA -> vanilla.getAsBoolean();
        };
        // The dispatch time becomes drawMs in the result. For example, 2,500,000 ns / 1,000,000 =
        // 2.5 ms.
        float dispatchMs = (System.nanoTime() - start) / 1_000_000f;
        if (!drawn) {
            // When the model was not drawn, the equipment and physics debug passes are skipped and
            // report 0 ms.
            return new Result(0f, dispatchMs, 0f, false);
        }
        start = System.nanoTime();
        equipment.run();
        float equipmentMs = (System.nanoTime() - start) / 1_000_000f;
        start = System.nanoTime();
        physicsDebug.run();
        // The argument order is equipment, draw, physics debug.
        return new Result(equipmentMs, dispatchMs, (System.nanoTime() - start) / 1_000_000f, true);
    }

    /** The times in ms of the equipment, the model draw and the physics debug, and whether the model was drawn. */
    static final class Result {
        final float equipmentMs;
        final float drawMs;
        final float physicsDebugMs;
        final boolean drawn;

        Result(float equipmentMs, float drawMs, float physicsDebugMs, boolean drawn) {
            this.equipmentMs = equipmentMs;
            this.drawMs = drawMs;
            this.physicsDebugMs = physicsDebugMs;
            this.drawn = drawn;
        }
    }
}
