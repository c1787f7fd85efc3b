package net.norterio.jaltalix.core.nodes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@NodeInfo(
		name = "Anim State Machine",
		category = "Animation"
)
public class AnimStateMachineNode extends Node {
	@In("BodyState") public Object inBodyState = null;
	@In("UpperBodyMode") public Object inUpperBodyMode = null;
	@In("RightActionState") public Object inRightActionState = null;
	@In("LeftActionState") public Object inLeftActionState = null;
	@In("ExternalConditions") public Object inExternalConditions = null;
	@Out("ExprState") public String outExprState = "";
	@Out("ExprVmd") public String outExprVmd = "";
	@Out("ExprLoop") public boolean outExprLoop = true;
	@Out("ExprStack") public Object outExprStack = List.of();
	@Out("ExprStackJson") public String outExprStackJson = "[]";
	private transient List<LayerState> layerStates;

	public static class Condition {
		public String param;
		public String op;
		public Object value;

		public Condition(String param, String op, Object value) {
			this.param = param;
			this.op = op;
			this.value = value;
		}

		@Override
		public String toString() {
			return param + " " + op + " " + McStateDetectorNode.describeConditionValue(param, value);
		}
	}

	public static class PostFinishConfig {
		public Condition condition;
		public String stateIfTrue;
		public String stateIfFalse;
		public float crossfadeTime = -1f;
		public Map<String, Object> contextWrites;
	}

	public record MorphSample(int index, float weight) {}
	public record RuntimeStateSnapshot(String bodyState, String upperBodyMode, String rightActionState, String leftActionState) {
		public RuntimeStateSnapshot {
			bodyState = bodyState == null ? "" : bodyState;
			upperBodyMode = upperBodyMode == null ? "" : upperBodyMode;
			rightActionState = rightActionState == null ? "" : rightActionState;
			leftActionState = leftActionState == null ? "" : leftActionState;
		}
	}
	public record ExpressionRequest(
			String stateName,
			String vmdPath,
			boolean loop,
			int priority,
			String blendMode,
			float weight,
			float frame,
			boolean frameSynced,
			List<MorphSample> sampledMorphs) {}

	public static class LayerConfig {
		public String name;
		public String stateInput;
		public String blendMode;
		public boolean[] boneMask;
		public float crossfadeTime;
		public float transitionDebounce;
		public String defaultSource;
		public boolean autoReturn;
		public String enterVmd;
		public String exitVmd;
		public Map<String, StateEntry> states = new LinkedHashMap<>();
	}
	private transient Set<String> activeExternalConditionKeys;

	private Object resolvePlayerDirectPmxOutput(long skelPtr) {
		if (skelPtr == 0L || layerStates == null || layerStates.isEmpty()) return null;
		if (!readPlayerOverrideRequest().active()) return null;
		for (LayerState layer : layerStates) {
			if (layer == null || layer.config == null || layer.bonesPtr == 0L) continue;
			if (!"player_only_playback".equals(layer.config.name) || !layer.active || !"fk".equals(layer.currentSource)) continue;
			StateEntry entry = layer.currentState != null ? layer.config.states.get(layer.currentState) : null;
			if (!isPlayerPlaybackEntry(entry)) continue;
			return new PmxSkelHandle(skelPtr, layer.bonesPtr, layer.motionCtxPtr, true);
		}
		return null;
	}

	private Object resolveSleepDirectPmxOutput(long skelPtr) {
		if (skelPtr == 0L || layerStates == null || layerStates.isEmpty()) return null;
		for (LayerState layer : layerStates) {
			if (!isBodyCrossfadeLayer(layer) || layer.bonesPtr == 0L || !layer.active) continue;
			if (!"fk".equals(layer.currentSource) || !"sleep".equals(layer.currentState)) continue;
			return new PmxSkelHandle(skelPtr, layer.bonesPtr, layer.motionCtxPtr, false);
		}
		return null;
	}

