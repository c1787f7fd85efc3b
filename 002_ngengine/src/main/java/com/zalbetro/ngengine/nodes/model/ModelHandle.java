/*
 * Owns a loaded model together with the native bone, morph and vertex buffers built from it, plus
 * optional humanoid and ragdoll data, all held as raw long handles that are zero when absent.
 * loadModel first releases anything already held, then loads the file, caches counts, creates the
 * three buffers, runs humanoid detection and scans bone names. A failed load or buffer creation
 * tears everything down and returns false. setupRagdoll works only after humanoid detection has
 * succeeded, and destroy frees the derived native objects before freeing the model itself.
 */
package com.zalbetro.ngengine.nodes.model;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

/**
 * Lifecycle 式模型句柄。
 * 加载 PMX 文件，管理原生资源，提供 handle 供下游节点使用。
 * 不依赖 GlContext / GlState，持有 raw long 引用。
 */
public class ModelHandle {
    /**
     * Native engine handle passed to the loader; destroy never clears it, so the same object can
     * load another model.
     */
    private long enginePtr;
    /**
     * Zero means nothing is loaded, and isValid tests only this field.
     */
    private long pmxPtr;
    /**
     * Created from pmxPtr in loadModel and freed before it in destroy; detectHumanoid clones this
     * buffer for the T-pose copy.
     */
    private long bonesBufPtr;
    private long morphsBufPtr;
    private long vertsBufPtr;
    private String modelPath;

    /**
     * Multiplied by worldScale in getEffectiveScale, e.g. 0.08 × 1.0 gives 0.08; destroy does not
     * reset either scale.
     */
    private float unitScale = 0.08f;
    private float worldScale = 1.0f;

    /**
     * Filled by cacheModelInfo; boneCount also bounds the loop in scanBoneNames.
     */
    private int boneCount;
    private int vertexCount;
    private int indexCount;
    private int morphCount;
    private int materialCount;
    private int rigidBodyCount;
    private int textureCount;

    // 预计算人形骨骼数据
    private boolean humanoidDetected;
    /**
     * Per-slot bone indices from native detection; a negative entry marks an unmapped slot and is
     * left out of humanoidMappedCount.
     */
    private int[] humanoidMapping;
    /**
     * Both handles are created only in detectHumanoid and are freed either when T-pose analysis
     * fails or in destroy.
     */
    private long humanoidBufPtr;
    private long tposeBonesPtr;
    private int humanoidMappedCount;
    private boolean ragdollReady;
    /**
     * Holds 218 floats; the native fill writes the array, and slots 208 to 217 then take the
     * caller's tuning values.
     */
    private float[] ragdollConfigFloats;

    // Bone-name availability flags
    private boolean hasCameraBone;
    private boolean hasLeftItemBone;
    private boolean hasRightItemBone;
    private boolean hasBackBone;

    /**
     * Only stores the engine handle; nothing is loaded until loadModel is called.
     */
    public ModelHandle(long enginePtr) {
        this.enginePtr = enginePtr;
    }

    /**
     * 加载模型文件。
     * @return true 如果加载成功
     */
    public boolean loadModel(String path) {
        // Frees any previous model first, so reloading does not leave earlier native objects
        // allocated.
        destroy();
        pmxPtr = DataFlowBridge.dfPmxLoadFile(enginePtr, path);
        if (pmxPtr == 0) {
            System.err.println("[ModelHandle] Failed to load model: " + path);
            return false;
        }
        // Path and counts are set before buffer creation, so a later buffer failure relies on the
        // destroy call below to clear them.
        modelPath = path;
        cacheModelInfo();
        bonesBufPtr = DataFlowBridge.dfBoneBufferCreate(pmxPtr);
        morphsBufPtr = DataFlowBridge.dfMorphBufferCreate(pmxPtr);
        vertsBufPtr = DataFlowBridge.dfVertexBufferCreate(pmxPtr);

        // One missing buffer fails the whole load; destroy frees whichever buffers were created,
        // along with the model.
        if (bonesBufPtr == 0 || morphsBufPtr == 0 || vertsBufPtr == 0) {
            System.err.println("[ModelHandle] Failed to create buffers");
            destroy();
            return false;
        }
        // Detection clones bonesBufPtr, so it has to run after the buffers exist.
        detectHumanoid();
        scanBoneNames();
        // The printed fps and rpg values use the same expressions that hasFpsMode and hasRpgMode
        // return.
        System.out.println("[ModelHandle] Loaded: " + path
                + " (" + boneCount + " bones, " + vertexCount + " verts)"
                + " humanoid=" + humanoidDetected
                + " fps=" + hasCameraBone
                + " rpg=" + (hasLeftItemBone && hasRightItemBone && hasBackBone));
        return true;
    }

    private void cacheModelInfo() {
        if (pmxPtr == 0) return;
        // The info array is read only when it has at least seven entries; otherwise these counts
        // are left unchanged.
        int[] info = DataFlowBridge.dfPmxGetInfo(pmxPtr);
        if (info != null && info.length >= 7) {
            vertexCount = info[0];
            indexCount = info[1];
            boneCount = info[2];
            morphCount = info[3];
            materialCount = info[4];
            rigidBodyCount = info[5];
        }
        // The texture count comes from a separate native call and is set even when the info array
        // is too short.
        textureCount = DataFlowBridge.dfPmxGetTextureCount(pmxPtr);
    }

