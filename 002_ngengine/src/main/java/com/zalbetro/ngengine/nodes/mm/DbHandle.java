package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

/**
 * DbHandle — lightweight Java object holding the native MotionDatabase handle.
 *
 * Holds two independent resources:
 *   1. The MotionDatabase pointer (dbPtr).
 *   2. The MMContext pointer (mmCtxPtr).
 */
public class DbHandle {
    public final long dbPtr;
    public long mmCtxPtr;

    public DbHandle(long dbPtr) { this.dbPtr = dbPtr; }

    public boolean isValid() { return dbPtr != 0; }
    public boolean hasContext() { return mmCtxPtr != 0; }

    public void destroyContext() {
        if (mmCtxPtr != 0) {
            DataFlowBridge.dfMmCtxDestroy(mmCtxPtr);
            mmCtxPtr = 0;
        }
    }

    public void destroy() {
        destroyContext();
        if (dbPtr != 0) DataFlowBridge.dfMotionDbDestroy(dbPtr);
    }

    @Override
    public String toString() { return "DbHandle[db=" + dbPtr + ", ctx=" + mmCtxPtr + "]"; }
}