	private static boolean shouldUseSleepDirectOutput(FrameContext ctx, RuntimeStateSnapshot runtimeState) {
		if (runtimeState != null && "sleep".equals(runtimeState.bodyState())) return true;
		return ctx != null && Boolean.TRUE.equals(ctx.get("mc.sleeping"));
	}

	private void updateExpressionOutputs(FrameContext ctx) {
		outExprState = "";
		outExprVmd = "";
		outExprLoop = true;
		List<ExpressionRequest> stack = new ArrayList<>();
		int bestPriority = Integer.MIN_VALUE;
		for (LayerState ls : layerStates) {
			if (ls == null || ls.config == null) continue;
			if ("ExpressionState".equals(ls.config.stateInput)) {
				float alpha = computeLayerAlpha(ls);
				for (Map.Entry<String, StateEntry> e : ls.config.states.entrySet()) {
					StateEntry s = e.getValue();
					if (s == null || !evaluateConditions(s.conditions, s.conditionMode, ctx)) continue;
					ExpressionRequest request = buildActiveStateExpressionRequest(e.getKey(), s, alpha, null);
					if (request == null) continue;
					stack.add(request);
					if (request.priority() >= bestPriority) {
						bestPriority = request.priority();
						outExprState = request.stateName();
						outExprVmd = request.vmdPath();
						outExprLoop = request.loop();
					}
				}
				continue;
			}
			appendLayerMotionExpressionRequests(stack, ls);
			if (ls.currentState == null || ls.currentState.isBlank()) continue;
			StateEntry activeEntry = ls.config.states.get(ls.currentState);
			if (activeEntry == null) continue;
			ExpressionRequest request = buildActiveStateExpressionRequest(ls.currentState, activeEntry, computeLayerAlpha(ls), ls);
			if (request == null) continue;
			stack.add(request);
			if (request.priority() >= bestPriority) {
				bestPriority = request.priority();
				outExprState = request.stateName();
				outExprVmd = request.vmdPath();
				outExprLoop = request.loop();
			}
		}
		stack.sort(Comparator.comparingInt(ExpressionRequest::priority));
		if (!stack.isEmpty()) {
			ExpressionRequest top = stack.get(stack.size() - 1);
			outExprState = top.stateName();
			outExprVmd = top.vmdPath();
			outExprLoop = top.loop();
		}
		outExprStack = List.copyOf(stack);
		outExprStackJson = expressionStackToJson(stack);
	}

	private void appendLayerMotionExpressionRequests(List<ExpressionRequest> stack, LayerState ls) {
		if (stack == null || ls == null || ls.config == null) return;
		float alpha = computeLayerAlpha(ls);
		if ("overlay".equals(ls.config.blendMode)) {
			float currentExprWeight = ls.motionCtxPtr != 0
					? alpha * sourceFkFactor(ls.currentSource, ls.currentBlendWeight)
					: 0f;
			float outgoingExprWeight = 0f;
			if (ls.fadingOut) {
				if (currentExprWeight <= 0.001f && ls.prevHumanoidBufPtr != 0 && "fk".equals(ls.currentSource)) {
					outgoingExprWeight = alpha * sourceFkFactor(ls.currentSource, ls.currentBlendWeight);
				}
			} else if (ls.inTransition && ls.prevHumanoidBufPtr != 0 && "fk".equals(ls.prevSource)) {
				outgoingExprWeight = (1f - alpha) * sourceFkFactor(ls.prevSource, ls.prevBlendWeight);
			}
			addSampledMotionExpressionRequest(
					stack,
					ls.prevSampledStateName,
					ls.prevSampledVmdPath,
					ls.prevSampledLoop,
					ls.prevSampledPriority,
					resolveStateExprBlendMode(ls, ls.prevSampledStateName),
					outgoingExprWeight,
					ls.prevSampledMorphFrame,
					ls.prevSampledMorphs);
			addSampledMotionExpressionRequest(
					stack,
					ls.currentState,
					ls.loadedVmdPath,
					ls.currentLoop,
					resolveStatePriority(ls),
					resolveStateExprBlendMode(ls, ls.currentState),
					currentExprWeight,
					ls.sampledMorphFrame,
					ls.sampledMorphs);
			return;
		}
		float adjustedAlpha = computeCrossfadeFkFactor(ls, alpha);
		addSampledMotionExpressionRequest(
				stack,
				ls.currentState,
				ls.loadedVmdPath,
				ls.currentLoop,
				resolveStatePriority(ls),
				resolveStateExprBlendMode(ls, ls.currentState),
				adjustedAlpha,
				ls.sampledMorphFrame,
				ls.sampledMorphs);
	}

