package jaltalix;

import java.util.List;

/** Results of binding an equipment model's bones to the player's bones, as {@link FrameRecorder} records them. */
public final class SkeletalBinder {
   private SkeletalBinder() {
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
