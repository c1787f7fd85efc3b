/*
 * Holds a swappable, process-wide resolver that supplies the current VmdPlaybackController on
 * demand; until setResolver is called, or after reset, controller() returns null.
 */
package net.norterio.jaltalix.client.runtime;

import java.util.Objects;

import net.norterio.jaltalix.client.playback.VmdPlaybackController;

public final class CsmGameplayPlaybackAccess {
    private static final Resolver DEFAULT_RESOLVER = () -> null;
    /**
     * Volatile so a resolver installed on one thread is seen by controller() calls on other
     * threads.
     */
    private static volatile Resolver resolver = DEFAULT_RESOLVER;

    private CsmGameplayPlaybackAccess() {
    }

    public static void setResolver(Resolver nextResolver) {
        resolver = Objects.requireNonNull(nextResolver);
    }

    public static VmdPlaybackController controller() {
        return resolver.resolve();
    }

    public static void reset() {
        resolver = DEFAULT_RESOLVER;
    }

    @FunctionalInterface
    public interface Resolver {
        VmdPlaybackController resolve();
    }
}