    // --- 人形骨骼检测 ---
    private void detectHumanoid() {
        if (pmxPtr == 0 || bonesBufPtr == 0) return;
        // A null mapping leaves humanoidDetected false and allocates nothing.
        humanoidMapping = DataFlowBridge.dfHumanoidDetect(pmxPtr);
        if (humanoidMapping == null) {
            return;
        }
        // Example: a mapping of {3, -1, 7} gives a mapped count of 2.
        humanoidMappedCount = 0;
        for (int idx : humanoidMapping) {
            if (idx >= 0) humanoidMappedCount++;
        }
        // With no mapped slot, no humanoid buffer is created.
        if (humanoidMappedCount == 0) {
            System.out.println("[ModelHandle] No humanoid skeleton detected");
            return;
        }
        humanoidBufPtr = DataFlowBridge.dfHumanoidBufferCreate(pmxPtr);
        if (humanoidBufPtr == 0) {
            System.err.println("[ModelHandle] Failed to create HumanoidBuffer");
            return;
        }
        DataFlowBridge.dfHumanoidBufferSetMapping(humanoidBufPtr, humanoidMapping);
        // The T-pose bones are cloned from the live buffer and then reset, and the analysis reads
        // this copy together with the mapping.
        tposeBonesPtr = DataFlowBridge.dfBoneBufferClone(bonesBufPtr);
        DataFlowBridge.dfBonesReset(tposeBonesPtr, pmxPtr);
        int r = DataFlowBridge.dfHumanoidAnalyzeTpose(pmxPtr, humanoidMapping, humanoidBufPtr, tposeBonesPtr);
        // A non-zero result frees both new native objects and zeroes their handles, so
        // humanoidDetected stays false and setupRagdoll returns false.
        if (r != 0) {
            System.err.println("[ModelHandle] T-pose analysis failed: " + r);
            DataFlowBridge.dfHumanoidBufferDestroy(humanoidBufPtr);
            humanoidBufPtr = 0;
            DataFlowBridge.dfBoneBufferDestroy(tposeBonesPtr);
            tposeBonesPtr = 0;
            return;
        }
        humanoidDetected = true;
        System.out.println("[ModelHandle] Humanoid OK (mapped " + humanoidMappedCount + " bones)");
    }

    // --- 布娃娃配置 ---

    public boolean setupRagdoll(float totalMass, float bodyScale,
            float kpScale, float kdScale, float torqueScale,
            float jointSpringScale, float jointSpringDamping, float linearSpring,
            float bodyFriction, float bodyLinearDamping) {
        // Requires a successful humanoid detection; otherwise it returns false and leaves any
        // existing config untouched.
        if (!humanoidDetected || humanoidBufPtr == 0 || tposeBonesPtr == 0) return false;
        // Each call allocates a new array, which replaces any earlier config.
        ragdollConfigFloats = new float[218];
        int r = DataFlowBridge.dfHumanoidFillRagdollConfig(humanoidBufPtr, tposeBonesPtr, humanoidMapping, ragdollConfigFloats);
        // On a non-zero fill result the array is dropped and false is returned.
        if (r != 0) {
            System.err.println("[ModelHandle] Ragdoll config fill failed: " + r);
            ragdollConfigFloats = null;
            return false;
        }
        // The ten caller values go into the last ten slots, 208 through 217, after the native fill
        // has run.
        ragdollConfigFloats[208] = totalMass;
        ragdollConfigFloats[209] = bodyScale;
        ragdollConfigFloats[210] = kpScale;
        ragdollConfigFloats[211] = kdScale;
        ragdollConfigFloats[212] = torqueScale;
        ragdollConfigFloats[213] = jointSpringScale;
        ragdollConfigFloats[214] = jointSpringDamping;
        ragdollConfigFloats[215] = linearSpring;
        ragdollConfigFloats[216] = bodyFriction;
        ragdollConfigFloats[217] = bodyLinearDamping;
        ragdollReady = true;
        System.out.println("[ModelHandle] Ragdoll config OK");
        return true;
    }

    // --- 骨骼名称扫描 ---

    private void scanBoneNames() {
        // Skipped when the model has no bones; later names never clear a flag once it is set.
        if (pmxPtr == 0 || boneCount == 0) return;
        for (int i = 0; i < boneCount; i++) {
            String name = DataFlowBridge.dfPmxGetBoneName(pmxPtr, i);
            if (name == null || name.isEmpty()) continue;
            // Latin names are compared in lowercase and Japanese names as written. Example:
            // "Left_Item" lowercases to "left_item", which contains both "left" and "item", so it
            // sets hasLeftItemBone.
            String lower = name.toLowerCase();

            // Camera and back bones need an exact name match, while item bones match on
            // substrings.
            if (!hasCameraBone && (lower.equals("camera") || name.equals("カメラ"))) hasCameraBone = true;
            if (!hasLeftItemBone && ((lower.contains("left") && lower.contains("item"))
                    || name.contains("左アイテム") || name.contains("左持ち物"))) hasLeftItemBone = true;
            if (!hasRightItemBone && ((lower.contains("right") && lower.contains("item"))
                    || name.contains("右アイテム") || name.contains("右持ち物"))) hasRightItemBone = true;
            if (!hasBackBone && (lower.equals("back") || name.equals("背中") || name.equals("バック"))) hasBackBone = true;
        }
    }

