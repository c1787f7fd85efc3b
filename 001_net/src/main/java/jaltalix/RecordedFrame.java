/*
 * Holds one recorded frame as plain final fields: the frame's counters and timing, the base model
 * path and the list of attachments. When an attachment is skeletal, it also carries its bone
 * bindings and the placed bones of its model, with how each bone's position was solved. Only the
 * frame's attachment list is copied, by List.copyOf, into an unmodifiable list, which throws
 * NullPointerException on a null list or a null element. Every other list and float array, here
 * and in the nested classes, is kept as the caller's reference, so changing it afterwards also
 * changes the recorded frame.
 */
package jaltalix;

import java.util.List;

/** One frame kept by {@link FrameRecorder}: the attachments as they were placed that frame. */
public final class RecordedFrame {
   public final int frameIndex;
   public final long frameSerial;
   public final int physicsFrameId;
   public final double timestamp;
   public final float dt;
   public final String baseModelPath;
   public final List<Attachment> attachments;

   public RecordedFrame(int frameIndex, long frameSerial, int physicsFrameId, double timestamp, float dt, String baseModelPath, List<Attachment> attachments) {
      this.frameIndex = frameIndex;
      this.frameSerial = frameSerial;
      this.physicsFrameId = physicsFrameId;
      this.timestamp = timestamp;
      this.dt = dt;
      this.baseModelPath = baseModelPath;
      this.attachments = List.copyOf(attachments);
   }

   /** An attached item (skeletal: with the bindings and the bones of its model). */
   public static final class Attachment {
      public final String key;
      public final String equipModelPath;
      public final String resourceModelPath;
      public final boolean skeletal;
      public final String parentBoneName;
      public final float[] descriptorTransform;
      public final float[] modelTransform;
      public final int rootBoneIndex;
      public final String rootBoneName;
      public final List<BoneBinding> bindings;
      public final List<Bone> bones;

      public Attachment(String key, String equipModelPath, String resourceModelPath, boolean skeletal, String parentBoneName, float[] descriptorTransform, float[] modelTransform, int rootBoneIndex, String rootBoneName, List<BoneBinding> bindings, List<Bone> bones) {
         this.key = key;
         this.equipModelPath = equipModelPath;
         this.resourceModelPath = resourceModelPath;
         this.skeletal = skeletal;
         this.parentBoneName = parentBoneName;
         this.descriptorTransform = descriptorTransform;
         this.modelTransform = modelTransform;
         this.rootBoneIndex = rootBoneIndex;
         this.rootBoneName = rootBoneName;
         this.bindings = bindings;
         this.bones = bones;
      }
   }

   /** A bone of the equipment model bound to a bone of the player model. */
   public static final class BoneBinding {
      public final String equipBoneName;
      public final String parentBoneName;
      public final float[] transform;

      public BoneBinding(String equipBoneName, String parentBoneName, float[] transform) {
         this.equipBoneName = equipBoneName;
         this.parentBoneName = parentBoneName;
         this.transform = transform;
      }
   }

   /** A bone of an attached model: its local pose, model-space and final world position. */
   public static final class Bone {
      public final int boneIndex;
      public final String boneName;
      public final int parentIndex;
      public final float[] localPosition;
      public final float[] localRotation;
      public final float[] localScale;
      public final float[] modelSpaceWorldPosition;
      public final float[] finalWorldPosition;
      /**
       * The record of how this bone's position was solved; its fields follow the steps of
       * SkeletalBinder.bind.
       */
      public final BindingDebug bindingDebug;

      public Bone(int boneIndex, String boneName, int parentIndex, float[] localPosition, float[] localRotation, float[] localScale, float[] modelSpaceWorldPosition, float[] finalWorldPosition, BindingDebug bindingDebug) {
         this.boneIndex = boneIndex;
         this.boneName = boneName;
         this.parentIndex = parentIndex;
         this.localPosition = localPosition;
         this.localRotation = localRotation;
         this.localScale = localScale;
         this.modelSpaceWorldPosition = modelSpaceWorldPosition;
         this.finalWorldPosition = finalWorldPosition;
         this.bindingDebug = bindingDebug;
      }
   }

