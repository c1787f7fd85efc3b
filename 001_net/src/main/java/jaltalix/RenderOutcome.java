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
        boolean drawn = switch (target) {
            case IRIS_PASSTHRU -> shaderActive ? passThrough.getAsBoolean() : vanilla.getAsBoolean();
            case IRIS_MRT -> shaderActive ? fullPipeline.getAsBoolean() : vanilla.getAsBoolean();
            case VANILLA -> vanilla.getAsBoolean();
        };
        float dispatchMs = (System.nanoTime() - start) / 1_000_000f;
        if (!drawn) {
            return new Result(0f, dispatchMs, 0f, false);
        }
        start = System.nanoTime();
        equipment.run();
        float equipmentMs = (System.nanoTime() - start) / 1_000_000f;
        start = System.nanoTime();
        physicsDebug.run();
        return new Result(equipmentMs, dispatchMs, (System.nanoTime() - start) / 1_000_000f, true);
    }

    /** The times in ms of the equipment (sumA), the model draw (sumB) and the physics debug (sumC); value = drawn. */
    static final class Result {
        final float sumA;
        final float sumB;
        final float sumC;
        final boolean value;

        Result(float sumA, float sumB, float sumC, boolean value) {
            this.sumA = sumA;
            this.sumB = sumB;
            this.sumC = sumC;
            this.value = value;
        }
    }
}
