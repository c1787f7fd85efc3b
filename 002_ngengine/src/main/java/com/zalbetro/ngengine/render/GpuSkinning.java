/*
 * Wraps a native GPU skinning context together with the model whose static data it last received.
 * init creates the context, and uploadStaticData sends a model's static data and records its
 * pointer and counts. dispatch then pushes that model's per-frame vertex and bone pointers and
 * runs skinning, and destroy releases the context. A failed upload clears the recorded model, so
 * dispatch refuses until the next successful upload.
 */
package com.zalbetro.ngengine.render;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.nodes.model.ModelHandle;

final class GpuSkinning {

    private long ctxPtr = 0L;
    private long pmxPtr = 0L;
    private int vertexCount = 0;
    private int boneCount = 0;
    private float lastGpuUs = 0f;

    boolean init() {
        // Releases any existing context first, so calling init again does not leave the earlier
        // one behind.
        destroy();
        ctxPtr = DataFlowBridge.dfGpuSkinCtxCreate();
        return isAvailable();
    }

    boolean isAvailable() {
        return ctxPtr != 0L && DataFlowBridge.dfGpuSkinCtxIsAvailable(ctxPtr);
    }

    int getOutputVbo() {
        return ctxPtr != 0L ? DataFlowBridge.dfGpuSkinCtxGetOutputGlBuffer(ctxPtr) : 0;
    }

    int getVertexCount() {
        return vertexCount;
    }

    float getLastGpuUs() {
        return lastGpuUs;
    }

    long getPmxPtr() {
        return pmxPtr;
    }

    boolean uploadStaticData(ModelHandle handle) {
        if (!isAvailable() || handle == null || !handle.isValid()) {
            clearModelState();
            return false;
        }
        int vCount = handle.getVertexCount();
        int bCount = handle.getBoneCount();
        long pmx = handle.getPmxPtr();
        if (vCount <= 0 || bCount <= 0 || pmx == 0L) {
            clearModelState();
            return false;
        }
        // A nonzero native result counts as failure and clears the recorded model.
        if (DataFlowBridge.dfGpuSkinCtxUploadStatic(ctxPtr, pmx) != 0) {
            clearModelState();
            return false;
        }
        pmxPtr = pmx;
        vertexCount = vCount;
        boneCount = bCount;
        lastGpuUs = 0f;
        // Success also needs the context to report a nonzero GL output buffer.
        return DataFlowBridge.dfGpuSkinCtxGetOutputGlBuffer(ctxPtr) != 0;
    }

    boolean dispatch(ModelHandle handle) {
        if (!isAvailable() || handle == null || !handle.isValid()) {
            return false;
        }
        // Dispatch works only on the model whose pmx pointer was last uploaded; any other handle
        // returns false before any native call.
        if (handle.getPmxPtr() != pmxPtr || vertexCount <= 0 || boneCount <= 0) {
            return false;
        }
        if (DataFlowBridge.dfGpuSkinCtxUploadDynamic(ctxPtr, handle.getVertsPtr(), handle.getBonesPtr()) != 0) {
            return false;
        }
        if (DataFlowBridge.dfGpuSkinCtxDispatch(ctxPtr) != 0) {
            return false;
        }
        // Stores the context's last GPU time, which getLastGpuUs returns.
        lastGpuUs = DataFlowBridge.dfGpuSkinCtxGetLastGpuTimeUs(ctxPtr);
        return DataFlowBridge.dfGpuSkinCtxGetOutputGlBuffer(ctxPtr) != 0;
    }

    void destroy() {
        if (ctxPtr != 0L) {
            DataFlowBridge.dfGpuSkinCtxDestroy(ctxPtr);
            // Zeroing the pointer makes a second destroy skip the native release.
            ctxPtr = 0L;
        }
        clearModelState();
    }

    private void clearModelState() {
        pmxPtr = 0L;
        vertexCount = 0;
        boneCount = 0;
        lastGpuUs = 0f;
    }
}
