/*
 * Forwards frame-level render calls to hooks registered elsewhere: begin and end frame, a finalize
 * attempt, loading and shadow-pass checks, and a placeholder draw. Each hook defaults to a no-op
 * or to false, and setters reject null. reset restores the defaults, so callers can invoke these
 * at any time and get inert answers when nothing is registered.
 */
package net.norterio.jaltalix.client.runtime;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.class_4587;

import org.joml.Quaternionf;

public final class CsmClientRenderHooks {

    private static final Runnable NOOP_RUNNABLE = () -> {
    };
    private static final BooleanSupplier FALSE_SUPPLIER = () -> false;
    private static final PlaceholderRenderer NOOP_PLACEHOLDER_RENDERER =
            (poseStack, cameraRot, packedLight) -> false;

    /**
     * Volatile, so a hook swapped on one thread becomes visible to other threads without locking.
     */
    private static volatile Runnable beginFrameHook = NOOP_RUNNABLE;
    private static volatile Runnable endFrameHook = NOOP_RUNNABLE;
    private static volatile BooleanSupplier tryFinalizeHook = FALSE_SUPPLIER;
    private static volatile BooleanSupplier loadingCheck = FALSE_SUPPLIER;
    private static volatile BooleanSupplier shadowPassCheck = FALSE_SUPPLIER;
    private static volatile PlaceholderRenderer placeholderRenderer = NOOP_PLACEHOLDER_RENDERER;

    private CsmClientRenderHooks() {
    }

    /**
     * Returns whether a placeholder was drawn; the default returns false without drawing.
     */
    @FunctionalInterface
    public interface PlaceholderRenderer {
        boolean render(class_4587 poseStack, Quaternionf cameraRot, int packedLight);
    }

    public static void setBeginFrameHook(Runnable hook) {
        beginFrameHook = Objects.requireNonNull(hook);
    }

    public static void setEndFrameHook(Runnable hook) {
        endFrameHook = Objects.requireNonNull(hook);
    }

    public static void setTryFinalizeHook(BooleanSupplier hook) {
        tryFinalizeHook = Objects.requireNonNull(hook);
    }

    public static void setLoadingCheck(BooleanSupplier hook) {
        loadingCheck = Objects.requireNonNull(hook);
    }

    public static void setShadowPassCheck(BooleanSupplier hook) {
        shadowPassCheck = Objects.requireNonNull(hook);
    }

    public static void setPlaceholderRenderer(PlaceholderRenderer renderer) {
        placeholderRenderer = Objects.requireNonNull(renderer);
    }

    public static void beginFrame() {
        beginFrameHook.run();
    }

    public static void endFrame() {
        endFrameHook.run();
    }

    /**
     * Returns false until a finalize hook is installed, and again after reset.
     */
    public static boolean tryFinalize() {
        return tryFinalizeHook.getAsBoolean();
    }

    public static boolean isLoading() {
        return loadingCheck.getAsBoolean();
    }

    public static boolean isShadowPass() {
        return shadowPassCheck.getAsBoolean();
    }

    /**
     * Passes the pose stack, camera rotation and packed light unchanged to the registered
     * renderer.
     */
    public static boolean renderPlaceholderBox(class_4587 poseStack, Quaternionf cameraRot, int packedLight) {
        return placeholderRenderer.render(poseStack, cameraRot, packedLight);
    }

    /**
     * Restores all six defaults, dropping any hooks installed earlier.
     */
    public static void reset() {
        beginFrameHook = NOOP_RUNNABLE;
        endFrameHook = NOOP_RUNNABLE;
        tryFinalizeHook = FALSE_SUPPLIER;
        loadingCheck = FALSE_SUPPLIER;
        shadowPassCheck = FALSE_SUPPLIER;
        placeholderRenderer = NOOP_PLACEHOLDER_RENDERER;
    }
}
