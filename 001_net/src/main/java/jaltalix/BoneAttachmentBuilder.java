/*
 * Turns attachment descriptors into posed attached items for one model. buildAttachments resolves
 * each descriptor's parent bone through a BoneLookup cached per model pointer. It runs
 * AttachmentPoseCalc against that bone's rest position and packs the results into reusable flat
 * arrays. One native DataFlowBridge call then fills poseBuffer, and those values are read back
 * into AttachedItem records. The cache and the buffers are instance state kept between calls;
 * clearCache empties both.
 */
package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Builds attached item poses from attachment descriptors.
 * Per attachment, the bone index, position offset and rotation are packed
 * into flat arrays and passed to a single native call that computes all poses.
 *
 * Bone name lookups are cached per model pointer. The cache entry is rebuilt when
 * the bone count or the model path changes.
 */
public final class BoneAttachmentBuilder {

    // modelPtr → cached bone lookup data
    private final Map<Long, BoneLookup> boneCache = new HashMap<>();

    // Reusable packed buffers (resized as needed)
    private int[] boneIndices = new int[0];
    /**
     * Three floats (x, y, z) per packed attachment, sized by ensureBuffers.
     */
    private float[] positionBuffer = new float[0];
    /**
     * Four floats (x, y, z, w) per packed attachment, so a slot starts at count << 2.
     */
    private float[] rotationBuffer = new float[0];
    /**
     * Output of the native call: seven floats per attachment.
     */
    private float[] poseBuffer = new float[0];


    // same as buildAttachments without a model path
    private List<AttachedItem> buildAttachmentsDefault(long modelPtr, long boneBufferPtr, List<AttachmentDescriptor> descriptors) {
        // A null path normalizes to "", so the lookup loads no rest positions and restPositionOf
        // returns zeros for every bone.
        return buildAttachments(modelPtr, boneBufferPtr, null, descriptors);
    }




    /**
     * Builds attachment poses for all descriptors.
     * One Java pass to pack arrays, one native call to compute all poses,
     * one Java pass to build records.
     */
    public final List<AttachedItem> buildAttachments(long modelPtr, long boneBufferPtr,
                                               String pathKey,
                                               List<AttachmentDescriptor> descriptors) {
        // A zero pointer is treated as no model; the empty result is an immutable List.of().
        if (modelPtr == 0L || boneBufferPtr == 0L
                || descriptors == null || descriptors.isEmpty()) {
            return List.of();
        }

        // Queries the native bone count on every call, and reuses the cached entry only if both
        // the count and the normalized path still match.
        BoneLookup lookup = lookupBoneCache(modelPtr, boneBufferPtr, pathKey);
        if (lookup == null || lookup.boneCount <= 0) {
            return List.of();
        }


        // size the packed buffers for the descriptor list
        ensureBuffers(descriptors.size());

        // compute attachment pose at given transform parameters
        List<AttachmentDescriptor> valid = new ArrayList<>(descriptors.size());
        // count is the next free packed slot and advances only for descriptors whose parent bone
        // resolves, so it never exceeds descriptors.size(), the size ensureBuffers allocated.
        int count = 0;
        for (AttachmentDescriptor descriptor : descriptors) {
            if (descriptor == null || !descriptor.isUsable()) continue;

            // index of the parent bone
            int boneIndex = lookup.indexOfBone(descriptor.parent);
            // Descriptors whose parent bone name matches neither exactly nor after normalization
            // are dropped without notice.
            if (boneIndex < 0) continue;

            // Gets zeros when no rest positions were loaded or the bone was not found in the model
            // file.
            float[] parent = lookup.restPositionOf(boneIndex);
            Transform offset = descriptor.transform;
            AttachmentPoseCalc.BonePose pose = AttachmentPoseCalc.compute(parent, offset);

            // For the third kept descriptor (count 2), the position goes to 6..8 and the rotation
            // to 8..11.
            int positionBase = count * 3;
            int rotationBase = count << 2;
            boneIndices[count] = boneIndex;
            positionBuffer[positionBase]     = pose.posX;
            positionBuffer[positionBase + 1] = pose.posY;
            positionBuffer[positionBase + 2] = pose.posZ;
            rotationBuffer[rotationBase]     = pose.rotation.x;
            rotationBuffer[rotationBase + 1] = pose.rotation.y;
            rotationBuffer[rotationBase + 2] = pose.rotation.z;
            rotationBuffer[rotationBase + 3] = pose.rotation.w;

            // valid keeps the same order as the packed slots, so result index i maps back to its
            // descriptor.
            valid.add(descriptor);
            count++;
        }

        // No native call is made when every descriptor was skipped.
        if (count <= 0) {
            return List.of();
        }

        // final compute call onto poseBuffer
        DataFlowBridge.dfBoneBufferComputeAttachmentPoses(
                boneBufferPtr,
                boneIndices,
                positionBuffer,
                rotationBuffer,
                poseBuffer,
                count
        );

        // immutable AttachedItem records; each pose is 7 floats: position x y z, rotation x y z w
        List<AttachedItem> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            AttachmentDescriptor descriptor = valid.get(i);
            Transform transform = descriptor.transform;

            // For i = 1, offsets 7..9 are the position and 10..13 the rotation x, y, z, w.
            int src = i * 7;
            // The stored w at offset 6 is passed first, ahead of x, y, z at offsets 3 to 5; this
            // order has to match Quaternion's constructor.
            Quaternion rot = new Quaternion(
                    poseBuffer[src + 6],
                    poseBuffer[src + 3],
                    poseBuffer[src + 4],
                    poseBuffer[src + 5]
            );
            // Renormalizes the rotation produced by the native computation.
            rot.normalize();

            // The last three values come straight from the descriptor's transform fields m20, m21
            // and m22, not from the native output.
            result.add(new AttachedItem(
                    descriptor.key,
                    descriptor.equipModel,
                    descriptor.resourceModel,
                    poseBuffer[src],
                    poseBuffer[src + 1],
                    poseBuffer[src + 2],
                    rot,
                    transform.m20,
                    transform.m21,
                    transform.m22
            ));
        }

