package jaltalix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;

/**
 * Turns the solved poses of the attached equipment items into render layers: each item's PMX is loaded once
 * into its own renderer (sharing the player model's texture manager) and drawn at the pose of the bone it hangs on.
 */
final class AttachmentSolver {
    // equipment model path -> loaded model
    final Map<String, ModelInstance> instances = new HashMap<>();

    /**
     * One layer per valid item pose whose model is loaded, and one per skeletal descriptor (bindings): its bones are
     * placed on the player's bones by {@link SkeletalBinder} and its mesh skinned from them, drawn in the player's
     * model space. Models no longer posed are released. Motion clips are not drawn here.
     */
    List<ModelLayer> prepare(long basePmxPtr, long baseBonesPtr, long morphsPtr, String baseModelPath,
                             List<AttachmentDescriptor> descriptors, List<AttachedItem> itemPoses,
                             List<AttachmentMotionClip> motionClips, AttachmentWorld textureManager, boolean gpuBacked) {
        List<ModelLayer> layers = new ArrayList<>(itemPoses.size());
        Map<String, ModelInstance> used = new HashMap<>();
        for (AttachedItem pose : itemPoses) {
            // Without a texture manager nothing is loaded and nothing counts as used, so every
            // cached instance is released below.
            if (pose == null || !pose.isValid() || pose.equipModelPath.isBlank() || textureManager == null) {
                continue;
            }
            // Loaded once per path and reused across frames; a failed load stays cached and is not
            // retried while the path stays in use.
            ModelInstance instance = instances.computeIfAbsent(pose.equipModelPath, path -> new ModelInstance(path, textureManager));
            used.put(pose.equipModelPath, instance);
            // A model that is not uploaded draws nothing this frame but keeps its instance.
            if (instance.renderer != null && instance.renderer.isUploaded()) {
                Matrix4f transform = BoneMatrixBuilder.composeTransform(pose);
                layers.add(new ModelLayer(pose.key, instance.renderer, transform));
                FrameRecorder.recordAttachment(pose, transform);
            }
        }
        for (AttachmentDescriptor descriptor : descriptors) {
            if (descriptor == null || !descriptor.isSkeletal() || !descriptor.isUsable() || textureManager == null) {
                continue;
            }
            ModelInstance instance = instances.computeIfAbsent(descriptor.equipModel, path -> new ModelInstance(path, textureManager));
            used.put(descriptor.equipModel, instance);
            // Skeletal layers also need the base model's pointers; a zero pointer skips binding
            // and drawing.
            if (instance.renderer != null && instance.renderer.isUploaded() && basePmxPtr != 0L && baseBonesPtr != 0L) {
                SkeletalBinder.BindResult bound = SkeletalBinder.bind(basePmxPtr, baseBonesPtr, instance.model, descriptor.bindings);
                // Skinning follows the bind, because the mesh is skinned from the bones the bind
                // just placed.
                instance.skin();
                // The identity matrix suffices because the skinned vertices already lie in the
                // player's model space.
                Matrix4f transform = new Matrix4f();
                layers.add(new ModelLayer(descriptor.key, instance.renderer, transform));
                FrameRecorder.recordBones(descriptor, descriptor.equipModel, descriptor.resourceModel, transform, instance.model, bound);
            }
        }
        // Every instance not touched in this call is released and removed, so empty inputs release
        // all of them.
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

        ModelInstance(String path, AttachmentWorld textureManager) {
            if (!model.load(path, PmxModel.PoseMode.DEFAULT)) {
                return;
            }
            renderer = new SkinMeshRenderer(model, null);
            renderer.setTextureManager(textureManager, false);
            renderer.onInit();
        }

        // skins the mesh from the model's bone buffer on the CPU (as the player model's Render Output node) and uploads it
        void skin() {
            // Needs a loaded model; callers reach this only when the renderer exists.
            renderer.uploadData(model.skinOnCpu());
        }

        void release() {
            if (renderer != null) {
                renderer.dispose();
                renderer = null;
            }
            // Runs even when the load failed and no renderer was made.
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