	private void addSampledMotionExpressionRequest(
			List<ExpressionRequest> stack,
			String stateName,
			String vmdPath,
			boolean loop,
			int priority,
			String blendMode,
			float weight,
			float frame,
			List<MorphSample> sampledMorphs) {
		if (stack == null || sampledMorphs == null || sampledMorphs.isEmpty()) return;
		if (vmdPath == null || vmdPath.isBlank()) return;
		float appliedWeight = clamp01(weight);
		if (appliedWeight <= 0.001f) return;
		stack.add(new ExpressionRequest(
				stateName,
				vmdPath,
				loop,
				priority,
				normalizeExprBlendMode(blendMode),
				appliedWeight,
				frame,
				true,
				List.copyOf(sampledMorphs)));
	}

	private int resolveStatePriority(LayerState ls) {
		if (ls == null || ls.config == null || ls.currentState == null || ls.currentState.isBlank()) return 0;
		StateEntry entry = ls.config.states.get(ls.currentState);
		return entry != null ? entry.priority : 0;
	}

	private String resolveStateExprBlendMode(LayerState ls, String stateName) {
		if (ls == null || ls.config == null || stateName == null || stateName.isBlank()) return "override";
		StateEntry entry = ls.config.states.get(stateName);
		return entry != null ? normalizeExprBlendMode(entry.exprBlendMode) : "override";
	}

	private ExpressionRequest buildActiveStateExpressionRequest(String stateName, StateEntry entry, float alpha, LayerState ls) {
		if (entry == null || entry.exprVmd == null || entry.exprVmd.isBlank()) return null;
		String exprVmd = resolveRuntimeVmdPath(entry.exprVmd);
		if (exprVmd == null || exprVmd.isBlank()) return null;
		if (ls != null
				&& ls.sampledMorphs != null
				&& !ls.sampledMorphs.isEmpty()
				&& exprVmd.equals(ls.loadedVmdPath)) {
			return null;
		}
		float appliedWeight = clamp01(alpha * entry.blendWeight);
		if (appliedWeight <= 0.001f) return null;
		return new ExpressionRequest(
				stateName,
				exprVmd,
				entry.exprLoop,
				entry.priority,
				normalizeExprBlendMode(entry.exprBlendMode),
				appliedWeight,
				0f,
				false,
				List.of());
	}

	private static String normalizeExprBlendMode(String mode) {
		return "blend".equalsIgnoreCase(mode) ? "blend" : "override";
	}

	private static String expressionStackToJson(List<ExpressionRequest> stack) {
		JsonArray arr = new JsonArray();
		for (ExpressionRequest entry : stack) {
			JsonObject object = new JsonObject();
			object.addProperty("stateName", entry.stateName());
			object.addProperty("vmdPath", entry.vmdPath());
			object.addProperty("loop", entry.loop());
			object.addProperty("priority", entry.priority());
			object.addProperty("blendMode", entry.blendMode());
			object.addProperty("weight", entry.weight());
			object.addProperty("frame", entry.frame());
			object.addProperty("frameSynced", entry.frameSynced());
			if (entry.sampledMorphs() != null && !entry.sampledMorphs().isEmpty()) {
				JsonArray morphs = new JsonArray();
				for (MorphSample morph : entry.sampledMorphs()) {
					JsonObject morphObject = new JsonObject();
					morphObject.addProperty("index", morph.index());
					morphObject.addProperty("weight", morph.weight());
					morphs.add(morphObject);
				}
				object.add("sampledMorphs", morphs);
			}
			arr.add(object);
		}
		return arr.toString();
	}