        // List.copyOf gives the caller an unmodifiable list.
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    /** Clears the bone cache and the packed buffers. */
    public final void clearCache() {
        // The next build then re-reads bone names and the model file and reallocates the buffers.
        boneCache.clear();
        boneIndices = new int[0];
        positionBuffer = new float[0];
        rotationBuffer = new float[0];
        poseBuffer = new float[0];
    }



    private BoneLookup lookupBoneCache(long modelPtr, long boneBufferPtr, String currentModel) {
        BoneLookup cached = boneCache.get(modelPtr);
        // This native call runs even on a cache hit.
        int boneCount = DataFlowBridge.dfBoneBufferCount(boneBufferPtr);
        String normalized = normalizePath(currentModel);
        if (cached != null
                && cached.boneCount == boneCount
                && Objects.equals(cached.getPathKey(), normalized)) {
            return cached;
        }

        // Initial capacity of twice the bone count.
        Map<String, Integer> byName = new HashMap<>(boneCount << 1);
        Map<String, Integer> byNormalizedName = new HashMap<>(boneCount << 1);
        for (int i = 0; i < boneCount; i++) {
            String boneName = DataFlowBridge.dfPmxGetBoneName(modelPtr, i);
            if (boneName == null || boneName.isBlank()) continue;
            // putIfAbsent keeps the lowest index for duplicate names; if bones 3 and 9 are both
            // "Arm", the lookup returns 3. "Arm " and "arm" share the normalized key "arm", and
            // the first one wins there too.
            byName.putIfAbsent(boneName, i);
            byNormalizedName.putIfAbsent(normalizeBoneName(boneName), i);
        }

        BoneLookup lookup = new BoneLookup(
                boneCount,
                byName,
                byNormalizedName,
                normalized,
                loadRestBonePositions(normalized, boneCount, byName, byNormalizedName)
        );
        // Overwrites any stale entry stored under the same pointer.
        boneCache.put(modelPtr, lookup);
        return lookup;
    }

    /**
     * Reallocates whenever a length differs, including when it shrinks, so each array length is
     * exactly count times its stride; unchanged sizes keep the old arrays and their old contents.
     */
    private void ensureBuffers(int count) {
        if (boneIndices.length != count) {
            boneIndices = new int[count];
        }
        int positionCount = count * 3;
        if (positionBuffer.length != positionCount) {
            positionBuffer = new float[positionCount];
        }
        int rotationCount = count << 2;
        if (rotationBuffer.length != rotationCount) {
            rotationBuffer = new float[rotationCount];
        }
        int poseCount = count * 7;
        if (poseBuffer.length != poseCount) {
            poseBuffer = new float[poseCount];
        }
    }

    static String normalizeBoneName(String name) {
        // Trimming and ROOT-locale lowercasing make matching independent of the default locale;
        // null becomes "".
        return name != null ? name.trim().toLowerCase(Locale.ROOT) : "";
    }

