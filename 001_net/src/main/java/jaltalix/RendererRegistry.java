/*
 * Keeps one process-wide factory that create applies to each loaded model; setFactory must come
 * before create, and after reset create throws again until a new factory is set.
 */
package jaltalix;

import java.util.function.Function;

/**
 * Holds the factory that makes the renderer for a loaded model.
 */
public final class RendererRegistry {
    private static volatile Function<PmxModel, ManagedRenderer> factory;

    private RendererRegistry() {}

    public static void setFactory(Function<PmxModel, ManagedRenderer> nextFactory) {
        factory = nextFactory;
    }

    public static ManagedRenderer create(PmxModel model) {
        // Read once into a local so that a reset on another thread cannot null the factory between
        // the check and the apply.
        Function<PmxModel, ManagedRenderer> current = factory;
        if (current == null) {
            throw new IllegalStateException("[JaltaLix] No renderer factory registered");
        }
        return current.apply(model);
    }

    public static void reset() {
        factory = null;
    }
}
