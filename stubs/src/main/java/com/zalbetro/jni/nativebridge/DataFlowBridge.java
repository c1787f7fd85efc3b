package com.zalbetro.jni.nativebridge;

import java.nio.ByteBuffer;

/** Stand-in for the native DataFlow engine's JNI bridge (skeleton). */
public final class DataFlowBridge {
    private DataFlowBridge() {}

    public static void load() {}

    public static long dfEngineCreate() { return 0; }
    public static void dfEngineDestroy(long engine) {  }
    public static int dfEngineGetSimdLevel(long engine) { return 0; }
    public static long dfBoneBufferCreate(long pmx) { return 0; }
    public static long dfBoneBufferClone(long src) { return 0; }
    public static void dfBoneBufferDestroy(long bones) {  }
    public static int dfBoneBufferCount(long bones) { return 0; }
    public static void dfBoneBufferCopyLocals(long dst, long src) {  }
    public static void dfBoneBufferCopyMatrices(long dst, long src) {  }
    public static void dfBoneBufferCopyLocalRotations(long bones, float[] out, int count) {  }
    public static void dfBoneBufferCopyLocalPositions(long bones, float[] out, int count) {  }
    public static void dfBoneBufferCopyLocalScales(long bones, float[] out, int count) {  }
    public static void dfBoneBufferCopyRestPositions(long bones, float[] out, int count) {  }
    public static void dfBoneBufferCopyWorldPositions(long bones, float[] out, int count) {  }
    public static void dfBoneBufferSetLocalRotation(long bones, int boneIndex, float x, float y, float z, float w) {  }
    public static void dfBoneBufferSetLocalPosition(long bones, int boneIndex, float x, float y, float z) {  }
    public static void dfBoneBufferSetLocalScale(long bones, int boneIndex, float sx, float sy, float sz) {  }
    public static void dfCopySkinMatricesToBuffer(long bones, ByteBuffer out, int boneCount) {  }
    public static long dfHumanoidBufferCreate(long pmx) { return 0; }
    public static long dfHumanoidBufferClone(long src) { return 0; }
    public static void dfHumanoidBufferDestroy(long buf) {  }
    public static void dfHumanoidBufferClearActive(long buf) {  }
    public static void dfHumanoidBufferGetRotations(long buf, float[] rot, float[] tposeRot, int[] active, int roleCount) {  }
    public static void dfHumanoidBufferGetPositions(long buf, float[] pos, int[] valid, int roleCount) {  }
    public static void dfHumanoidBufferSetTransform(long buf, int role, float qx, float qy, float qz, float qw, float px, float py, float pz, int active) {  }
    public static long dfMorphBufferCreate(long pmx) { return 0; }
    public static long dfMorphBufferClone(long src) { return 0; }
    public static void dfMorphBufferDestroy(long morphs) {  }
    public static float dfMorphBufferGetWeight(long morphs, int morphIndex) { return 0f; }
    public static void dfMorphBufferSetWeight(long morphs, int morphIndex, float weight) {  }
    public static void dfMorphBufferCopyWeights(long dst, long src) {  }
    public static boolean dfMorphBufferHasNonZeroWeights(long morphs) { return false; }
    public static boolean dfMorphBufferWeightsEqual(long a, long b) { return false; }
    public static long dfVertexBufferCreate(long pmx) { return 0; }
    public static void dfVertexBufferDestroy(long verts) {  }
    public static void dfCopyInterleavedVertsToBuffer(long pmx, long verts, ByteBuffer out, int vertexCount) {  }
    public static void dfCopyMorphedSoAToBuffer(long verts, ByteBuffer out, int vertexCount) {  }
    public static long dfPmxLoadFile(long engine, String path) { return 0; }
    public static void dfPmxDestroy(long pmx) {  }
    public static int[] dfPmxGetInfo(long pmx) { return null; }
    public static String dfPmxGetBoneName(long pmx, int boneIndex) { return null; }
    public static void dfPmxBoneParentIndices(long pmx, int[] out, int count) {  }
    public static String dfPmxGetMorphName(long pmx, int morphIndex) { return null; }
    public static int dfPmxGetMorphPanel(long pmx, int morphIndex) { return 0; }
    public static int dfPmxGetMorphType(long pmx, int morphIndex) { return 0; }
    public static int dfPmxGetTextureCount(long pmx) { return 0; }
    public static String dfPmxGetTexturePath(long pmx, int textureIndex) { return null; }
    public static int[] dfPmxGetMaterialDrawInfo(long pmx, int materialIndex) { return null; }
    public static float[] dfPmxGetMaterialColors(long pmx, int materialIndex) { return null; }
    public static void dfCopyIndicesToBuffer(long pmx, ByteBuffer out, int indexCount) {  }
    public static void dfCopyBoneIndicesToBuffer(long pmx, ByteBuffer out, int vertexCount) {  }
    public static void dfCopyBoneWeightsToBuffer(long pmx, ByteBuffer out, int vertexCount) {  }
    public static void dfCopyPmxRestInterleavedToBuffer(long pmx, ByteBuffer out, int vertexCount) {  }
    public static long dfVmdLoadFile(long engine, String path) { return 0; }
    public static void dfVmdDestroy(long vmd) {  }
    public static int dfVmdGetTotalFrames(long vmd) { return 0; }
    public static boolean dfVmdEvaluateCamera(long vmd, float frame, float[] out) { return false; }
    public static long dfMotionCtxCreate(long pmx, long vmd) { return 0; }
    public static void dfMotionCtxDestroy(long motionCtx) {  }
    public static int dfMotionCtxGetTotalFrames(long motionCtx) { return 0; }
    public static float dfMotionCtxGetFrame(long motionCtx) { return 0f; }
    public static void dfMotionCtxSetFrame(long motionCtx, float frame) {  }
    public static void dfMotionCtxSetLoop(long motionCtx, int loop) {  }
    public static void dfMotionEvaluate(long motionCtx, float advanceFrames, long bones, long morphs) {  }
    public static void dfBonesReset(long bones, long pmx) {  }
    public static void dfBonesComputeWorld(long bones, long pmx) {  }
    public static void dfBonesApplyGrants(long bones, long pmx) {  }
    public static void dfBonesSolveIk(long bones, long pmx) {  }
    public static void dfBonesSolveIkWithMotion(long motionCtx, long bones, long pmx) {  }
    public static void dfBonesFullUpdate(long bones, long pmx) {  }
    public static void dfBonesFullUpdateWithMotion(long motionCtx, long bones, long pmx) {  }
    public static void dfBonesComputeSkin(long bones, long pmx) {  }
    public static void dfSkinVertices(long pmx, long bones, long verts) {  }
    public static void dfMorphsApply(long pmx, long morphs, long verts) {  }
    public static void dfApplyBoneMorphs(long pmx, long morphs, long bones) {  }
    public static void dfBoneBufferComputeAttachmentPoses(long bones, int[] boneIndices, float[] offsetPos, float[] offsetRot, float[] outPose, int count) {  }
    public static int[] dfHumanoidDetect(long pmx) { return null; }
    public static void dfHumanoidBufferSetMapping(long buf, int[] roleToBone) {  }
    public static int dfHumanoidAnalyzeTpose(long pmx, int[] roleToBone, long buf, long tposeBones) { return 0; }
    public static void dfHumanoidUpdateRoles(long buf, long bones) {  }
    public static void dfBonesExtractHumanoid(long bones, long pmx, long buf) {  }
    public static void dfBonesApplyHumanoid(long bones, long pmx, long buf) {  }
    public static int dfHumanoidFillRagdollConfig(long buf, long tposeBones, int[] roleToBone, float[] config) { return 0; }
    public static long dfPhysicsCtxCreate(long pmx, int mode) { return 0; }
    public static void dfPhysicsCtxDestroy(long ctx) {  }
    public static void dfPhysicsCtxSetConfig(long ctx, float[] cfg) {  }
    public static void dfPhysicsReset(long ctx) {  }
    public static void dfPhysicsStep(long ctx, float dt) {  }
    public static void dfPhysicsSyncTo(long ctx, long bones) {  }
    public static void dfPhysicsSyncFrom(long ctx, long bones) {  }
    public static void dfPhysicsSetWorldOffset(long ctx, float x, float y, float z) {  }
    public static void dfPhysicsSetWorldAnalyticalVel(long ctx, float vx, float vy, float vz) {  }
    public static void dfPhysicsSetWorldAccel(long ctx, float ax, float ay, float az) {  }
    public static void dfPhysicsSetFixThreshold(long ctx, float threshold) {  }
    public static void dfPhysicsSetDebugFlags(long ctx, int flags) {  }
    public static void dfPhysicsSetDebugTransportShiftScale(long ctx, float scale) {  }
    public static void dfPhysicsSetDebugFrame(long ctx, int debugFrameId) {  }
    public static long dfRagdollCtxCreate(long pmx, float[] config218, int mode) { return 0; }
    public static void dfRagdollCtxDestroy(long ctx) {  }
    public static void dfRagdollSetWorldConfig(long ctx, float[] cfg) {  }
    public static float[] dfRagdollGetWorldConfig(long ctx) { return null; }
    public static void dfRagdollSetPdConfig(long ctx, float[] pd) {  }
    public static void dfRagdollSetRootOverride(long ctx, float[] root) {  }
    public static void dfRagdollClearRootOverride(long ctx) {  }
    public static void dfRagdollSyncTargets(long ctx, long humanoidBuf) {  }
    public static void dfRagdollStep(long ctx, float dt) {  }
    public static void dfRagdollSyncToHumanoid(long ctx, long humanoidBuf) {  }
    public static void dfRagdollNotifyTeleport(long ctx) {  }
    public static void dfRagdollClearSceneBoxes(long ctx) {  }
    public static void dfRagdollAddSceneBox(long ctx, float[] box) {  }
    public static void dfRagdollSetTerrainAdaptConfig(long ctx, float[] cfg) {  }
    public static void dfRagdollGetTerrainAdaptDiagnostics(long ctx, float[] out) {  }
    public static void dfRagdollSetDebugFrame(long ctx, int debugFrameId) {  }
    public static long dfMotionDbLoad(long engine, String path) { return 0; }
    public static void dfMotionDbDestroy(long db) {  }
    public static long dfMmCtxCreate(long db, long pmx) { return 0; }
    public static void dfMmCtxDestroy(long mmCtx) {  }
    public static int[] dfMmSearch(long mmCtx, float[] query, int featureDim) { return null; }
    public static float[] dfMmGetRoot(long mmCtx, int clip, int frame) { return null; }
    public static void dfMmGetPose(long mmCtx, int clip, int frame, long bones) {  }
    public static void dfMmInertTransition(long mmCtx, long bones, float halflife) {  }
    public static long dfMmdb3LoadFile(long engine, String path) { return 0; }
    public static void dfMmdb3Destroy(long db) {  }
    public static int[] dfMmdb3GetInfo(long db) { return null; }
    public static float dfMmdb3GetLegHeight(long db) { return 0f; }
    public static float dfMmdb3GetFps(long db) { return 0f; }
    public static long dfMm3CtxCreate(long db) { return 0; }
    public static void dfMm3CtxDestroy(long ctx) {  }
    public static void dfMm3SetFrame(long ctx, int globalFrame) {  }
    public static int dfMm3GetFrameIndex(long ctx) { return 0; }
    public static void dfMm3SetInertHalflife(long ctx, float halflife) {  }
    public static void dfMm3SetTransitionCost(long ctx, float cost) {  }
    public static void dfMm3GetFeatureOffsetScale(long ctx, float[] offset, float[] scale) {  }
    public static void dfMm3QueryCopyFeature(long ctx, float[] out, int start, int count) {  }
    public static void dfMm3ReadFrameFeatures(long ctx, int globalFrame, float[] outNorm, int count) {  }
    public static void dfMm3ReadFrameBones(long ctx, int globalFrame, float[] pos, float[] rot, int nbones) {  }
    public static int dfMm3Search(long ctx, float[] queryNorm) { return 0; }
    public static int dfMm3SearchMasked(long ctx, float[] queryNorm, int rangeMask) { return 0; }
    public static int dfMm3SearchWeighted(long ctx, float[] queryNorm, float[] weights) { return 0; }
    public static int dfMm3SearchWeightedMasked(long ctx, float[] queryNorm, float[] weights, int rangeMask) { return 0; }
    public static void dfMm3Transition(long ctx, int globalFrame) {  }
    public static void dfMm3Tick(long ctx, float dt) {  }
    public static void dfMm3GetAllRotations(long ctx, float[] out, int nbones) {  }
    public static void dfMm3GetAllPositions(long ctx, float[] out, int nbones) {  }
    public static float[] dfMm3GetSimulation(long ctx) { return null; }
    public static long dfGpuSkinCtxCreate() { return 0; }
    public static boolean dfGpuSkinCtxIsAvailable(long ctx) { return false; }
    public static int dfGpuSkinCtxUploadStatic(long ctx, long pmx) { return 0; }
    public static int dfGpuSkinCtxUploadDynamic(long ctx, long verts, long bones) { return 0; }
    public static int dfGpuSkinCtxDispatch(long ctx) { return 0; }
    public static int dfGpuSkinCtxGetOutputGlBuffer(long ctx) { return 0; }
    public static float dfGpuSkinCtxGetLastGpuTimeUs(long ctx) { return 0f; }
    public static void dfGpuSkinCtxDestroy(long ctx) {  }
    public static void dfPhysicsSnapshotConfigure(int recording, int tier, long budgetBytes, int captureBodyStates, int captureSubsteps, int p5, int p6, int solverIterations, int p8, float speedLimit, int p10, float speedScale) {  }
    public static float[] dfPhysicsSnapshotGetStatus() { return null; }
    public static void dfPhysicsSnapshotFreeze(int freeze) {  }
    public static void dfPhysicsSnapshotClear() {  }
    public static void dfPhysicsSnapshotAddMarker(int debugFrame, int kind, String label) {  }
    public static int dfPhysicsSnapshotExport(String dirPath) { return 0; }
    public static void dfPhysicsSnapshotRecordNodePhase(int debugFrame, int worldKind, int phase, long ctx, float dt, int tickMode, int physicsMode, float[] worldOffset, float[] analyticalVel, float[] worldAccel, float[] extras) {  }
    public static void dfPhysicsSnapshotCapturePmxSkel(int debugFrame, int worldKind, int phase, long ctx, long pmx, long bones) {  }
    public static void dfPhysicsSnapshotCaptureHumanoid(int debugFrame, int worldKind, int phase, long ctx, long pmx, long humanoidBuf) {  }
    public static void dfPmxComputeBodyDebug(long pmx, long bones, float[] bodyFloats, int[] bodyInts, int bodyCount) {  }
    public static void dfPmxComputeJointDebug(long pmx, long bones, float[] jointFloats, int[] jointInts, int jointCount) {  }
    public static int dfRagdollGetBodyDebug(long ctx, float[] out, int maxBodies) { return 0; }
    public static int dfRagdollGetPdDiagnostics(long ctx, float[] out, int maxBodies) { return 0; }
}
