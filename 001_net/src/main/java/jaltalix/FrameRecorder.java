/*
 * Keeps a fixed-size ring of the most recent recorded frames, each holding per-attachment pose
 * data captured while recording is on. A frame is built in steps that must come in order:
 * beginFrame opens a pending frame, recordAttachment and recordBones append attachments to it, and
 * commitFrame moves it into the ring. All state is static and shared by every caller. The ring is
 * read back oldest-first through getRecentFrames.
 */
package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class FrameRecorder {
   /**
    * Ring size; once 600 frames are committed, each new commit overwrites the oldest one.
    */
   private static final int CAPACITY = 600;
   /**
    * Volatile so that a toggle from setRecording is seen by the thread calling beginFrame and the
    * record methods.
    */
   private static volatile boolean recording = false;
   private static final RecordedFrame[] frames = new RecordedFrame[CAPACITY];
   /**
    * Slot the next commit writes to; it wraps to 0 after 599, so once the ring is full it also
    * marks the oldest frame.
    */
   private static int writeIndex = 0;
   private static int count = 0;
   /**
    * Sequence number given to each beginFrame while recording, including frames later dropped
    * without a commit; reset only by clearFrames.
    */
   private static int nextFrameIndex = 0;
   /**
    * Frame currently being filled, or null when no frame is open.
    */
   private static PendingFrame pending;

   private FrameRecorder() {
   }

   public static void beginFrame(long frameSerial, int physicsFrameId, double timestamp, float dt, String baseModelPath) {
      if (recording) {
         // Opening a new frame replaces any pending one that was not committed, and that frame's
         // attachments are lost.
         pending = new PendingFrame(nextFrameIndex++, frameSerial, physicsFrameId, timestamp, dt, baseModelPath);
      }
   }

   public static void commitFrame() {
      if (recording && pending != null) {
         // Puts the pending frame into the slot at writeIndex, replacing whatever frame was there.
         frames[writeIndex] = pending.toFrame();
         writeIndex = (writeIndex + 1) % CAPACITY;
         if (count < CAPACITY) {
            ++count;
         }

         // Clearing pending makes a second commitFrame without a new beginFrame do nothing.
         pending = null;
      }
   }

   /**
    * Turning recording off drops the open frame but keeps committed ones unless clear is true;
    * turning it on opens no frame, so record calls are ignored until the next beginFrame.
    */
   public static void setRecording(boolean enabled, boolean clear) {
      recording = enabled;
      if (clear) {
         clearFrames();
      }

      if (!enabled) {
         pending = null;
      }

   }

   /**
    * Empties the ring and restarts frame numbering at 0.
    */
   public static void clearFrames() {
      for(int i = 0; i < CAPACITY; ++i) {
         frames[i] = null;
      }

      writeIndex = 0;
      count = 0;
      nextFrameIndex = 0;
      pending = null;
   }

   public static int getCount() {
      return count;
   }

   /**
    * Returns up to maxFrames of the newest committed frames in commit order, oldest first; a
    * non-positive maxFrames or an empty ring gives an empty array.
    */
   public static RecordedFrame[] getRecentFrames(int maxFrames) {
      if (maxFrames > 0 && count > 0) {
         int size;
         RecordedFrame[] result = new RecordedFrame[size = Math.min(maxFrames, count)];
         // Adding CAPACITY keeps the index non-negative: with writeIndex 5, a full ring and
         // maxFrames 10, start is (5 - 10 + 600) % 600 = 595, so the result is slots 595 to 599
         // then 0 to 4.
         int start = (writeIndex - size + CAPACITY) % CAPACITY;

         for(int i = 0; i < size; ++i) {
            result[i] = frames[(start + i) % CAPACITY];
         }

         return result;
      } else {
         return new RecordedFrame[0];
      }
   }

   public static void recordAttachment(AttachedItem item, Matrix4f modelMatrix) {
      // Records a non-skeletal attachment: no parent bone, an empty descriptor transform, root
      // index -1 and no bindings or bones, only the model matrix.
      if (recording && pending != null && item != null && item.isValid()) {
         pending.attachments.add(new RecordedFrame.Attachment(item.key, item.equipModelPath, item.resourceModelPath, false, "", new float[0], matrixToArray(modelMatrix), -1, "", List.of(), List.of()));
      }
   }

   /**
    * Snapshots every bone of the model from its native bone buffer into a skeletal attachment on
    * the pending frame, together with the descriptor's bindings and, for bones that bindResult
    * covers, their binding debug values. Nothing happens when not recording, with no open frame,
    * or with a null descriptor or model.
    */
   public static void recordBones(AttachmentDescriptor descriptor, String equipModelPath, String resourceModelPath, Matrix4f modelMatrix, PmxModel model, SkeletalBinder.BindResult bindResult) {
      if (recording && pending != null && descriptor != null && model != null) {
         long modelHandle = model.pmxPtr;
         long boneBuffer = model.bonesPtr;
         int boneCount = model.boneCount;
         // A zero native handle or buffer, or a model with no bones, skips the attachment
         // entirely.
         if (modelHandle != 0L && boneBuffer != 0L && boneCount > 0) {
            float[] localPositions = new float[boneCount * 3];
            // Buffers are packed per bone: three floats for a position or scale and four for a
            // rotation, so bone i starts at i * 3 or i * 4 (boneCount << 2).
            float[] localRotations = new float[boneCount << 2];
            float[] localScales = new float[boneCount * 3];
            float[] worldPositions = new float[boneCount * 3];
            int[] parentIndices = new int[boneCount];
            DataFlowBridge.dfBoneBufferCopyLocalPositions(boneBuffer, localPositions, boneCount);
            DataFlowBridge.dfBoneBufferCopyLocalRotations(boneBuffer, localRotations, boneCount);
            BoneScaleBridge.copyLocalScales(boneBuffer, localScales, boneCount);
            DataFlowBridge.dfBoneBufferCopyWorldPositions(boneBuffer, worldPositions, boneCount);
            DataFlowBridge.dfPmxBoneParentIndices(modelHandle, parentIndices, boneCount);
            List bindings = new ArrayList(descriptor.bindings.size());

            for (AttachmentDescriptor.DescriptorBinding binding : descriptor.bindings) {
               if (binding != null) {
                  bindings.add(new RecordedFrame.BoneBinding(binding.key, binding.bone, binding.transform.toArray()));
               }
            }

            List bones = new ArrayList(boneCount);
            int rootIndex = -1;
            String rootName = "";
            // Copied so the caller's matrix is untouched; a null matrix becomes identity, which
            // leaves final positions equal to model-space ones.
            Matrix4f transform = modelMatrix != null ? new Matrix4f(modelMatrix) : new Matrix4f();
            Vector3f transformed = new Vector3f();
            Map debugByBone = new HashMap();
            // Indexes bind info by bone index; if two entries share an index, the later one wins.
            if (bindResult != null) {
               for (SkeletalBinder.BoneBindInfo info : bindResult.bones) {
                  if (info != null) {
                     debugByBone.put(info.boneIndex, info);
                  }
               }
            }

            for(int boneIndex = 0; boneIndex < boneCount; ++boneIndex) {
               String boneName = DataFlowBridge.dfPmxGetBoneName(modelHandle, boneIndex);
               int offset3 = boneIndex * 3;
               int offset4 = boneIndex << 2;
               float[] localPosition = new float[]{localPositions[offset3], localPositions[offset3 + 1], localPositions[offset3 + 2]};
               float[] localRotation = new float[]{localRotations[offset4], localRotations[offset4 + 1], localRotations[offset4 + 2], localRotations[offset4 + 3]};
               float[] localScale = new float[]{localScales[offset3], localScales[offset3 + 1], localScales[offset3 + 2]};
               float[] worldPosition = new float[]{worldPositions[offset3], worldPositions[offset3 + 1], worldPositions[offset3 + 2]};
               transformed.set(worldPosition[0], worldPosition[1], worldPosition[2]);
               // Applies the model matrix, translation included, to the model-space world position
               // to give finalWorldPosition.
               transform.transformPosition(transformed);
               float[] finalWorldPosition = new float[]{transformed.x, transformed.y, transformed.z};
               SkeletalBinder.BoneBindInfo info = (SkeletalBinder.BoneBindInfo)debugByBone.get(boneIndex);
               bones.add(new RecordedFrame.Bone(boneIndex, boneName, parentIndices[boneIndex], localPosition, localRotation, localScale, worldPosition, finalWorldPosition, info != null ? new RecordedFrame.BindingDebug(info.explicitBindingApplied, info.bindingParentBoneName, info.sourceLocalPosition, info.parentRelativeRestOffset, info.provisionalModelSpacePosition, info.provisionalModelSpaceWorldPosition, info.bindingJsonPmxWorldPosition, info.bindingModelSpaceOffset, info.boundParentWorldPosition, info.solvedModelSpaceWorldPosition, info.solvedParentLocalPosition, info.resolvedLocalPosition, info.localMatrixPosition) : null));
               // The root is the first bone with a negative parent index; if there is none,
               // rootIndex stays -1 and rootName stays empty.
               if (rootIndex < 0 && parentIndices[boneIndex] < 0) {
                  rootIndex = boneIndex;
                  if (boneName != null) {
                     rootName = boneName;
                  }
               }
            }

            pending.attachments.add(new RecordedFrame.Attachment(descriptor.key, equipModelPath, resourceModelPath, true, descriptor.parent, descriptor.transform.toArray(), matrixToArray(modelMatrix), rootIndex, rootName, bindings, bones));
         }
      }
   }

   /**
    * Flattens a matrix into 16 floats in JOML's column-major order; null gives 16 zeros.
    */
   private static float[] matrixToArray(Matrix4f matrix) {
      if (matrix == null) {
         return new float[16];
      } else {
         float[] values;
         matrix.get(values = new float[16]);
         return values;
      }
   }

   static final class PendingFrame {
      final int frameIndex;
      final long frameSerial;
      final int physicsFrameId;
      final double timestamp;
      final float dt;
      final String baseModelPath;
      final List<RecordedFrame.Attachment> attachments = new ArrayList();

      PendingFrame(int frameIndex, long frameSerial, int physicsFrameId, double timestamp, float dt, String baseModelPath) {
         this.frameIndex = frameIndex;
         this.frameSerial = frameSerial;
         this.physicsFrameId = physicsFrameId;
         this.timestamp = timestamp;
         this.dt = dt;
         // A null base model path is stored as an empty string.
         this.baseModelPath = baseModelPath != null ? baseModelPath : "";
      }

      private RecordedFrame toFrame() {
         return new RecordedFrame(this.frameIndex, this.frameSerial, this.physicsFrameId, this.timestamp, this.dt, this.baseModelPath, this.attachments);
      }
   }
}
