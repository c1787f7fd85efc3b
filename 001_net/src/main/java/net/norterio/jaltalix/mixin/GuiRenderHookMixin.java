/*
 * Brackets method_3192 of class_757 with frame hooks. CsmClientRenderHooks.beginFrame runs at the
 * start. Just before the call to class_11228.method_70879, the hook drains ModelRenderer2's
 * pending tasks and then calls endFrame.
 */
package net.norterio.jaltalix.mixin;

import jaltalix.ModelRenderer2;

import net.norterio.jaltalix.client.runtime.CsmClientRenderHooks;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public class GuiRenderHookMixin {
    @Inject(method = "method_3192", at = @At("HEAD"))
    private void csm$beginRenderFrame(CallbackInfo ci) {
        CsmClientRenderHooks.beginFrame();
    }

    /**
     * An INVOKE point injects before the targeted call executes, so the queued tasks and endFrame
     * come just ahead of method_70879.
     */
    @Inject(
        method = "method_3192",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_11228;method_70879()V"
        )
    )
    private void csm$afterGuiRender(CallbackInfo ci) {
        final ModelRenderer2 renderer = ModelRenderer2.instance;
        // Runs each queued task once in iteration order, then empties the list, so no task repeats
        // on the next frame.
        if (!renderer.pendingTasks.isEmpty()) {
            for (final Runnable task : renderer.pendingTasks) {
                task.run();
            }
            renderer.pendingTasks.clear();
        }
        CsmClientRenderHooks.endFrame();
    }
}
