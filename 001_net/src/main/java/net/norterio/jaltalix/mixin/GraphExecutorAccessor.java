/*
 * Mixin accessor that writes GraphExecutor's private initialized flag, so other code can mark the
 * executor as initialized or not.
 */
package net.norterio.jaltalix.mixin;

import com.zalbetro.ngengine.graph.GraphExecutor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GraphExecutor.class)
public interface GraphExecutorAccessor {
    @Accessor("initialized")
    void jaltalix$setInitialized(boolean initialized);
}
