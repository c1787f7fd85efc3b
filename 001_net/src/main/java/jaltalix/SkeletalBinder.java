package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import java.util.ArrayList;
import java.util.List;

/** Binds an equipment model's bones to the player's bones; the results as {@link FrameRecorder} records them. */
public final class SkeletalBinder {
   private SkeletalBinder() {
   }

   /**
    * Places each bone of the equipment model (parents listed before their children, as PMX lists them): a bone
    * with an explicit binding goes to its bound player bone's world position plus the binding's offset (the
    * binding's PMX position minus that bone's rest position); any other bone keeps its rest offset (and its local
    * position) from its solved parent. The solved local positions are written into the model's bone buffer and its
    * world transforms computed; positions are in model space (the equipment model is drawn in the player's).
    */
   public static BindResult bind(long basePmxPtr, long baseBonesPtr, PmxModel model, List<AttachmentDescriptor.DescriptorBinding> bindings) {
      int count = model.boneCount;
      int baseCount = DataFlowBridge.dfBoneBufferCount(baseBonesPtr);
      float[] rest = new float[count * 3];
      float[] local = new float[count * 3];
      float[] world = new float[count * 3];
      float[] solved = new float[count * 3];
      float[] baseRest = new float[baseCount * 3];
      float[] baseWorld = new float[baseCount * 3];
      int[] parents = new int[count];
      DataFlowBridge.dfBoneBufferCopyRestPositions(model.bonesPtr, rest, count);
      DataFlowBridge.dfBoneBufferCopyLocalPositions(model.bonesPtr, local, count);
      DataFlowBridge.dfBonesComputeWorld(model.bonesPtr, model.pmxPtr);
      DataFlowBridge.dfBoneBufferCopyWorldPositions(model.bonesPtr, world, count);
      DataFlowBridge.dfPmxBoneParentIndices(model.pmxPtr, parents, count);
      DataFlowBridge.dfBoneBufferCopyRestPositions(baseBonesPtr, baseRest, baseCount);
      DataFlowBridge.dfBoneBufferCopyWorldPositions(baseBonesPtr, baseWorld, baseCount);
      AttachmentDescriptor.DescriptorBinding[] bindingOf = new AttachmentDescriptor.DescriptorBinding[count];
      for (AttachmentDescriptor.DescriptorBinding binding : bindings) {
         int boneIndex = indexOf(model.pmxPtr, count, binding.key);
         if (boneIndex >= 0 && bindingOf[boneIndex] == null) {
            bindingOf[boneIndex] = binding;
         }
      }

      List<BoneBindInfo> bones = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
         int parent = parents[i] >= 0 && parents[i] < i ? parents[i] : -1;
         float[] parentSolved = parent >= 0 ? at(solved, parent) : new float[3];
         BoneBindInfo info = new BoneBindInfo();
         info.boneIndex = i;
         info.sourceLocalPosition = at(local, i);
         info.parentRelativeRestOffset = parent >= 0 ? sub(at(rest, i), at(rest, parent)) : at(rest, i);
         info.provisionalModelSpacePosition = add(add(parentSolved, info.parentRelativeRestOffset), info.sourceLocalPosition);
         info.provisionalModelSpaceWorldPosition = at(world, i);
         info.solvedModelSpaceWorldPosition = info.provisionalModelSpacePosition;
         AttachmentDescriptor.DescriptorBinding binding = bindingOf[i];
         int bound = binding != null ? indexOf(basePmxPtr, baseCount, binding.bone) : -1;
         if (bound >= 0) {
            info.explicitBindingApplied = true;
            info.bindingParentBoneName = binding.bone;
            info.bindingJsonPmxWorldPosition = new float[]{binding.transform.m00, binding.transform.m01, binding.transform.m02};
            info.bindingModelSpaceOffset = sub(info.bindingJsonPmxWorldPosition, at(baseRest, bound));
            info.boundParentWorldPosition = at(baseWorld, bound);
            info.solvedModelSpaceWorldPosition = add(info.boundParentWorldPosition, info.bindingModelSpaceOffset);
         }
         System.arraycopy(info.solvedModelSpaceWorldPosition, 0, solved, i * 3, 3);
         info.solvedParentLocalPosition = sub(info.solvedModelSpaceWorldPosition, parentSolved);
         info.resolvedLocalPosition = sub(info.solvedParentLocalPosition, info.parentRelativeRestOffset);
         info.localMatrixPosition = add(info.parentRelativeRestOffset, info.resolvedLocalPosition);
         DataFlowBridge.dfBoneBufferSetLocalPosition(model.bonesPtr, i, info.resolvedLocalPosition[0], info.resolvedLocalPosition[1], info.resolvedLocalPosition[2]);
         bones.add(info);
      }
      DataFlowBridge.dfBonesComputeWorld(model.bonesPtr, model.pmxPtr);
      return new BindResult(bones);
   }

   // index of the named bone (trimmed, any case), -1 when the model has none
   private static int indexOf(long pmxPtr, int count, String name) {
      for (int i = 0; i < count; i++) {
         if (BoneAttachmentBuilder.normalizeBoneName(name).equals(BoneAttachmentBuilder.normalizeBoneName(DataFlowBridge.dfPmxGetBoneName(pmxPtr, i)))) {
            return i;
         }
      }
      return -1;
   }

   private static float[] at(float[] values, int index) {
      return new float[]{values[index * 3], values[index * 3 + 1], values[index * 3 + 2]};
   }

   private static float[] add(float[] a, float[] b) {
      return new float[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
   }

   private static float[] sub(float[] a, float[] b) {
      return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
   }

   public static final class BindResult {
      public final List<BoneBindInfo> bones;

      public BindResult(List<BoneBindInfo> bones) {
         this.bones = bones;
      }
   }

   /** How one bone of the equipment model was placed: the positions at each step of the solve. */
   public static final class BoneBindInfo {
      public int boneIndex;
      public boolean explicitBindingApplied;
      public String bindingParentBoneName;
      public float[] sourceLocalPosition;
      public float[] parentRelativeRestOffset;
      public float[] provisionalModelSpacePosition;
      public float[] provisionalModelSpaceWorldPosition;
      public float[] bindingJsonPmxWorldPosition;
      public float[] bindingModelSpaceOffset;
      public float[] boundParentWorldPosition;
      public float[] solvedModelSpaceWorldPosition;
      public float[] solvedParentLocalPosition;
      public float[] resolvedLocalPosition;
      public float[] localMatrixPosition;
   }
}