    private static String normalizePath(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }
        try {
            // Relative paths resolve against the working directory; if Path.of or resolution
            // throws, the trimmed raw string is used as the key.
            return Path.of(path).toAbsolutePath().normalize().toString();
        } catch (Exception ignored) {
            return path.trim();
        }
    }

    // rest positions (x, y, z per bone) read from the model file; unmatched bones stay at zero
    private static float[] loadRestBonePositions(String modelPath,
                                                 int boneCount,
                                                 Map<String, Integer> byName,
                                                 Map<String, Integer> byNormalizedName) {
        // An empty result means restPositionOf returns zeros for every bone.
        if (modelPath == null || modelPath.isBlank() || boneCount <= 0) {
            return new float[0];
        }
        try {
            List<Attachments.Attachment> scanned = Attachments.readBones(Path.of(modelPath));
            float[] restPositions = new float[boneCount * 3];
            boolean[] seen = new boolean[boneCount];
            for (Attachments.Attachment bone : scanned) {
                if (bone == null) {
                    continue;
                }
                // The index comes from an exact name match first, then a normalized match, and
                // finally the index stored in the scanned record.
                Integer index = byName.get(bone.boneName);
                if (index == null) {
                    index = byNormalizedName.get(normalizeBoneName(bone.boneName));
                }
                int boneIndex = index != null ? index : bone.boneIndex;
                // Indices outside 0..boneCount-1 are skipped instead of writing past the array.
                if (boneIndex < 0 || boneIndex >= boneCount) {
                    continue;
                }

                int baseIndex = boneIndex * 3;
                restPositions[baseIndex] = bone.bindX;
                restPositions[baseIndex + 1] = bone.bindY;
                restPositions[baseIndex + 2] = bone.bindZ;
                seen[boneIndex] = true;
            }
            // Bones not matched by any scanned record end with a zero rest position.
            for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
                if (seen[boneIndex]) {
                    continue;
                }
                int baseIndex = boneIndex * 3;
                restPositions[baseIndex] = 0.0f;
                restPositions[baseIndex + 1] = 0.0f;
                restPositions[baseIndex + 2] = 0.0f;
            }
            return restPositions;
        } catch (Exception e) {
            // Any failure reading the file is logged and yields an empty array, so attachments
            // still build using zero rest positions.
            System.err.println("[JaltaLix] Failed to load base rest bone positions for equipment attachment '"
                    + modelPath + "': " + e.getMessage());
            return new float[0];
        }
    }

    // fast lookup cache per pmx model pointer
    static final class BoneLookup {
        final int boneCount;
        private final Map<String, Integer> nameToIndex;
        private final Map<String, Integer> normalizedToIndex;
        final String pathKey;
        private final float[] restPositions;

        BoneLookup(int boneCount, Map<String, Integer> nameToIndex, Map<String, Integer> normalizedToIndex, String pathKey, float[] restPositions) {
            this.boneCount = boneCount;
            this.nameToIndex = nameToIndex;
            this.normalizedToIndex = normalizedToIndex;
            // A null key is stored as "", matching what normalizePath returns for a missing path.
            this.pathKey = pathKey != null ? pathKey : "";
            this.restPositions = restPositions != null ? restPositions : new float[0];
        }

        // model path key getter
        private String getPathKey() {
            return pathKey;
        }

        // index getter
        final int indexOfBone(String boneName) {
            int boneIndex = findBoneIndex(boneName);
            // Turns any negative result into -1.
            return boneIndex >= 0 ? boneIndex : -1;
        }
        private int findBoneIndex(String boneName) {
            if (boneName == null || boneName.isBlank()) {
                return -1;
            }
            Integer direct = nameToIndex.get(boneName);
            if (direct != null) {
                return direct;
            }
            // Falls back to the trimmed, lowercased name, so "  Head" finds a bone named "head".
            return normalizedToIndex.getOrDefault(BoneAttachmentBuilder.normalizeBoneName(boneName), -1);
        }

        // rest position x y z of a bone, zeros when unknown
        final float[] restPositionOf(int boneIndex) {
            if (boneIndex < 0) {
                return new float[]{0.0f, 0.0f, 0.0f};
            }
            int baseIndex = boneIndex * 3;
            // Guards both an empty array and an index beyond the loaded range; for 10 bones the
            // array holds 30 floats, so index 10 (base 30) returns zeros.
            if (baseIndex + 2 >= restPositions.length) {
                return new float[]{0.0f, 0.0f, 0.0f};
            }
            return new float[]{
                    restPositions[baseIndex],
                    restPositions[baseIndex + 1],
                    restPositions[baseIndex + 2]
            };
        }
    }
}
