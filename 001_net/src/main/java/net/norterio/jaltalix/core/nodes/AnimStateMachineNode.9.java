package net.norterio.jaltalix.core.nodes;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;
import jaltalix.FrameBuffer;
import jaltalix.RenderState;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@NodeInfo(name = "Anim State Machine", category = "Animation")
public class AnimStateMachineNode extends Node {

	@In("BodyState")
	public Object inBodyState = null;

	@In("UpperBodyMode")
	public Object inUpperBodyMode = null;

	@In("RightActionState")
	public Object inRightActionState = null;

	@In("LeftActionState")
	public Object inLeftActionState = null;

	@Out("ExprState")
	public String outExprState = "";

	@Out("ExprVmd")
	public String outExprVmd = "";

	@Out("ExprLoop")
	public boolean outExprLoop = true;

	// ── Core state ──

	private transient List<LayerState> layerStates;

	// ── Transition phase enum ──

	public enum TransPhase {
		NONE,
		ENTERING,
		ACTIVE,
		EXITING
	}

	// Player layer state, kept apart from layerStates
	private final transient LayerState playerLayerState = new LayerState();

	// Output buffers (rolling: current + previous)
	private transient long outputBufPtr;
	private transient long prevOutputBufPtr;
	private transient long residualPmxBufPtr;  // residual PMX bone buffer
	private transient long sharedMorphBufPtr;  // shared morph buffer

	// Reusable JNI output arrays for HumanoidBuffer reads
	private transient float[] baseWorldRot;
	private transient float[] baseTposeRot;
	private transient int[] baseActive;
	private transient float[] basePos;
	private transient int[] baseValid;
	private transient float[] fkWorldRot;
	private transient float[] fkTposeRot;
	private transient int[] fkActive;
	private transient float[] fkPos;
	private transient int[] fkValid;

	private transient int pmxBoneCount = 0;
	private transient float[] layerPmxLocalRot;
	private transient float[] layerPmxLocalPos;
	private transient float[] layerPmxWorldRot;
	private transient float[] layerPmxWorldPos;

	// ── External condition keys ──

	private transient java.util.Set<String> activeExternalConditionKeys;

	// ── Provenance buffer infrastructure (only live when FrameBuffer.enabled) ──
	private transient int[] provenanceRoleToPmxBoneIndex;
	private transient String[] provenancePmxBoneNames;
	private transient int[] provenancePmxParentIndices;
	private transient byte[] provenanceWorldRotState;
	private transient long provenanceMappingPmxPtr;

	private static String getStringOrNull(JsonObject obj, String key) {
		if (!obj.has(key)) return null;
		JsonElement el = obj.get(key);
		if (el == null || el.isJsonNull()) return null;
		return el.getAsString();
	}

	// ── JSON condition parsing helpers ──

	private static Object parseConditionValue(JsonElement el) {
		if (el == null || el.isJsonNull()) return null;
		if (el.isJsonPrimitive()) {
			JsonPrimitive p = el.getAsJsonPrimitive();
			if (p.isBoolean()) return p.getAsBoolean();
			if (p.isNumber()) return p.getAsNumber();
			return p.getAsString();
		}
		if (el.isJsonArray()) {
			List<Object> list = new ArrayList<>();
			for (JsonElement item : el.getAsJsonArray()) {
				list.add(parseConditionValue(item));
			}
			return list;
		}
		return el.toString();
	}

	private static Object parseConditionValue(String key, JsonElement el) {
		return McStateDetectorNode.normalizeConditionValue(key, parseConditionValue(el));
	}

	// ── Provenance buffer recording (only live when FrameBuffer.enabled) ──

	/**
	 * Record per-layer rendering state to the active provenance buffer.
	 */
	private void recordProvenanceLayerStates(FrameContext ctx, long pmxPtr) {
		if (!FrameBuffer.enabled) return;

		// Set upstream names from current input values
		FrameBuffer.setNames(
			inBodyState instanceof String s ? s : null,
			inUpperBodyMode instanceof String s ? s : null,
			inRightActionState instanceof String s ? s : null,
			inLeftActionState instanceof String s ? s : null);

		// Set output labels
		FrameBuffer.setLabels(outExprState, outExprVmd, outExprLoop);

		// Record per-layer state
		for (int i = 0; i < layerStates.size(); i++) {
			LayerState ls = layerStates.get(i);
			RenderState.Label lr = FrameBuffer.obtainEntry(i);
			if (lr == null) continue;
			lr.text = ls.config.name;
			lr.tooltip = ls.config.blendMode;
			lr.icon = ls.currentState;
			lr.tag = ls.currentSource;
			lr.status = ls.prevSource;
			lr.bold = ls.inTransition;
			lr.italic = ls.fadingOut;
			lr.width = ls.blendTimer;
			lr.height = ls.effectiveCrossfadeTime;
			lr.padding = computeLayerAlpha(ls);
			lr.spacing = ls.currentBlendWeight;
			lr.centered = ls.active;
			lr.heading = ls.loadedVmdPath;
			if (ls.motionCtxPtr != 0) {
				lr.posX = DataFlowBridge.dfMotionCtxGetFrame(ls.motionCtxPtr); // vmdFrame
				lr.posY = ls.totalFrames; // vmdTotal
			}
		}
	}

