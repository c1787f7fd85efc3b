/*
 * Mixin accessor that exposes FrameContext's private extras map so other code can read and change
 * its entries directly.
 */
package net.norterio.jaltalix.mixin;

import com.zalbetro.ngengine.graph.FrameContext;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FrameContext.class)
public interface FrameContextAccessor {
    @Accessor("extras")
    Map<String, Object> jaltalix$getExtras();
}
