/*
 * Returns the current ModelRenderer through a swappable Resolver that defaults to
 * CsmClientRuntime.worldRenderer. The resolver runs on every call to current, so the result is
 * never cached. setResolver rejects null, and reset restores the default.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ModelRenderer;

import java.util.Objects;

public final class CsmWorldRendererAccess {
    @FunctionalInterface
    public interface Resolver {
        ModelRenderer resolve();
    }

    private static final Resolver DEFAULT_RESOLVER = CsmClientRuntime::worldRenderer;

    private static volatile Resolver resolver = DEFAULT_RESOLVER;

    private CsmWorldRendererAccess() {
    }

    public static void setResolver(Resolver nextResolver) {
        resolver = Objects.requireNonNull(nextResolver);
    }

    public static ModelRenderer current() {
        return resolver.resolve();
    }

    public static void reset() {
        resolver = DEFAULT_RESOLVER;
    }
}