	/**
	 * Record the base pose.
	 */
	private void recordProvenanceBasePose(long basePoseBufPtr) {
		if (!FrameBuffer.enabled) return;

		DataFlowBridge.dfHumanoidBufferGetRotations(basePoseBufPtr, baseWorldRot, baseTposeRot, baseActive, 56);
		DataFlowBridge.dfHumanoidBufferGetPositions(basePoseBufPtr, basePos, baseValid, 56);
		FrameBuffer.addBones("AnimSM.base", "mm3", 1.0f,
			baseWorldRot, basePos, baseActive, null);
	}

	/**
	 * Record per-layer VMD blend outputs.
	 */
	private void recordProvenanceLayerBlend(int layerIdx, LayerState ls,
	                                         float alpha, String layerName) {
		if (!FrameBuffer.enabled) return;
		if (ls.humanoidBufPtr == 0) return;

		String tag = "AnimSM." + (ls.config.name != null ? ls.config.name : ("layer" + layerIdx)) + "_" + layerName;
		String src;
		if (ls.loadedVmdPath != null) {
			String fileName = ls.loadedVmdPath;
			int lastSep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
			if (lastSep >= 0) fileName = fileName.substring(lastSep + 1);
			float frame = (ls.motionCtxPtr != 0)
				? DataFlowBridge.dfMotionCtxGetFrame(ls.motionCtxPtr) : 0.0f;
			src = "vmd:" + fileName + "@" + String.format("%.1f", frame) + "f/" + ls.totalFrames + "f";
		} else {
			src = "fk:" + ls.currentSource;
		}

		DataFlowBridge.dfHumanoidBufferGetRotations(ls.humanoidBufPtr, fkWorldRot, fkTposeRot, fkActive, 56);
		DataFlowBridge.dfHumanoidBufferGetPositions(ls.humanoidBufPtr, fkPos, fkValid, 56);

		if (ls.bonesPtr != 0 && pmxBoneCount > 0
				&& provenanceRoleToPmxBoneIndex != null
				&& layerPmxLocalRot != null && layerPmxLocalPos != null
				&& layerPmxWorldRot != null && layerPmxWorldPos != null) {
			DataFlowBridge.dfBoneBufferCopyLocalRotations(ls.bonesPtr, layerPmxLocalRot, pmxBoneCount);
			DataFlowBridge.dfBoneBufferCopyLocalPositions(ls.bonesPtr, layerPmxLocalPos, pmxBoneCount);
			DataFlowBridge.dfBoneBufferCopyWorldPositions(ls.bonesPtr, layerPmxWorldPos, pmxBoneCount);
			computePmxWorldRotations(layerPmxLocalRot, layerPmxWorldRot);
			FrameBuffer.addBonesWithPmx(tag, src, alpha, fkWorldRot, fkPos,
				fkActive, ls.config.boneMask,
				provenanceRoleToPmxBoneIndex,
				provenancePmxBoneNames, layerPmxLocalRot, layerPmxLocalPos, layerPmxWorldRot, layerPmxWorldPos);
		} else {
			FrameBuffer.addBones(tag, src, alpha, fkWorldRot, fkPos,
				fkActive, ls.config.boneMask);
		}
	}

	/**
	 * Record the final output buffer, bone by bone.
	 */
	private void recordProvenanceFinalOutput(long outputHbufPtr) {
		if (!FrameBuffer.enabled) return;

		DataFlowBridge.dfHumanoidBufferGetRotations(outputHbufPtr, baseWorldRot, baseTposeRot, baseActive, 56);
		DataFlowBridge.dfHumanoidBufferGetPositions(outputHbufPtr, basePos, baseValid, 56);

		for (int i = 0; i < 56; i++) {
			int ri = i * 4;
			int pi = i * 3;
			FrameBuffer.setBoneState(i, baseActive[i] != 0,
				baseWorldRot[ri], baseWorldRot[ri + 1], baseWorldRot[ri + 2], baseWorldRot[ri + 3],
				basePos[pi], basePos[pi + 1], basePos[pi + 2]);
		}
	}

