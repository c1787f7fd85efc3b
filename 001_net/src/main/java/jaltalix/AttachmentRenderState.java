package jaltalix;

import com.zalbetro.ngengine.graph.FrameContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norterio.jaltalix.core.nodes.EquipmentPmxNode;
import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_922;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Per-renderer state of the vanilla items the player model holds (right hand, left hand, back), and the helpers
 * {@link EquipmentRenderer} places them with. The slots hang on bones of the PMX model; the solver poses them on
 * the current skeleton each frame, and the items themselves are drawn by the game's item renderer.
 */
public final class AttachmentRenderState {
    /** OverlayTexture.DEFAULT_UV: no hurt tint, no white flash. */
    private static final int DEFAULT_OVERLAY = 10 << 16;

    /** Vanilla slot descriptors per base model (slot key). */
    final Map<String, List<AttachmentDescriptor>> parts = new HashMap<>();
    final Solver solver = new Solver();
    final Solver shadowPass = new Solver();

    /** The vanilla slots of the model: held items on the wrist bones, the back item on the upper body. */
    List<AttachmentDescriptor> getAttachedItems(String slotKey) {
        // The three slots are built once per slot key and then reused; a null key shares the entry
        // of the empty key. Their offsets are all zero, so items sit at the bone's origin.
        return parts.computeIfAbsent(slotKey != null ? slotKey : "", key -> List.of(
                new AttachmentDescriptor("vanilla:right_hand", "vanilla", "", "右手首", new Transform()),
                new AttachmentDescriptor("vanilla:left_hand", "vanilla", "", "左手首", new Transform()),
                new AttachmentDescriptor("vanilla:back", "vanilla", "", "上半身2", new Transform())));
    }

    /** The base model the slots belong to: the path the equipment node published, else the fallback. */
    static String resolveSlotKey(FrameContext frameContext, String fallback) {
        Object path = frameContext != null ? frameContext.get(EquipmentPmxNode.CTX_BASE_MODEL_PATH) : null;
        // Only a non-blank String counts; a missing context, a missing entry or any other value
        // falls back.
        if (path instanceof String s && !s.isBlank()) return s;
        return fallback != null ? fallback : "";
    }

    /** The pipeline animates the arms of the local player's model; other players keep the vanilla pose. */
    static boolean usesAnimatedArms(class_10055 renderState) {
        return getLivingHolder(renderState) != null;
    }

    static class_1309 getLivingHolder(class_10055 renderState) {
        class_310 client = class_310.method_1551();
        // Without a client player no render state gets a holder, so nothing uses animated arms.
        if (renderState == null || client.field_1724 == null) return null;
        // Matches the render state's field_53528 against the local player's method_5628; any other
        // entity yields null.
        return client.field_1724.method_5628() == renderState.field_53528 ? client.field_1724 : null;
    }

    static class_1306 getHandedness(class_10055 renderState) {
        class_1309 holder = getLivingHolder(renderState);
        class_1306 arm = holder != null ? holder.method_6068() : null;
        // With no holder, or a holder that reports no arm, field_6183 is assumed.
        return arm != null ? arm : class_1306.field_6183;
    }

    static class_1306 getMainArm(class_10055 renderState) {
        return getHandedness(renderState);
    }

    static boolean isRightHanded(class_1306 arm) {
        // Anything but field_6182, null included, counts as right-handed.
        return arm != class_1306.field_6182;
    }

    /** The main hand is empty and the off hand holds an item: that item is drawn in the right hand. */
    static boolean isSwapped(class_10055 renderState) {
        class_1309 holder = getLivingHolder(renderState);
        // Swapped only when the main hand is empty and the off hand is not; no holder is never
        // swapped.
        return holder != null && holder.method_6047().method_7960() && !holder.method_6079().method_7960();
    }

    /** Turns the matrices into the model's orientation, where the solved slot positions lie. */
    static void applyOffset(class_4587 matrices, Quaternionf rotation) {
        matrices.method_22907(rotation);
    }

