/*
 * Draws the local player's model preview into an inventory GUI rectangle, or fills it with the
 * loading tint when the model or world renderer isn't ready. renderAtValidatedLayer checks the
 * client, the player and the model path. It then builds a rotation from the entity's yaw plus a
 * tilt toward the mouse and passes it to one shared preview renderer. True means the rectangle was
 * handled, either by a render or by the tint; false means nothing was drawn.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ModelPreviewRenderer;
import jaltalix.ModelRenderer;
import jaltalix.ModelRenderer2;
import jaltalix.PmxModel;
import jaltalix.Quaternion;

import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Runtime preview rendering for the local player in the inventory GUI.
 */
public final class InventoryGuiPreviewBridge {
    private static final int LOADING_TINT = 0x66FF0000;
    private static final ModelPreviewRenderer TEXTURE_RENDERER =
            new ModelPreviewRenderer("inventory_world_preview");

    private InventoryGuiPreviewBridge() {
    }

    public static boolean renderAtValidatedLayer(class_332 guiGraphics, int left, int top, int right,
                                                 int bottom, float mouseX, float mouseY, class_1309 entity) {
        class_310 client = class_310.method_1551();
        // Only the local player itself is previewed; any other entity, or a missing client or
        // player, returns false without drawing.
        if (client == null || client.field_1724 == null || entity != client.field_1724) {
            return false;
        }

        ModelRenderer2 renderer2 = ModelRenderer2.instance;
        if (renderer2 == null) {
            return false;
        }

        String currentModel = renderer2.getModelPath();
        if (currentModel == null || currentModel.isBlank()) {
            return false;
        }

        PmxModel activeCamera = CsmClientRuntime.model();
        ModelRenderer worldRenderer = CsmWorldRendererAccess.current();
        // A missing model or world renderer, or one that shouldn't render, still counts as
        // handled: the area is tinted and true is returned.
        if (activeCamera == null || worldRenderer == null || !worldRenderer.shouldRender()) {
            guiGraphics.method_25294(left, top, right, bottom, LOADING_TINT);
            return true;
        }

        Quaternion previewRotation = computeInventoryRotation(left, top, right, bottom, mouseX, mouseY, entity);
        client.field_1724.method_6047();
        CsmClientRuntime.resolvedModelPath();
        // Width and height are clamped to at least 1, so an empty or inverted rectangle still
        // passes a positive size.
        boolean rendered = TEXTURE_RENDERER.renderWorld(
                guiGraphics,
                worldRenderer,
                activeCamera,
                left,
                top,
                Math.max(1, right - left),
                Math.max(1, bottom - top),
                previewRotation
        );
        // A failed render shows the tint rather than leaving the area blank.
        if (!rendered) {
            guiGraphics.method_25294(left, top, right, bottom, LOADING_TINT);
        }
        return true;
    }

    private static Quaternion computeInventoryRotation(int left, int top, int right, int bottom,
                                                       float mouseX, float mouseY, class_1309 entity) {
        float centerX = (left + right) * 0.5f;
        float centerY = (top + bottom) * 0.5f;
        // Offset over 40 through atan, times 20, stays below about 31.4 either way; a mouse 40
        // pixels left of center gives atan(1)*20 ≈ 15.7.
        float rotY = (float) Math.atan((centerX - mouseX) / 40.0f) * 20.0f;
        float rotX = (float) -Math.atan((centerY - mouseY) / 40.0f) * 20.0f;
        Quaternion previewRotation = resolveInventoryFacingRotation(entity);
        // The mouse tilt is applied after the facing rotation; swapping the product order would
        // change the result.
        previewRotation.multiplyInPlace(Quaternion.fromEulerAngles(rotX, rotY, 0.0f));
        return previewRotation;
    }

    private static Quaternion resolveInventoryFacingRotation(class_1309 entity) {
        if (entity == null) {
            // With no entity or client the facing is identity, so only the mouse tilt applies.
            return Quaternion.getIdentity();
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return Quaternion.getIdentity();
        }

        float tickDelta = client.method_61966().method_60637(false);
        float bodyYaw = class_3532.method_17821(tickDelta, entity.field_6220, entity.field_6283);
        // Turns the model about the vertical (0, 1, 0) axis by the negated yaw.
        return Quaternion.fromAxisAngle(0.0f, 1.0f, 0.0f, -bodyYaw);
    }
}
