/*
 * Supplies a lightmap texture id through a replaceable global resolver. lightmapTextureId() asks
 * whichever resolver is installed and yields 0 until setResolver is called or after reset.
 */
package net.norterio.jaltalix.client.runtime;

import java.util.Objects;

public final class CsmLightmapTextureProvider {
    private static final Resolver DEFAULT_RESOLVER = () -> 0;
    private static volatile Resolver resolver = DEFAULT_RESOLVER;

    private CsmLightmapTextureProvider() {
    }

    public static void setResolver(Resolver nextResolver) {
        resolver = Objects.requireNonNull(nextResolver);
    }

    public static int lightmapTextureId() {
        return resolver.resolve();
    }

    public static void reset() {
        resolver = DEFAULT_RESOLVER;
    }

    @FunctionalInterface
    public interface Resolver {
        int resolve();
    }
}
