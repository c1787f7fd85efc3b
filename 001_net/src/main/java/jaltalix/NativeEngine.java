/*
 * Creates one native DataFlow engine for the process: init loads the bridge from the game
 * directory, creates the engine and stores its handle and a ready flag in static fields. Once the
 * flag is set, further init calls return early. Shutdown destroys the handle and clears both
 * fields.
 */
package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import java.nio.file.Path;

/**
 * Loads the native bridge and owns the DataFlow engine handle.
 */
public final class NativeEngine {

    public static boolean initialized = false;
    public static long engineHandle = 0;

    private NativeEngine() {}

    public static void init(Path gameDir) {
        if (initialized) return;
        System.out.println("[JaltaLix] Initializing native engine...");
        NativeBridgeLoader.loadBridge(gameDir);
        DataFlowBridge.load();
        engineHandle = DataFlowBridge.dfEngineCreate();
        // A zero handle means creation failed. Throwing here leaves initialized false, so a later
        // init call tries loading and creation again.
        if (engineHandle == 0) {
            throw new RuntimeException("[JaltaLix] Failed to create DataFlow engine");
        }
        int simdLevel = DataFlowBridge.dfEngineGetSimdLevel(engineHandle);
        System.out.println("[JaltaLix] Engine created, SIMD level: " + simdLevel);
        initialized = true;
    }

    private static void shutdown() {
        if (!initialized) return;
        if (engineHandle != 0) {
            DataFlowBridge.dfEngineDestroy(engineHandle);
            // The handle is reset to zero after destruction so the fields never hold a destroyed
            // engine.
            engineHandle = 0;
        }
        initialized = false;
        System.out.println("[JaltaLix] Native engine shut down.");
    }

    private static long getEngineHandle() {
        return engineHandle;
    }

    private static boolean isInitialized() {
        return initialized;
    }
}
