/*
 * Mixin invoker that lets outside code call class_757.method_3196 with a camera, tick delta and
 * boolean, and returns its float result.
 */
package net.norterio.jaltalix.mixin;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_757.class)
public interface GameRendererFovInvoker {
    @Invoker("method_3196")
    float jaltalix$invokeGetFov(class_4184 camera, float tickDelta, boolean changingFov);
}
