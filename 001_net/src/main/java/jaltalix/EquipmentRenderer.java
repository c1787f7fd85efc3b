/*
 * Draws items attached to a PMX skeleton for one entity render state. renderEquipment takes the
 * attachment descriptors stored in an AttachmentRenderState for the current slot key, has that
 * state's solver place them against the manager's current skeleton, and indexes the results by
 * key. It then picks a back or hand key for the main and off slots from frame-context flags and
 * passes each matching descriptor to AttachmentRenderState.renderSlot. The state passed in, or a
 * new one if it was null, is returned so the caller can keep it across frames.
 */
package jaltalix;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norterio.jaltalix.client.runtime.CsmGuiEntityRenderContext;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_922;

import org.joml.Quaternionf;

public final class EquipmentRenderer {
    private EquipmentRenderer() {
    }

    /**
     * Returns without drawing when a required argument is null, the model is hidden for the local
     * view, the skeleton handle is missing or invalid, or no solved descriptor has a non-blank
     * key. The first two checks run before a state is created, so they return the given state even
     * when it is null.
     */
    public static AttachmentRenderState renderEquipment(
            AttachmentRenderState state,
            GraphPipelineManager manager,
            class_922<?, ?, ?> renderer,
            class_10055 renderState,
            class_4587 matrices,
            Quaternionf rotationQuaternion,
            class_11659 vertexConsumers,
            int light,
            float frameDelta,
            boolean selfView
    ) {
        if (manager == null || renderState == null || vertexConsumers == null || renderer == null) {
            return state;
        }
        if (isHiddenForLocalView(renderState, selfView)) return state;

        if (state == null) {
            state = new AttachmentRenderState();
        }

        FrameContext frameContext = manager.getFrameContext();
        String slotKey = AttachmentRenderState.resolveSlotKey(frameContext, null);
        boolean armsAnimated = AttachmentRenderState.usesAnimatedArms(renderState);

        PmxSkelHandle skelHandle = manager.getCurrentPmxSkelHandle();
        if (skelHandle == null || !skelHandle.isValid()) return state;

        Map<String, AttachmentDescriptor> byKey = Map.of();
        List<AttachmentDescriptor> descriptors = state.getAttachedItems(slotKey);
        if (!descriptors.isEmpty()) {
            List<AttachmentDescriptor> solved = state.solver.solve(
                    skelHandle.getPmxPtr(),
                    skelHandle.getBonesPtr(),
                    slotKey,
                    descriptors
            );
            if (!solved.isEmpty()) {
                Map<String, AttachmentDescriptor> next = new HashMap<>();
                for (AttachmentDescriptor descriptor : solved) {
                    if (descriptor == null || descriptor.key.isBlank()) {
                        continue;
                    }
                    next.put(descriptor.key, descriptor);
                }
                // A later solved descriptor with the same key replaces an earlier one through put.
                // The copy makes the lookup map immutable.
                byKey = next.isEmpty() ? Map.of() : Map.copyOf(next);
            }
        }
        if (byKey.isEmpty()) return state;

        List attachments = AttachmentRenderState.toAttachmentList(
                frameContext != null ? frameContext.get("equipmentAttachmentDescriptors") : null
        );
        // Missing flags default differently. dualMode is false unless the context holds TRUE,
        // while weaponOnBack is true unless the context holds FALSE, and it is also true when
        // frameContext is null.
        boolean dualMode = frameContext != null && Boolean.TRUE.equals(
                frameContext.get("mc.dualMode")
        );
        boolean weaponOnBack = frameContext == null
                || !Boolean.FALSE.equals(frameContext.get("mc.weaponOnBack"));

        class_1306 mainArm = AttachmentRenderState.getMainArm(renderState);
        boolean mainRight = AttachmentRenderState.isRightHanded(AttachmentRenderState.getHandedness(renderState));
        boolean mainHandSwapped = AttachmentRenderState.isSwapped(renderState);

        class_4597.class_4598 swapConsumers = armsAnimated
                ? class_310.method_1551().method_22940().method_23000()
                : null;

        AttachmentRenderState.ArmSlotInfo mainSlot = null;
        AttachmentRenderState.ArmSlotInfo offSlot = null;
        class_1309 fallbackHolder = AttachmentRenderState.getLivingHolder(renderState);
        int backPlacedCount = 0;
        boolean armPushed = false;
        try {
            // The matrix call here is undone in finally only when armPushed is set, so the pair
            // stays balanced even if a render call throws.
            if (armsAnimated && rotationQuaternion != null) {
                matrices.method_22903();
                AttachmentRenderState.applyOffset(matrices, rotationQuaternion);
                armPushed = true;
            }
            mainSlot = AttachmentRenderState.ArmSlotInfo.create(class_1306.field_6183, renderState, fallbackHolder);
            boolean hasMainEq = AttachmentRenderState.hasAttachments(mainSlot, attachments);
            offSlot = AttachmentRenderState.ArmSlotInfo.create(class_1306.field_6182, renderState, fallbackHolder);
            boolean hasOffEq = AttachmentRenderState.hasAttachments(offSlot, attachments);
            if (hasMainEq) {
                boolean mainBackCandidate = AttachmentRenderState.shouldPlaceOnBack(mainSlot, weaponOnBack, dualMode, mainRight, mainArm);
                String mainKey = mainBackCandidate ? "vanilla:back" : "vanilla:right_hand";
                AttachmentDescriptor mainDesc = byKey.get(mainKey);
                boolean mainBackPlaced = AttachmentRenderState.renderSlot(mainDesc, matrices, vertexConsumers, light, renderState.field_61821, frameDelta, mainSlot, mainBackCandidate, dualMode, mainRight, backPlacedCount, swapConsumers);
                // The count rises only when the main item was both a back candidate and actually
                // placed. The off slot receives it: 1 if the main item took the back, otherwise 0.
                if (mainBackPlaced && mainBackCandidate) backPlacedCount++;
            }
            if (hasOffEq) {
                // When the hands are swapped, the off item is never sent to the back. It is looked
                // up under vanilla:right_hand and drawn on the same arm constant the main slot
                // uses, with every other field of the slot info copied unchanged.
                boolean offBackCandidate = !mainHandSwapped && AttachmentRenderState.shouldPlaceOnBack(offSlot, weaponOnBack, dualMode, mainRight, mainArm);
                String offKey = mainHandSwapped ? "vanilla:right_hand" : (offBackCandidate ? "vanilla:back" : "vanilla:left_hand");
                AttachmentRenderState.ArmSlotInfo offRenderSlot;
                offRenderSlot = offSlot;
                if (mainHandSwapped) {
                    class_1306 targetArm = class_1306.field_6183;
                    if (targetArm != null && targetArm != offRenderSlot.arm) {
                        offRenderSlot = new AttachmentRenderState.ArmSlotInfo(targetArm, offRenderSlot.holder, offRenderSlot.livingHolder, offRenderSlot.mirrored, offRenderSlot.handSide, offRenderSlot.backSlot);
                    }
                }
                AttachmentRenderState.ArmSlotInfo finalOffSlot = offRenderSlot;
                AttachmentDescriptor offDesc = byKey.get(offKey);
                AttachmentRenderState.renderSlot(offDesc, matrices, vertexConsumers, light, renderState.field_61821, frameDelta, finalOffSlot, offBackCandidate, dualMode, mainRight, backPlacedCount, swapConsumers);
            }
            // The extra back render runs only when no attachment names a chest slot and the item
            // in field_53418 matches class_1802.field_8833. It reuses the vanilla:back descriptor,
            // which is null if the solver produced none.
            if (!AttachmentRenderState.containsSlot(attachments, "chest") && renderState.field_53418 != null && renderState.field_53418.method_31574(class_1802.field_8833)) {
                AttachmentRenderState.renderBackSlot(byKey.get("vanilla:back"), renderer, renderState, matrices, vertexConsumers, light, frameDelta);
            }
            // swapConsumers exists only when arms are animated. It is finished here, after both
            // renderSlot calls have received it.
            if (swapConsumers != null) {
                swapConsumers.method_22993();
            }
        } finally {
            if (armPushed) {
                matrices.method_22909();
            }
        }
        return state;
    }

    // Equipment is hidden for the local player's own model in first person, except in GUI previews.
    private static boolean isHiddenForLocalView(class_10055 renderState, boolean selfView) {
        // Equipment is shown when selfView is set, a GUI context is active, there is no local
        // player, or the client option check fails. Only the remaining case hides it, and only
        // when the local player's id equals the render state's entity id.
        if (selfView || CsmGuiEntityRenderContext.isActive()) return false;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return false;
        if (!client.field_1690.method_31044().method_31034()) return false;
        return client.field_1724.method_5628() == renderState.field_53528;
    }
}