    // --- Getters ---
    public long getEnginePtr() { return enginePtr; }
    public long getPmxPtr() { return pmxPtr; }
    public long getBonesPtr() { return bonesBufPtr; }
    public long getMorphsPtr() { return morphsBufPtr; }
    public long getVertsPtr() { return vertsBufPtr; }
    public boolean isValid() { return pmxPtr != 0; }
    /**
     * Stricter than isValid because it also requires the bone buffer.
     */
    public boolean isModelValid() { return pmxPtr != 0 && bonesBufPtr != 0; }
    public String getModelPath() { return modelPath; }
    public String getModelNameLocal() {
        if (modelPath == null) return "Unknown";
        // Returns the text after the last forward or back slash, e.g. "models/a\b.pmx" gives
        // "b.pmx"; a path with no separator is returned whole.
        int sep = Math.max(modelPath.lastIndexOf('/'), modelPath.lastIndexOf('\\'));
        return (sep >= 0) ? modelPath.substring(sep + 1) : modelPath;
    }
    public int getBoneCount() { return boneCount; }
    public int getVertexCount() { return vertexCount; }
    public int getIndexCount() { return indexCount; }
    public int getMorphCount() { return morphCount; }
    public int getMaterialCount() { return materialCount; }
    public int getRigidBodyCount() { return rigidBodyCount; }
    public int getTextureCount() { return textureCount; }
    public float getUnitScale() { return unitScale; }
    public void setUnitScale(float s) { unitScale = s; }
    public float getWorldScale() { return worldScale; }
    public void setWorldScale(float s) { worldScale = s; }
    /**
     * Example: unit 0.08 and world 2.0 give 0.16.
     */
    public float getEffectiveScale() { return unitScale * worldScale; }

    // --- Humanoid / Ragdoll getters ---
    public boolean isHumanoidDetected() { return humanoidDetected; }
    public int[] getHumanoidMapping() { return humanoidMapping; }
    public long getHumanoidBufPtr() { return humanoidBufPtr; }
    public long getTposeBonesPtr() { return tposeBonesPtr; }
    public int getHumanoidMappedCount() { return humanoidMappedCount; }
    public boolean isRagdollReady() { return ragdollReady; }
    public float[] getRagdollConfigFloats() { return ragdollConfigFloats; }

    // --- Bone-name availability ---
    public boolean hasCameraBone() { return hasCameraBone; }
    /**
     * FPS mode depends on the camera bone alone.
     */
    public boolean hasFpsMode() { return hasCameraBone; }
    /**
     * RPG mode needs all three of the left item, right item and back bones.
     */
    public boolean hasRpgMode() { return hasLeftItemBone && hasRightItemBone && hasBackBone; }
    public boolean hasLeftItemBone() { return hasLeftItemBone; }
    public boolean hasRightItemBone() { return hasRightItemBone; }
    public boolean hasBackBone() { return hasBackBone; }

    /**
     * Each native handle is freed only when it is non-zero and is zeroed afterwards, so a repeated
     * call frees nothing twice. Humanoid objects go first and the model goes last.
     */
    public void destroy() {
        if (humanoidBufPtr != 0) { DataFlowBridge.dfHumanoidBufferDestroy(humanoidBufPtr); humanoidBufPtr = 0; }
        if (tposeBonesPtr != 0) { DataFlowBridge.dfBoneBufferDestroy(tposeBonesPtr); tposeBonesPtr = 0; }
        humanoidDetected = false;
        humanoidMapping = null;
        humanoidMappedCount = 0;
        ragdollReady = false;
        ragdollConfigFloats = null;
        hasCameraBone = false;
        hasLeftItemBone = false;
        hasRightItemBone = false;
        hasBackBone = false;
        if (vertsBufPtr != 0) { DataFlowBridge.dfVertexBufferDestroy(vertsBufPtr); vertsBufPtr = 0; }
        if (morphsBufPtr != 0) { DataFlowBridge.dfMorphBufferDestroy(morphsBufPtr); morphsBufPtr = 0; }
        if (bonesBufPtr != 0) { DataFlowBridge.dfBoneBufferDestroy(bonesBufPtr); bonesBufPtr = 0; }
        if (pmxPtr != 0) { DataFlowBridge.dfPmxDestroy(pmxPtr); pmxPtr = 0; }
        modelPath = null;
        boneCount = 0;
        vertexCount = 0;
        indexCount = 0;
        morphCount = 0;
        materialCount = 0;
        textureCount = 0;
    }

    @Override
    public String toString() {
        // Shows "empty" when no model is loaded.
        return "ModelHandle[" + (modelPath != null ? modelPath : "empty") + "]";
    }
}