   /** How a bone was bound, copied from {@link SkeletalBinder.BoneBindInfo}. */
   public static final class BindingDebug {
      /**
       * True only when the bone's binding named a bone found in the player model. In
       * SkeletalBinder.BoneBindInfo the three binding-only positions (bindingJsonPmxWorldPosition,
       * bindingModelSpaceOffset, boundParentWorldPosition) are set only then and stay null
       * otherwise.
       */
      public final boolean explicitBindingApplied;
      public final String bindingParentBoneName;
      public final float[] sourceLocalPosition;
      /**
       * The rest position minus the parent's rest position, or the bone's own rest position when
       * it has no parent. For example, rest (0,10,0) under a parent at rest (0,8,0) gives (0,2,0).
       */
      public final float[] parentRelativeRestOffset;
      /**
       * The parent's solved position plus this rest offset plus sourceLocalPosition: where the
       * bone lands when no binding applies.
       */
      public final float[] provisionalModelSpacePosition;
      /**
       * The world position the bone buffer computed before any binding was applied.
       */
      public final float[] provisionalModelSpaceWorldPosition;
      public final float[] bindingJsonPmxWorldPosition;
      /**
       * The binding's PMX position minus the bound player bone's rest position.
       */
      public final float[] bindingModelSpaceOffset;
      public final float[] boundParentWorldPosition;
      /**
       * boundParentWorldPosition plus bindingModelSpaceOffset when a binding applied, otherwise
       * the provisional position.
       */
      public final float[] solvedModelSpaceWorldPosition;
      /**
       * The solved position minus the parent's solved position; with solved (1,12,0) and a parent
       * solved at (1,9,0), this is (0,3,0).
       */
      public final float[] solvedParentLocalPosition;
      /**
       * solvedParentLocalPosition minus the rest offset, which is written back as the bone's local
       * position. Continuing the example, (0,3,0) minus (0,2,0) gives (0,1,0).
       */
      public final float[] resolvedLocalPosition;
      /**
       * The rest offset plus the resolved local position, which gives solvedParentLocalPosition
       * again: (0,3,0) in the example.
       */
      public final float[] localMatrixPosition;

      public BindingDebug(boolean explicitBindingApplied, String bindingParentBoneName, float[] sourceLocalPosition, float[] parentRelativeRestOffset, float[] provisionalModelSpacePosition, float[] provisionalModelSpaceWorldPosition, float[] bindingJsonPmxWorldPosition, float[] bindingModelSpaceOffset, float[] boundParentWorldPosition, float[] solvedModelSpaceWorldPosition, float[] solvedParentLocalPosition, float[] resolvedLocalPosition, float[] localMatrixPosition) {
         this.explicitBindingApplied = explicitBindingApplied;
         this.bindingParentBoneName = bindingParentBoneName;
         this.sourceLocalPosition = sourceLocalPosition;
         this.parentRelativeRestOffset = parentRelativeRestOffset;
         this.provisionalModelSpacePosition = provisionalModelSpacePosition;
         this.provisionalModelSpaceWorldPosition = provisionalModelSpaceWorldPosition;
         this.bindingJsonPmxWorldPosition = bindingJsonPmxWorldPosition;
         this.bindingModelSpaceOffset = bindingModelSpaceOffset;
         this.boundParentWorldPosition = boundParentWorldPosition;
         this.solvedModelSpaceWorldPosition = solvedModelSpaceWorldPosition;
         this.solvedParentLocalPosition = solvedParentLocalPosition;
         this.resolvedLocalPosition = resolvedLocalPosition;
         this.localMatrixPosition = localMatrixPosition;
      }
   }
}