	private String selectLayerState(LayerState ls, FrameContext ctx) {
		LayerConfig config = ls.config;
		if (shouldSuppressPlayerPlaybackLayer(config)) return null;
		String runtimeSelection = resolveRuntimeOverrideState(config);
		if (runtimeSelection != null) return runtimeSelection;
		if (usesConditionDrivenSelection(config)) {
			return selectByConditions(config, ctx);
		}
		String inputState = readStateInput(config.stateInput);
		return resolveRequestedState(config, inputState);
	}

	private String selectLayerStateExcluding(LayerState ls, FrameContext ctx, String excludedState) {
		LayerConfig config = ls.config;
		if (shouldSuppressPlayerPlaybackLayer(config)) return null;
		String runtimeSelection = resolveRuntimeOverrideState(config);
		if (runtimeSelection != null) {
			if (Objects.equals(runtimeSelection, excludedState)) return null;
			return runtimeSelection;
		}
		if (usesConditionDrivenSelection(config)) {
			String best = null;
			int bestPrio = Integer.MIN_VALUE;
			for (Map.Entry<String, StateEntry> e : config.states.entrySet()) {
				if (e.getKey().equals(excludedState)) continue;
				StateEntry s = e.getValue();
				if (s.priority > bestPrio && evaluateConditions(s.conditions, s.conditionMode, ctx)) {
					best = e.getKey();
					bestPrio = s.priority;
				}
			}
			return best;
		}
		String requestedState = resolveRequestedState(config, readStateInput(config.stateInput));
		if (Objects.equals(requestedState, excludedState)) return null;
		return requestedState;
	}

	private static String resolveRequestedState(LayerConfig config, String rawState) {
		if (config == null || rawState == null || rawState.isBlank()) return null;
		return config.states.containsKey(rawState) ? rawState : null;
	}

	private boolean usesConditionDrivenSelection(LayerConfig config) {
		if (config == null) return false;
		if ("ExpressionState".equals(config.stateInput)) return true;
		for (StateEntry entry : config.states.values()) {
			if (entry.conditions != null && !entry.conditions.isEmpty()) return true;
		}
		return false;
	}

	private String selectByConditions(LayerConfig config, FrameContext ctx) {
		String best = null; int bestPrio = Integer.MIN_VALUE;
		for (Map.Entry<String, StateEntry> e : config.states.entrySet()) {
			StateEntry s = e.getValue();
			if (s.priority > bestPrio && evaluateConditions(s.conditions, s.conditionMode, ctx)) {
				best = e.getKey(); bestPrio = s.priority;
			}
		}
		return best;
	}

	private boolean evaluateConditions(List<Condition> conds, String conditionMode, FrameContext ctx) {
		if (conds == null || conds.isEmpty()) return true;
		if ("or".equals(normalizeConditionMode(conditionMode))) {
			for (Condition c : conds) {
				if (evaluateCondition(c, ctx.get(c.param))) return true;
			}
			return false;
		}
		for (Condition c : conds) { if (!evaluateCondition(c, ctx.get(c.param))) return false; }
		return true;
	}

	private static String normalizeConditionMode(String mode) {
		if (mode == null || mode.isBlank()) return "and";
		return switch (mode.trim().toLowerCase(Locale.ROOT)) {
			case "or", "any" -> "or";
			default -> "and";
		};
	}