    static List<AttachmentDescriptor> toAttachmentList(Object raw) {
        // A non-list or empty input gives the shared empty list; non-descriptor and invalid
        // elements are dropped.
        if (!(raw instanceof List<?> list) || list.isEmpty()) return List.of();
        List<AttachmentDescriptor> out = new ArrayList<>(list.size());
        for (Object item : list) {
            if (item instanceof AttachmentDescriptor descriptor && descriptor.isValid()) out.add(descriptor);
        }
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    /** An equipment model is worn for the slot ("main", "off", "chest" ...): descriptor keys start with it. */
    static boolean containsSlot(List<?> attachments, String slot) {
        if (attachments == null || slot == null) return false;
        for (Object item : attachments) {
            // The colon is part of the match, so slot "main" matches "main:sword" but not
            // "mainhand:sword".
            if (item instanceof AttachmentDescriptor descriptor && descriptor.key.startsWith(slot + ":")) return true;
        }
        return false;
    }

    /** The hand holds an item that no equipment model stands in for, so the vanilla item is drawn. */
    static boolean hasAttachments(ArmSlotInfo slot, List<?> attachments) {
        // A null handSide never matches an equipment key, so the vanilla item is drawn.
        return slot != null && slot.holder != null && !slot.holder.method_7960() && !containsSlot(attachments, slot.handSide);
    }

    /** Out of battle the main weapon (both in dual mode) is worn on the back. */
    static boolean shouldPlaceOnBack(ArmSlotInfo slot, boolean weaponOnBack, boolean dualMode, boolean mainRight, class_1306 mainArm) {
        // In dual mode both hands' items go on the back; otherwise only the backSlot item does.
        return weaponOnBack && slot != null && (slot.backSlot || dualMode);
    }

    /**
     * Draws the slot's item at the solved slot; a second item on the back is mirrored to the other side.
     * With swapConsumers the item is drawn at once into them instead of being queued. Returns whether it was drawn.
     */
    static boolean renderSlot(AttachmentDescriptor descriptor, class_4587 matrices, class_11659 queue, int light, int outlineColor,
                              float scale, ArmSlotInfo slot, boolean onBack, boolean dualMode, boolean mainRight,
                              int backPlacedCount, class_4597.class_4598 swapConsumers) {
        if (slot == null || slot.holder == null || slot.holder.method_7960()) return false;
        class_811 context = slot.arm == class_1306.field_6182 ? class_811.field_4323 : class_811.field_4320;
        // The first back item keeps its offset; every later one (backPlacedCount above 0) is
        // mirrored.
        boolean mirror = onBack && backPlacedCount > 0;
        class_11659 target = swapConsumers != null ? new ImmediateItemQueue(swapConsumers) : queue;
        return drawItem(descriptor, slot.holder, slot.livingHolder, context, matrices, target, light, outlineColor, scale, mirror);
    }

    /** Draws the worn elytra on the back slot. */
    static void renderBackSlot(AttachmentDescriptor descriptor, class_922<?, ?, ?> renderer, class_10055 renderState,
                               class_4587 matrices, class_11659 queue, int light, float scale) {
        drawItem(descriptor, renderState.field_53418, getLivingHolder(renderState), class_811.field_4319,
                matrices, queue, light, renderState.field_61821, scale, false);
    }

    private static boolean drawItem(AttachmentDescriptor descriptor, class_1799 stack, class_1309 holder, class_811 context,
                                    class_4587 matrices, class_11659 queue, int light, int outlineColor, float scale, boolean mirror) {
        if (descriptor == null || stack == null || stack.method_7960() || matrices == null || queue == null) return false;
        class_310 client = class_310.method_1551();
        class_10444 itemState = new class_10444();
        client.method_65386().method_65596(itemState, stack, context, client.field_1687, holder, 0);
        Transform t = descriptor.transform;
        // Mirroring negates the X translation and the Y and Z rotations, a reflection across the
        // YZ plane: offset (2, 1, 0) with rotation (0, 30, 10) becomes (-2, 1, 0) with (0, -30,
        // -10).
        float side = mirror ? -1f : 1f;
        // The matching method_22909 runs in finally, so the stack stays balanced for the caller
        // even if drawing throws.
        matrices.method_22903();
        try {
            // Only the position is multiplied by scale; the rotation stays in degrees, and the
            // offset's own scale (m20..m22) is not applied here.
            matrices.method_46416(side * t.m00 * scale, t.m01 * scale, t.m02 * scale);
            matrices.method_22907(new Quaternionf().rotationXYZ((float) Math.toRadians(t.m10),
                    (float) Math.toRadians(side * t.m11), (float) Math.toRadians(side * t.m12)));
            itemState.method_65604(matrices, queue, light, DEFAULT_OVERLAY, outlineColor);
        } finally {
            matrices.method_22909();
        }
        return true;
    }

    /** Poses slot descriptors on a skeleton: the solved descriptors carry the slot's model-space pose. */
    static final class Solver {
        private final BoneAttachmentBuilder builder = new BoneAttachmentBuilder();

        List<AttachmentDescriptor> solve(long pmxPtr, long bonesPtr, String slotKey, List<AttachmentDescriptor> descriptors) {
            Map<String, AttachmentDescriptor> byKey = new HashMap<>();
            // With duplicate keys the last descriptor wins.
            for (AttachmentDescriptor descriptor : descriptors) byKey.put(descriptor.key, descriptor);
            List<AttachmentDescriptor> solved = new ArrayList<>();
            for (AttachedItem item : builder.buildAttachments(pmxPtr, bonesPtr, slotKey, descriptors)) {
                AttachmentDescriptor source = byKey.get(item.key);
                // Poses whose key matches no given descriptor are skipped.
                if (source == null) continue;
                // Converted to XYZ Euler degrees, the layout the descriptor offset uses, so
                // drawItem can rebuild it with rotationXYZ.
                Vector3f euler = new Quaternionf(item.rotation.x, item.rotation.y, item.rotation.z, item.rotation.w)
                        .getEulerAnglesXYZ(new Vector3f());
                Transform pose = new Transform(new float[]{item.posX, item.posY, item.posZ,
                        (float) Math.toDegrees(euler.x), (float) Math.toDegrees(euler.y), (float) Math.toDegrees(euler.z),
                        item.scaleX, item.scaleY, item.scaleZ});
                // The solved descriptor carries no bindings, so it is never skeletal.
                solved.add(new AttachmentDescriptor(source.key, source.equipModel, source.resourceModel, source.parent, pose));
            }
            return solved;
        }

        void reset() {
            builder.clearCache();
        }
    }

    /** One arm's item: the arm it is drawn on, the stack, who holds it, and the hand ("main"/"off") it comes from. */
    static final class ArmSlotInfo {
        final class_1306 arm;
        final class_1799 holder;
        final class_1309 livingHolder;
        final boolean mirrored;
        final String handSide;
        /** Its item is the one worn on the back out of battle (the main hand's). */
        final boolean backSlot;

        ArmSlotInfo(class_1306 arm, class_1799 holder, class_1309 livingHolder, boolean mirrored, String handSide, boolean backSlot) {
            this.arm = arm;
            this.holder = holder;
            this.livingHolder = livingHolder;
            this.mirrored = mirrored;
            this.handSide = handSide;
            this.backSlot = backSlot;
        }

        static ArmSlotInfo create(class_1306 arm, class_10055 renderState, class_1309 livingHolder) {
            boolean main = arm == getMainArm(renderState);
            // Without a living holder the stack is null, and renderSlot draws nothing.
            class_1799 stack = livingHolder == null ? null : main ? livingHolder.method_6047() : livingHolder.method_6079();
            // backSlot is set for the main arm only; mirrored and handSide follow the arm.
            return new ArmSlotInfo(arm, stack, livingHolder, arm == class_1306.field_6182, main ? "main" : "off", main);
        }
    }
}