	// ── Provenance PMX mapping helpers ──

	private void ensureProvenanceSourceMapping(HumanoidSkelHandle anchorHumanoid, long mappingPmxPtr) {
		if (anchorHumanoid == null || !anchorHumanoid.isValid() || mappingPmxPtr == 0 || pmxBoneCount <= 0) return;
		int[] roleToBone = anchorHumanoid.getBoneMapping();
		if (roleToBone == null || roleToBone.length == 0)
			roleToBone = DataFlowBridge.dfHumanoidDetect(mappingPmxPtr);
		int[] normalized = new int[56];
		java.util.Arrays.fill(normalized, -1);
		if (roleToBone != null) System.arraycopy(roleToBone, 0, normalized, 0, Math.min(56, roleToBone.length));

		boolean sameMapping = provenanceMappingPmxPtr == mappingPmxPtr;
		boolean samePerm = provenanceRoleToPmxBoneIndex != null && java.util.Arrays.equals(provenanceRoleToPmxBoneIndex, normalized);
		boolean hasNames = provenancePmxBoneNames != null && provenancePmxBoneNames.length == pmxBoneCount;
		boolean hasParents = provenancePmxParentIndices != null && provenancePmxParentIndices.length == pmxBoneCount;
		if (sameMapping && samePerm && hasNames && hasParents) return;

		provenanceRoleToPmxBoneIndex = normalized;
		if (!sameMapping || provenancePmxBoneNames == null || provenancePmxBoneNames.length != pmxBoneCount) {
			provenancePmxBoneNames = new String[pmxBoneCount];
			for (int i = 0; i < pmxBoneCount; i++) {
				String n = DataFlowBridge.dfPmxGetBoneName(mappingPmxPtr, i);
				provenancePmxBoneNames[i] = n != null ? n : "";
			}
		}
		if (!sameMapping || provenancePmxParentIndices == null || provenancePmxParentIndices.length != pmxBoneCount) {
			provenancePmxParentIndices = new int[pmxBoneCount];
			DataFlowBridge.dfPmxBoneParentIndices(mappingPmxPtr, provenancePmxParentIndices, pmxBoneCount);
		}
		if (provenanceWorldRotState == null || provenanceWorldRotState.length != pmxBoneCount)
			provenanceWorldRotState = new byte[pmxBoneCount];
		provenanceMappingPmxPtr = mappingPmxPtr;
	}

	private void computePmxWorldRotations(float[] localRot, float[] worldRot) {
		if (localRot == null || worldRot == null || provenancePmxParentIndices == null || provenanceWorldRotState == null || pmxBoneCount <= 0) return;
		java.util.Arrays.fill(provenanceWorldRotState, (byte) 0);
		for (int i = 0; i < pmxBoneCount; i++) computePmxWorldRotation(i, localRot, worldRot);
	}

	// State per bone: 0 = not visited, 1 = in progress (cycle), 2 = done
	private void computePmxWorldRotation(int idx, float[] localRot, float[] worldRot) {
		if (idx < 0 || idx >= pmxBoneCount) return;
		byte state = provenanceWorldRotState[idx];
		if (state == 2) return;
		int off = idx << 2;
		if (state == 1) {
			worldRot[off] = localRot[off]; worldRot[off + 1] = localRot[off + 1];
			worldRot[off + 2] = localRot[off + 2]; worldRot[off + 3] = localRot[off + 3];
			normalizeQuat(worldRot, off); provenanceWorldRotState[idx] = 2; return;
		}
		provenanceWorldRotState[idx] = 1;
		int pi = provenancePmxParentIndices[idx];
		if (pi < 0 || pi >= pmxBoneCount || pi == idx) {
			worldRot[off] = localRot[off]; worldRot[off + 1] = localRot[off + 1];
			worldRot[off + 2] = localRot[off + 2]; worldRot[off + 3] = localRot[off + 3];
			normalizeQuat(worldRot, off); provenanceWorldRotState[idx] = 2; return;
		}
		computePmxWorldRotation(pi, localRot, worldRot);
		int po = pi << 2;
		quatMul(worldRot[po], worldRot[po+1], worldRot[po+2], worldRot[po+3],
			localRot[off], localRot[off+1], localRot[off+2], localRot[off+3], worldRot, off);
		normalizeQuat(worldRot, off); provenanceWorldRotState[idx] = 2;
	}