	private boolean evaluateCondition(Condition c, Object actual) {
		if (actual == null) return false;
		Object expected = McStateDetectorNode.normalizeConditionValue(c.param, c.value);
		if (expected == null) return false;
		if (expected instanceof Number expectedNumber && actual instanceof Iterable<?> iterable) {
			boolean contains = iterableContainsNumber(iterable, expectedNumber.intValue());
			return switch (c.op) {
				case "==" -> contains;
				case "!=" -> !contains;
				default -> false;
			};
		}
		if (expected instanceof Boolean expectedBoolean) {
			if (!(actual instanceof Boolean actualBoolean)) return false;
			return "!=".equals(c.op) ? !actualBoolean.equals(expectedBoolean) : actualBoolean.equals(expectedBoolean);
		}
		if (expected instanceof Number expectedNumber && actual instanceof Number actualNumber) {
			float a = actualNumber.floatValue();
			float b = expectedNumber.floatValue();
			return switch (c.op) {
				case "==" -> Math.abs(a-b) < 0.001f;
				case "!=" -> Math.abs(a-b) >= 0.001f;
				case ">" -> a > b;
				case "<" -> a < b;
				case ">=" -> a >= b;
				case "<=" -> a <= b;
				default -> false;
			};
		}
		if (expected instanceof Number expectedNumber && actual instanceof Integer actualInt) {
			int b = expectedNumber.intValue(), a = actualInt;
			return switch (c.op) {
				case "==" -> a == b;
				case "!=" -> a != b;
				case ">" -> a > b;
				case "<" -> a < b;
				default -> false;
			};
		}
		if ("in".equals(c.op) && expected instanceof List<?> values) {
			if (actual instanceof Iterable<?> iterable) {
				for (Object value : values) {
					if (value instanceof Number number && iterableContainsNumber(iterable, number.intValue())) {
						return true;
					}
				}
				return false;
			}
			String actualStr = actual.toString();
			for (Object value : values) {
				if (actualStr.equals(value.toString())) return true;
			}
			return false;
		}
		if ("==".equals(c.op)) return actual.toString().equals(expected.toString());
		return !actual.toString().equals(expected.toString());
	}

	private boolean iterableContainsNumber(Iterable<?> values, int expected) {
		for (Object value : values) {
			if (value instanceof Number number && number.intValue() == expected) return true;
		}
		return false;
	}

	private void applyExternalConditions(FrameContext ctx) {
		Map<String, Object> external = readExternalConditions();
		// Keys set on the previous frame but no longer supplied are reset to false.
		for (String key : activeExternalConditionKeys) {
			if (!external.containsKey(key)) ctx.put(key, Boolean.FALSE);
		}
		activeExternalConditionKeys.clear();
		for (Map.Entry<String, Object> entry : external.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (key == null || key.isBlank() || value == null) continue;
			ctx.put(key, value);
			activeExternalConditionKeys.add(key);
		}
	}

	private Map<String, Object> readExternalConditions() {
		if (!(inExternalConditions instanceof Map<?, ?> source) || source.isEmpty()) return Collections.emptyMap();
		LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		for (Map.Entry<?, ?> entry : source.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) continue;
			result.put(entry.getKey().toString(), entry.getValue());
		}
		return result;
	}

	private void applyContextWrites(PostFinishConfig pf, FrameContext ctx) {
		if (pf.contextWrites != null) {
			for (Map.Entry<String, Object> e : pf.contextWrites.entrySet()) ctx.put(e.getKey(), e.getValue());
		}
	}

	private String readStateInput(String var) {
		if ("BodyState".equals(var)) { return inBodyState instanceof String s ? s : null; }
		if ("UpperBodyMode".equals(var)) { return inUpperBodyMode instanceof String s ? s : null; }
		if ("RightActionState".equals(var)) { return inRightActionState instanceof String s ? s : null; }
		if ("LeftActionState".equals(var)) { return inLeftActionState instanceof String s ? s : null; }
		if ("PlayerActive".equals(var)) { return readPlayerOverrideRequest().active() ? "player_only_playback" : null; }
		if ("ExpressionState".equals(var)) return null;
		return null;
	}

}
