/*
 * Decides whether a first-person model view is on and, when it is, puts the camera at a bone named
 * "camera" or "カメラ" in the loaded model and draws that model in first person.
 * resolveCameraPosition picks a bone buffer, using the live graph pipeline's buffer when it has
 * bones and the model's own bones otherwise. It builds one attachment for the camera bone found in
 * the model file and adds its scaled position to the player's eye position. The camera bone
 * descriptor is kept in static fields keyed by the normalized model path, and the file is read
 * again only when that path changes. renderFirstPersonModel renders into its own pose stack with
 * the renderer's model matrix, shadow alpha and pause flag overridden, and sets them again in a
 * finally block.
 */
package net.norterio.jaltalix.client.camera;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

import jaltalix.ModelRenderer;
import jaltalix.CameraCapture;
import jaltalix.DebugLog;
import jaltalix.AttachmentDescriptor;
import jaltalix.AttachedItem;
import jaltalix.BoneAttachmentBuilder;
import jaltalix.ModelConfig;
import jaltalix.Attachments;
import jaltalix.PmxModel;
import jaltalix.ModelRenderer2;
import jaltalix.Quaternion;
import jaltalix.Transform;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.norterio.jaltalix.client.runtime.CsmClientPlayerStateCoordinator;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.client.runtime.CsmWorldRendererAccess;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class LegacyFirstPersonView {
    /**
     * Fixed key and model path strings for the one camera AttachmentDescriptor; the path string is
     * passed as both its second and third arguments.
     */
    private static final String CAMERA_ATTACHMENT_KEY = "__csm_first_person_camera__";
    private static final String CAMERA_ATTACHMENT_MODEL_PATH = "__csm_builtin_camera__";

    /**
     * One builder shared by every camera pose lookup, since it is static.
     */
    private static final BoneAttachmentBuilder CAMERA_ATTACHMENT_RUNTIME = new BoneAttachmentBuilder();
    /**
     * Normalized path whose lookup result is cached below; blank paths return before the
     * comparison, so the empty start value never matches a lookup.
     */
    private static String cachedCameraDescriptorModelPath = "";
    /**
     * Stays null both when the file has no camera bone and when reading it failed, and either
     * result is cached for that path.
     */
    private static AttachmentDescriptor cachedCameraDescriptor;
    /**
     * Filled together with the descriptor; the parent entry stays null when the camera bone's
     * parent index is outside the bone list.
     */
    private static Attachments.Attachment cachedCameraBoneInfo;
    private static Attachments.Attachment cachedCameraParentBoneInfo;

    private LegacyFirstPersonView() {
    }

    /**
     * True only when the client, field_1724 and field_1690 are non-null, both option and identity
     * checks pass, method_6113 is false, and the config has firstPerson set with a model and a
     * renderer present.
     */
    public static boolean isFeatureActive(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1690 == null) {
            return false;
        }
        if (!client.field_1690.method_31044().method_31034() || client.method_1560() != client.field_1724) {
            return false;
        }
        if (client.field_1724.method_6113()) {
            return false;
        }
        ModelConfig config = CsmClientRuntime.config();
        PmxModel model = CsmClientRuntime.model();
        ModelRenderer renderer = CsmWorldRendererAccess.current();
        return config != null && config.firstPerson && model != null && renderer != null;
    }

    /**
     * Besides the checks in isFeatureActive, this needs a non-third-person view, the client's own
     * class_746 entity, cameraBoneEnabled on the model, and a camera descriptor for the current
     * model path; that lookup also fills the descriptor cache.
     */
    public static boolean shouldApplyCameraBoneView(class_310 client, class_1297 entity, boolean thirdPersonView) {
        if (thirdPersonView || !(entity instanceof class_746) || entity != client.field_1724 || !isFeatureActive(client)) {
            return false;
        }
        PmxModel model = CsmClientRuntime.model();
        return model != null && model.cameraBoneEnabled && resolveCameraDescriptor(ModelRenderer2.instance.getModelPath()) != null;
    }

    /**
     * Returns null when the feature is off, no bone source exists or no camera pose can be built;
     * otherwise the eye position plus the bone offset times the model scale.
     */
    public static class_243 resolveCameraPosition(class_746 player, float partialTick) {
        if (!isFeatureActive(class_310.method_1551()) || player == null) {
            return null;
        }
        PmxModel model = CsmClientRuntime.model();
        ModelRenderer renderer = CsmWorldRendererAccess.current();
        if (model == null || renderer == null) {
            return null;
        }
        // prepareFrame runs before the bone source is chosen, so the buffers are read after it.
        renderer.prepareFrame();
        CameraBonePoseSource source = resolveCameraBonePoseSource(model);
        if (source == null) {
            return null;
        }

        String modelPath = ModelRenderer2.instance.getModelPath();
        AttachedItem pose = resolveCameraPose(source, modelPath);
        if (pose == null) {
            return null;
        }

        double scale = renderer.getModelScale();
        class_243 eyePos = player.method_30950(partialTick);
        // Example: a pose of (0, 1.5, 0.2) with scale 0.1 gives an offset of (0, 0.15, 0.02),
        // which is then added to eyePos.
        class_243 cameraOffset = new class_243(pose.posX * scale, pose.posY * scale, pose.posZ * scale);
        class_243 resolvedPos = eyePos.method_1019(cameraOffset);
        long renderFrameSerial = CsmClientRuntime.renderFrameSerial();
        // The message is passed as a lambda, so the bone sample, with its three copies of the bone
        // buffer, is built only if DebugLog evaluates it.
        DebugLog.logOnce("fp_camera_pose_resolve", () -> "[JaltaLix] FP camera pose resolve: source="
                + (source.liveSource() ? "LIVE_GRAPH" : "MODEL_STATIC")
                + " boneCount=" + source.boneCount()
                + " renderFrameSerial=" + renderFrameSerial
                + " tickedFrameSerial=" + renderer.getLastUpdateTime()
                + " poseTxTyTz=" + DebugLog.formatVec3(pose.posX, pose.posY, pose.posZ)
                + " scale=" + DebugLog.formatFloat((float) scale)
                + " playerPos=" + DebugLog.formatVec3(eyePos.field_1352, eyePos.field_1351, eyePos.field_1350)
                + " cameraOffset=" + DebugLog.formatVec3(cameraOffset.field_1352, cameraOffset.field_1351, cameraOffset.field_1350)
                + " resolvedCameraPos=" + DebugLog.formatVec3(resolvedPos.field_1352, resolvedPos.field_1351, resolvedPos.field_1350)
                + describeDirectCameraBoneSample(source, modelPath, pose));
        return resolvedPos;
    }

    /**
     * Returns whether the renderer drew the layer; it returns false early when the feature is off,
     * the camera's entity is not this player, or the render state flags or method_5767 rule out
     * drawing.
     */
    public static boolean renderFirstPersonModel(
            class_4587 poseStack,
            class_11659 bufferSource,
            float partialTick,
            class_746 player,
            int packedLight
    ) {
        class_310 client = class_310.method_1551();
        if (!isFeatureActive(client) || poseStack == null || player == null || client.field_1773 == null) {
            return false;
        }

        ModelRenderer renderer = CsmWorldRendererAccess.current();
        class_4184 camera = client.field_1773.method_19418();
        if (renderer == null || camera == null || camera.method_19331() != player) {
            return false;
        }

        // The render state is filled for this partialTick before its flags are read, so the checks
        // below see current values.
        class_1007 entityRenderer = client.method_1561().method_74405(player);
        class_10055 renderState = entityRenderer.method_62608();
        entityRenderer.method_62604(player, renderState, partialTick);
        if (renderState.field_53333 || renderState.field_53461 || player.method_5767()) {
            return false;
        }

        // A separate stack, not the caller's, holds the model transform: the render position
        // relative to the camera plus the renderer's offset. For example, state x 10.5, camera x
        // 10.0 and offset 0 give a translation of 0.5.
        class_4587 modelPoseStack = new class_4587();
        class_243 cameraPos = camera.method_71156();
        class_243 offset = entityRenderer.method_23206(renderState);
        modelPoseStack.method_46416(
                (float) (renderState.field_53325 - cameraPos.field_1352 + offset.field_1352),
                (float) (renderState.field_53326 - cameraPos.field_1351 + offset.field_1351),
                (float) (renderState.field_53327 - cameraPos.field_1350 + offset.field_1350)
        );
        // When field_53410 is set, the model is raised by field_53453 * 2 / 16; a value of 1.0
        // gives 0.125.
        if (renderState.field_53410) {
            modelPoseStack.method_46416(0.0F, renderState.field_53453 * 2.0F / 16.0F, 0.0F);
        }

        float bodyYaw = renderState.field_53446;
        // The entity state transform is applied before the matrices are captured, so the capture
        // includes it.
        CsmClientPlayerStateCoordinator.applyEntityStateTransform(modelPoseStack, renderState.field_53528, bodyYaw);
        Quaternionf quaternionf = resolveFirstPersonRenderOrientation(camera);
        // Both matrices are copied into new Matrix4f objects, so later changes to either stack do
        // not alter what was captured.
        CameraCapture.capturePlayerView(
                partialTick,
                player,
                new Matrix4f(poseStack.method_23760().method_23761()),
                new Matrix4f(modelPoseStack.method_23760().method_23761()),
                cameraPos,
                quaternionf,
                bodyYaw
        );
        // These values are read before the overrides and passed back to the setters in the finally
        // block, whether renderLayer returns or throws.
        Matrix4f savedModelMatrix = renderer.getModelMatrix();
        float savedShadowAlpha = renderer.getShadowAlpha();
        boolean wasReady = renderer.isReady();
        try {
            // The first-person pass runs with no model matrix, zero shadow alpha and the renderer
            // paused.
            renderer.setModelMatrix(null);
            renderer.setShadowAlpha(0.0f);
            renderer.setPaused(true);
            boolean rendered = renderer.renderLayer(
                    modelPoseStack,
                    quaternionf,
                    packedLight,
                    bodyYaw,
                    renderState,
                    bufferSource,
                    (class_922) entityRenderer,
                    true
            );
            // Queued features are flushed only after the layer was actually drawn.
            if (rendered) {
                renderQueuedFirstPersonFeatures(poseStack, player, partialTick, client);
            }
            return rendered;
        } finally {
            renderer.setModelMatrix(savedModelMatrix);
            renderer.setShadowAlpha(savedShadowAlpha);
            renderer.setPaused(wasReady);
        }
    }

    /**
     * Does nothing when any argument or field_1773 is null; otherwise it makes the two flushing
     * calls in this order.
     */
    private static void renderQueuedFirstPersonFeatures(class_4587 poseStack, class_746 player, float partialTick, class_310 client) {
        if (poseStack == null || player == null || client == null || client.field_1773 == null) {
            return;
        }
        client.field_1773.method_72911().method_73002();
        client.method_22940().method_23000().method_22993();
    }

    /**
     * A new Quaternionf is returned, so changes made to it by the renderer do not reach the
     * camera's own rotation object.
     */
    private static Quaternionf resolveFirstPersonRenderOrientation(class_4184 camera) {
        // The camera rotation is passed to the renderer unchanged.
        return new Quaternionf(camera.method_23767());
    }

    /**
     * The live graph buffer wins only if the manager is active, the handle is valid with both
     * pointers non-zero, and the buffer reports bones. Example: a live count of 0 falls through to
     * the model's bones and gives liveSource false.
     */
    private static CameraBonePoseSource resolveCameraBonePoseSource(PmxModel model) {
        GraphPipelineManager manager = CsmClientRuntime.graphPipeline();
        if (manager != null && manager.isActive()) {
            PmxSkelHandle currentPmxSkelHandle = manager.getCurrentPmxSkelHandle();
            if (currentPmxSkelHandle != null && currentPmxSkelHandle.isValid()
                    && currentPmxSkelHandle.getPmxPtr() != 0L
                    && currentPmxSkelHandle.getBonesPtr() != 0L) {
                int dfBoneBufferCount = DataFlowBridge.dfBoneBufferCount(currentPmxSkelHandle.getBonesPtr());
                // An empty live bone buffer falls back to the model's own bones.
                if (dfBoneBufferCount > 0) {
                    return new CameraBonePoseSource(
                            currentPmxSkelHandle.getPmxPtr(),
                            currentPmxSkelHandle.getBonesPtr(),
                            dfBoneBufferCount,
                            true
                    );
                }
            }
        }

        // The fallback needs both model pointers non-zero and a positive bone count; otherwise
        // null makes resolveCameraPosition return null.
        if (model != null && model.pmxPtr != 0L && model.bonesPtr != 0L && model.boneCount > 0) {
            return new CameraBonePoseSource(model.pmxPtr, model.bonesPtr, model.boneCount, false);
        }
        return null;
    }

    /**
     * Builds one attachment from the camera descriptor against the chosen buffers and takes its
     * first item as the pose; an empty result gives null.
     */
    private static AttachedItem resolveCameraPose(CameraBonePoseSource source, String modelPath) {
        AttachmentDescriptor descriptor = resolveCameraDescriptor(modelPath);
        if (descriptor == null || source == null) {
            return null;
        }
        List<AttachedItem> items = CAMERA_ATTACHMENT_RUNTIME.buildAttachments(
                source.pmxPtr(),
                source.bonesPtr(),
                modelPath,
                List.of(descriptor)
        );
        if (items.isEmpty()) {
            return null;
        }
        return items.getFirst();
    }

    /**
     * Builds a diagnostic suffix for the log line; any exception is caught and turned into text,
     * so the sample can never make the pose lookup throw.
     */
    private static String describeDirectCameraBoneSample(CameraBonePoseSource source, String modelPath, AttachedItem pose) {
        try {
            Attachments.Attachment boneInfo = resolveCameraBoneInfo(modelPath);
            if (boneInfo == null) {
                return " cameraBoneSample=missing";
            }

            int boneIndex = boneInfo.boneIndex;
            int boneCount = source.boneCount();
            // The bone index comes from the model file but the count comes from the chosen buffer,
            // which may be the live one, so the index is checked against that count.
            if (boneIndex < 0 || boneIndex >= boneCount || source.bonesPtr() == 0L) {
                return " cameraBoneSample=invalid boneIndex=" + boneIndex + " boneCount=" + boneCount;
            }

            // Each array holds one x, y, z triple per bone; bone index 4 reads elements 12 to 14.
            float[] worldPos = new float[boneCount * 3];
            float[] localPos = new float[boneCount * 3];
            float[] restPos = new float[boneCount * 3];
            DataFlowBridge.dfBoneBufferCopyWorldPositions(source.bonesPtr(), worldPos, boneCount);
            DataFlowBridge.dfBoneBufferCopyLocalPositions(source.bonesPtr(), localPos, boneCount);
            DataFlowBridge.dfBoneBufferCopyRestPositions(source.bonesPtr(), restPos, boneCount);

            int base = boneIndex * 3;
            float worldX = worldPos[base];
            float worldY = worldPos[base + 1];
            float worldZ = worldPos[base + 2];
            float localX = localPos[base];
            float localY = localPos[base + 1];
            float localZ = localPos[base + 2];
            float restX = restPos[base];
            float restY = restPos[base + 1];
            float restZ = restPos[base + 2];

            // The parent entry comes from the cache that resolveCameraBoneInfo refreshed above,
            // with no separate lookup.
            Attachments.Attachment parentInfo = cachedCameraParentBoneInfo;
            String parentSample = "";
            if (parentInfo != null) {
                int parentIndex = parentInfo.boneIndex;
                if (parentIndex >= 0 && parentIndex < boneCount) {
                    int pi = parentIndex * 3;
                    float parentWorldX = worldPos[pi];
                    float parentWorldY = worldPos[pi + 1];
                    float parentWorldZ = worldPos[pi + 2];
                    float parentRestX = restPos[pi];
                    float parentRestY = restPos[pi + 1];
                    float parentRestZ = restPos[pi + 2];
                    parentSample = " cameraParentName='" + parentInfo.boneName + "'"
                            + " cameraParentIndex=" + parentIndex
                            + " parentWorld=" + DebugLog.formatVec3(parentWorldX, parentWorldY, parentWorldZ)
                            + " parentRest=" + DebugLog.formatVec3(parentRestX, parentRestY, parentRestZ)
                            + " boneMinusParentWorld=" + DebugLog.formatVec3(
                                    worldX - parentWorldX,
                                    worldY - parentWorldY,
                                    worldZ - parentWorldZ
                            );
                }
            }

            // descriptorBind shows Z negated, matching the bind Transform built in
            // resolveCameraDescriptor.
            return " cameraBoneName='" + boneInfo.boneName + "'"
                    + " cameraBoneIndex=" + boneIndex
                    + " descriptorBind=" + DebugLog.formatVec3(boneInfo.bindX, boneInfo.bindY, -boneInfo.bindZ)
                    + " poseRot=" + formatCsmQuat(pose.rotation)
                    + " boneWorld=" + DebugLog.formatVec3(worldX, worldY, worldZ)
                    + " boneLocal=" + DebugLog.formatVec3(localX, localY, localZ)
                    + " boneRest=" + DebugLog.formatVec3(restX, restY, restZ)
                    + parentSample
                    + " poseMinusBoneWorld=" + DebugLog.formatVec3(
                            pose.posX - worldX,
                            pose.posY - worldY,
                            pose.posZ - worldZ
                    );
        } catch (Exception e) {
            return " cameraBoneSampleError='" + e.getMessage() + "'";
        }
    }

    /**
     * Refreshes the cache for this path first, then returns the camera bone entry stored with the
     * descriptor.
     */
    private static Attachments.Attachment resolveCameraBoneInfo(String modelPath) {
        resolveCameraDescriptor(modelPath);
        return cachedCameraBoneInfo;
    }

    /**
     * A null rotation is printed as the identity quaternion, with w = 1.
     */
    private static String formatCsmQuat(Quaternion rotation) {
        if (rotation == null) {
            return "(0.0000, 0.0000, 0.0000, 1.0000)";
        }
        return "(" + DebugLog.formatFloat(rotation.x)
                + ", " + DebugLog.formatFloat(rotation.y)
                + ", " + DebugLog.formatFloat(rotation.z)
                + ", " + DebugLog.formatFloat(rotation.w) + ")";
    }

    /**
     * Returns the cached descriptor when the normalized path matches; a new path clears all three
     * cached fields before reading, so a missing bone or a failed read leaves them null.
     */
    private static AttachmentDescriptor resolveCameraDescriptor(String modelPath) {
        String normalizedPath = normalizeModelPath(modelPath);
        if (normalizedPath.isBlank()) {
            return null;
        }
        if (normalizedPath.equals(cachedCameraDescriptorModelPath)) {
            return cachedCameraDescriptor;
        }

        // The path is stored before the read, so a failure is also cached, and the file is not
        // read again until the path changes.
        cachedCameraDescriptorModelPath = normalizedPath;
        cachedCameraDescriptor = null;
        cachedCameraBoneInfo = null;
        cachedCameraParentBoneInfo = null;
        try {
            List<Attachments.Attachment> attachments = Attachments.readBones(Path.of(normalizedPath));
            // The first bone whose name matches wins, because the loop breaks after it.
            for (Attachments.Attachment boneInfo : attachments) {
                if (!isCameraBoneName(boneInfo.boneName)) {
                    continue;
                }

                // The bind position goes into m00, m01 and m02 with Z negated; a bind of (0, 1.6,
                // 0.1) becomes (0, 1.6, -0.1).
                Transform bind = new Transform();
                bind.m00 = boneInfo.bindX;
                bind.m01 = boneInfo.bindY;
                bind.m02 = -boneInfo.bindZ;
                cachedCameraDescriptor = new AttachmentDescriptor(
                        CAMERA_ATTACHMENT_KEY,
                        CAMERA_ATTACHMENT_MODEL_PATH,
                        CAMERA_ATTACHMENT_MODEL_PATH,
                        boneInfo.boneName,
                        bind
                );
                cachedCameraBoneInfo = boneInfo;
                int parentIndex = boneInfo.parentIndex;
                // parentIndex is used as an index into the list from readBones; a negative or
                // too-large value leaves the parent null.
                if (parentIndex >= 0 && parentIndex < attachments.size()) {
                    cachedCameraParentBoneInfo = attachments.get(parentIndex);
                }
                break;
            }
        } catch (Exception e) {
            // A failure is written to standard error and the method returns whatever descriptor
            // was set before the exception, which is normally null.
            System.err.println("[JaltaLix] Failed to resolve first-person camera bone for '" + normalizedPath + "': " + e.getMessage());
        }
        return cachedCameraDescriptor;
    }

    private static boolean isCameraBoneName(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        // The Latin name is lower-cased with Locale.ROOT, so "Camera" and "CAMERA" both match; the
        // Japanese name must match exactly.
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.equals("camera") || name.equals("カメラ");
    }

    private static String normalizeModelPath(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }
        try {
            // Uses the absolute, normalized form so different spellings of the same file share the
            // cache; "models/x/../a.pmx" becomes the absolute path of "models/a.pmx".
            return Path.of(path).toAbsolutePath().normalize().toString();
        } catch (Exception e) {
            // A path string that Path.of rejects is used trimmed instead.
            return path.trim();
        }
    }

    /**
     * Pointers and bone count of the chosen buffer; liveSource is true only for the graph
     * pipeline's buffer and picks the source label in the log.
     */
    record CameraBonePoseSource(long pmxPtr, long bonesPtr, int boneCount, boolean liveSource) {
    }
}
