/*
 * Mixin accessors over class_10444 for a layer count, the layer array, and a getter and setter
 * pair on field_55337.
 */
package net.norterio.jaltalix.mixin;

import net.minecraft.class_10444;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_10444.class)
public interface ItemStackRenderStateAccessor {
    @Accessor("field_55339")
    int jaltalix$getActiveLayerCount();

    @Accessor("field_55337")
    class_811 jaltalix$getDisplayContext();

    /**
     * Shares field_55337 with the getter above, so callers can save the display context, change it
     * and restore it.
     */
    @Accessor("field_55337")
    void jaltalix$setDisplayContext(class_811 displayContext);

    @Accessor("field_55340")
    class_10444.class_10446[] jaltalix$getLayers();
}