	// ── SLERP / blend helpers ──

	private static float smoothstep(float t) {
		float clamped = Math.max(0f, Math.min(1f, t));
		return clamped * clamped * (3f - 2f * clamped);
	}

	static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

	private static float lerp(float a, float b, float t) {
		t = clamp01(t);
		return a + (b - a) * t;
	}

	/**
	 * SLERP between two quaternions with hemisphere selection.
	 * t=0→a, t=1→b.  Result written as xyzw to out[off..off+3].
	 */
	private static void slerp(float ax, float ay, float az, float aw,
							  float bx, float by, float bz, float bw,
							  float t, float[] out, int off) {
		float dot = ax * bx + ay * by + az * bz + aw * bw;
		if (dot < 0f) { bx = -bx; by = -by; bz = -bz; bw = -bw; dot = -dot; }
		float k0, k1;
		if (dot > 0.9995f) { k0 = 1.0f - t; k1 = t; }
		else {
			float angle = (float) Math.acos(dot);
			float sinA = (float) Math.sin(angle);
			k0 = (float) Math.sin((1.0f - t) * angle) / sinA;
			k1 = (float) Math.sin(t * angle) / sinA;
		}
		out[off] = k0*ax + k1*bx; out[off+1] = k0*ay + k1*by;
		out[off+2] = k0*az + k1*bz; out[off+3] = k0*aw + k1*bw;
	}

	/** SLERP without hemisphere check; the result is normalized. */
	private static void slerpNoFlip(float ax, float ay, float az, float aw,
									float bx, float by, float bz, float bw,
									float t, float[] out, int off) {
		float dot = Math.max(-1f, Math.min(1f, ax * bx + ay * by + az * bz + aw * bw));
		float k0, k1;
		if (Math.abs(dot) > 0.9995f) { k0 = 1.0f - t; k1 = t; }
		else {
			float angle = (float) Math.acos(dot);
			float sinA = (float) Math.sin(angle);
			k0 = (float) Math.sin((1.0f - t) * angle) / sinA;
			k1 = (float) Math.sin(t * angle) / sinA;
		}
		out[off] = k0*ax + k1*bx; out[off+1] = k0*ay + k1*by;
		out[off+2] = k0*az + k1*bz; out[off+3] = k0*aw + k1*bw;
		normalizeQuat(out, off);
	}

	private static float quatDot(float ax, float ay, float az, float aw,
								 float bx, float by, float bz, float bw) {
		return ax * bx + ay * by + az * bz + aw * bw;
	}

	/**
	 * Hamilton quaternion product: (ax,ay,az,aw) * (bx,by,bz,bw).
	 * Result written as xyzw to out[off..off+3].
	 */
	private static void quatMul(float ax, float ay, float az, float aw,
								float bx, float by, float bz, float bw,
								float[] out, int off) {
		float ow = aw * bw - ax * bx - ay * by - az * bz;
		float ox = aw * bx + ax * bw + ay * bz - az * by;
		float oy = aw * by - ax * bz + ay * bw + az * bx;
		float oz = aw * bz + ax * by - ay * bx + az * bw;
		out[off] = ox; out[off+1] = oy; out[off+2] = oz; out[off+3] = ow;
	}

	private static void normalizeQuat(float[] q, int off) {
		float x = q[off], y = q[off+1], z = q[off+2], w = q[off+3];
		float len = (float) Math.sqrt(x*x + y*y + z*z + w*w);
		if (len <= 1e-8f) { q[off] = 0; q[off+1] = 0; q[off+2] = 0; q[off+3] = 1; return; }
		float inv = 1.0f / len;
		q[off] = x * inv; q[off+1] = y * inv; q[off+2] = z * inv; q[off+3] = w * inv;
	}

