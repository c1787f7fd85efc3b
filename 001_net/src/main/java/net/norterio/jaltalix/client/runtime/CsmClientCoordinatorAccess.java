/*
 * Holds three replaceable callbacks that other client code uses to reach config operations;
 * bootstrap installs the real implementations. Each callback starts as a no-op and reset restores
 * the no-ops, so a call before bootstrap or after reset silently does nothing.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ModelConfig;

import java.util.Objects;

public final class CsmClientCoordinatorAccess {

    private static final HotLoadModelHook NOOP_HOT_LOAD = pmxPath -> {};
    private static final SaveConfigHook NOOP_SAVE = (pmxPath, mmdb3Path, scale) -> {};
    private static final ApplyRuntimeConfigHook NOOP_APPLY = config -> {};

    private static volatile HotLoadModelHook hotLoadModelHook = NOOP_HOT_LOAD;
    private static volatile SaveConfigHook saveConfigHook = NOOP_SAVE;
    private static volatile ApplyRuntimeConfigHook applyRuntimeConfigHook = NOOP_APPLY;

    private CsmClientCoordinatorAccess() {
    }

    /**
     * Null is rejected here, so the dispatch methods below never need a null check; use reset to
     * return to the no-ops.
     */
    public static void setHotLoadModelHook(HotLoadModelHook hook) {
        hotLoadModelHook = Objects.requireNonNull(hook);
    }

    public static void setSaveConfigHook(SaveConfigHook hook) {
        saveConfigHook = Objects.requireNonNull(hook);
    }

    public static void setApplyRuntimeConfigHook(ApplyRuntimeConfigHook hook) {
        applyRuntimeConfigHook = Objects.requireNonNull(hook);
    }

    public static void hotLoadModel(String pmxPath) {
        hotLoadModelHook.hotLoadModel(pmxPath);
    }

    public static void saveConfig(String pmxPath, String mmdb3Path, float scale) {
        saveConfigHook.save(pmxPath, mmdb3Path, scale);
    }

    public static void applyRuntimeConfig(ModelConfig config) {
        applyRuntimeConfigHook.apply(config);
    }

    public static void reset() {
        hotLoadModelHook = NOOP_HOT_LOAD;
        saveConfigHook = NOOP_SAVE;
        applyRuntimeConfigHook = NOOP_APPLY;
    }

    @FunctionalInterface
    public interface HotLoadModelHook {
        void hotLoadModel(String pmxPath);
    }

    @FunctionalInterface
    public interface SaveConfigHook {
        void save(String pmxPath, String mmdb3Path, float scale);
    }

    @FunctionalInterface
    public interface ApplyRuntimeConfigHook {
        void apply(ModelConfig config);
    }
}
