/*
 * Supplies the framebuffer id used as the main scene target through a swappable Resolver. The
 * default resolver ignores the depth flag and returns the framebuffer bound at call time, so it
 * needs a current GL context on the calling thread. setResolver installs a replacement, and reset
 * restores the default.
 */
package net.norterio.jaltalix.client.runtime;

import java.util.Objects;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class CsmSceneFboProvider {
    @FunctionalInterface
    public interface Resolver {
        int resolve(boolean withDepth);
    }

    private static final Resolver DEFAULT_RESOLVER =
            withDepth -> GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);

    private static volatile Resolver resolver = DEFAULT_RESOLVER;

    private CsmSceneFboProvider() {
    }

    public static void setResolver(Resolver nextResolver) {
        // Null is rejected with NullPointerException, so resolver is never null.
        resolver = Objects.requireNonNull(nextResolver);
    }

    public static int mainSceneFbo() {
        return resolver.resolve(false);
    }

    public static int mainSceneFboWithDepth() {
        return resolver.resolve(true);
    }

    public static void reset() {
        resolver = DEFAULT_RESOLVER;
    }
}