	private void destroyAllLayers() {
		if (layerStates != null) {
			for (LayerState ls : layerStates) {
				destroyLayerVmd(ls);
				if (ls.bonesPtr != 0)     { DataFlowBridge.dfBoneBufferDestroy(ls.bonesPtr);            ls.bonesPtr = 0; }
				if (ls.prevBonesPtr != 0) { DataFlowBridge.dfBoneBufferDestroy(ls.prevBonesPtr);        ls.prevBonesPtr = 0; }
				if (ls.humanoidBufPtr != 0) { DataFlowBridge.dfHumanoidBufferDestroy(ls.humanoidBufPtr); ls.humanoidBufPtr = 0; }
				if (ls.prevHumanoidBufPtr != 0) { DataFlowBridge.dfHumanoidBufferDestroy(ls.prevHumanoidBufPtr); ls.prevHumanoidBufPtr = 0; }
			}
		}
		// Clean up player layer state
		destroyLayerVmd(playerLayerState);
		if (playerLayerState.bonesPtr != 0)     { DataFlowBridge.dfBoneBufferDestroy(playerLayerState.bonesPtr);            playerLayerState.bonesPtr = 0; }
		if (playerLayerState.prevBonesPtr != 0) { DataFlowBridge.dfBoneBufferDestroy(playerLayerState.prevBonesPtr);        playerLayerState.prevBonesPtr = 0; }
		if (playerLayerState.humanoidBufPtr != 0) { DataFlowBridge.dfHumanoidBufferDestroy(playerLayerState.humanoidBufPtr); playerLayerState.humanoidBufPtr = 0; }
		if (playerLayerState.prevHumanoidBufPtr != 0) { DataFlowBridge.dfHumanoidBufferDestroy(playerLayerState.prevHumanoidBufPtr); playerLayerState.prevHumanoidBufPtr = 0; }
	}

	private void resetPlayerLayerState() {
		playerLayerState.config = null;
		playerLayerState.currentState = null;
		playerLayerState.currentSource = "fk";
		playerLayerState.prevSource = "fk";
		playerLayerState.blendTimer = 0f;
		playerLayerState.inTransition = false;
		playerLayerState.active = false;
		playerLayerState.fadingOut = false;
		playerLayerState.transPhase = TransPhase.NONE;
		playerLayerState.pendingState = null;
		playerLayerState.pendingSource = null;
		playerLayerState.debouncedState = null;
		playerLayerState.debounceTimer = 0f;
		playerLayerState.currentSubIndex = -1;
		playerLayerState.lastSubIndex = -1;
		playerLayerState.subTimer = 0f;
		playerLayerState.vmdPtr = 0;
		playerLayerState.motionCtxPtr = 0;
		playerLayerState.loadedVmdPath = null;
		playerLayerState.totalFrames = 0;
		playerLayerState.singleFramePoseHold = false;
		playerLayerState.finished = false;
		playerLayerState.currentLoop = true;
		playerLayerState.currentBlendWeight = 1.0f;
		playerLayerState.prevBlendWeight = 1.0f;
		playerLayerState.bonesPtr = 0;
		playerLayerState.prevBonesPtr = 0;
		playerLayerState.humanoidBufPtr = 0;
		playerLayerState.prevHumanoidBufPtr = 0;
		playerLayerState.fkHipsYDelta = 0f;
		playerLayerState.effectiveCrossfadeTime = 0f;
		playerLayerState.postFinishFromState = null;
		playerLayerState.pendingDeactivation = false;
		playerLayerState.sampledMorphs = java.util.List.of();
		playerLayerState.sampledMorphFrame = 0f;
		playerLayerState.prevSampledStateName = null;
		playerLayerState.prevSampledVmdPath = null;
		playerLayerState.prevSampledLoop = true;
		playerLayerState.prevSampledPriority = 0;
		playerLayerState.prevSampledMorphs = java.util.List.of();
		playerLayerState.prevSampledMorphFrame = 0f;
	}

	@Override
	public void destroy() {
		destroyAllLayers();
		if (outputBufPtr != 0)     { DataFlowBridge.dfHumanoidBufferDestroy(outputBufPtr);             outputBufPtr = 0; }
		if (prevOutputBufPtr != 0) { DataFlowBridge.dfHumanoidBufferDestroy(prevOutputBufPtr);         prevOutputBufPtr = 0; }
		if (residualPmxBufPtr != 0) { DataFlowBridge.dfBoneBufferDestroy(residualPmxBufPtr);           residualPmxBufPtr = 0; }
		if (sharedMorphBufPtr != 0) { DataFlowBridge.dfMorphBufferDestroy(sharedMorphBufPtr);           sharedMorphBufPtr = 0; }
		if (activeExternalConditionKeys != null) activeExternalConditionKeys.clear();
		provenanceRoleToPmxBoneIndex = null;
		provenancePmxBoneNames = null;
		provenancePmxParentIndices = null;
		provenanceWorldRotState = null;
		provenanceMappingPmxPtr = 0;
	}

}
