package jaltalix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import org.joml.Matrix4f;

/**
 * Turns the solved poses of the attached equipment items into render layers: each item's PMX is loaded once
 * into its own renderer (sharing the player model's texture manager) and drawn at the pose of the bone it hangs on.
 */
final class AttachmentSolver {
    // equipment model path -> loaded model
    final Map<String, ModelInstance> instances = new HashMap<>();
    private final BoneAttachmentBuilder binder = new BoneAttachmentBuilder();

    /**
     * One layer per valid item pose whose model is loaded, and one per skeletal descriptor (bindings), placed so that
     * the bone of its first binding sits where that binding puts it on the player's bone (the equipment mesh is not
     * skinned: the part moves as one). Models no longer posed are released. Motion clips are not drawn here.
     */
    List<ModelLayer> prepare(long basePmxPtr, long baseBonesPtr, long morphsPtr, String baseModelPath,
                             List<AttachmentDescriptor> descriptors, List<AttachedItem> itemPoses,
                             List<AttachmentMotionClip> motionClips, AttachmentWorld renderState, boolean gpuBacked) {
        List<ModelLayer> layers = new ArrayList<>(itemPoses.size());
        Map<String, ModelInstance> used = new HashMap<>();
        for (AttachedItem pose : itemPoses) {
            if (pose == null || !pose.isValid() || pose.equipModelPath.isBlank() || renderState == null) {
                continue;
            }
            ModelInstance instance = instances.computeIfAbsent(pose.equipModelPath, path -> new ModelInstance(path, renderState));
            used.put(pose.equipModelPath, instance);
            if (instance.renderer != null && instance.renderer.isUploaded()) {
                Matrix4f transform = BoneMatrixBuilder.composeTransform(pose);
                layers.add(new ModelLayer(pose.key, instance.renderer, transform));
                FrameRecorder.recordAttachment(pose, transform);
            }
        }
        for (AttachmentDescriptor descriptor : descriptors) {
            if (descriptor == null || !descriptor.hasPhysics() || !descriptor.isUsable() || renderState == null) {
                continue;
            }
            ModelInstance instance = instances.computeIfAbsent(descriptor.equipModel, path -> new ModelInstance(path, renderState));
            used.put(descriptor.equipModel, instance);
            AttachmentDescriptor.DescriptorBinding first = descriptor.bindings.get(0);
            List<AttachedItem> bound = binder.buildAttachments(basePmxPtr, baseBonesPtr, baseModelPath, List.of(new AttachmentDescriptor(
                    descriptor.key, descriptor.equipModel, descriptor.resourceModel, first.bone, first.transform)));
            if (instance.renderer != null && instance.renderer.isUploaded() && !bound.isEmpty()) {
                float[] rest = instance.restPosition(first.key);
                Matrix4f transform = BoneMatrixBuilder.composeTransform(bound.get(0)).translate(-rest[0], -rest[1], -rest[2]);
                layers.add(new ModelLayer(descriptor.key, instance.renderer, transform));
                FrameRecorder.recordBones(descriptor, descriptor.equipModel, descriptor.resourceModel, transform, instance.model, null);
            }
        }
        for (Iterator<Map.Entry<String, ModelInstance>> it = instances.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ModelInstance> entry = it.next();
            if (!used.containsKey(entry.getKey())) {
                entry.getValue().release();
                it.remove();
            }
        }
        return layers.isEmpty() ? List.of() : List.copyOf(layers);
    }

    /** An equipment PMX loaded for drawing; a model that failed to load stays empty (no renderer). */
    static final class ModelInstance {
        private final PmxModel model = new PmxModel();
        private SkinMeshRenderer renderer;

        ModelInstance(String path, AttachmentWorld renderState) {
            if (!model.load(path, PmxModel.PoseMode.DEFAULT)) {
                return;
            }
            renderer = new SkinMeshRenderer(model, null);
            renderer.render(renderState, false);
            renderer.onInit();
        }

        // rest position of the named bone in the model, zeros when it has none
        float[] restPosition(String boneName) {
            float[] world = new float[model.boneCount * 3];
            DataFlowBridge.dfBoneBufferCopyWorldPositions(model.bonesPtr, world, model.boneCount);
            for (int i = 0; i < model.boneCount; i++) {
                if (boneName.equals(DataFlowBridge.dfPmxGetBoneName(model.pmxPtr, i))) {
                    return new float[]{world[i * 3], world[i * 3 + 1], world[i * 3 + 2]};
                }
            }
            return new float[3];
        }

        void release() {
            if (renderer != null) {
                renderer.dispose();
                renderer = null;
            }
            model.close();
        }
    }

    /** One extra model drawn with the player: its renderer and its model-space transform. */
    static final class ModelLayer {
        final String name;
        final AttachmentConfig attachment;
        final Matrix4f transform;

        ModelLayer(String name, AttachmentConfig attachment, Matrix4f transform) {
            this.name = name;
            this.attachment = attachment;
            this.transform = transform;
        }
    }
}
