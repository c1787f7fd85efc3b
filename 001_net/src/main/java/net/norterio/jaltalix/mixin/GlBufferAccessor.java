/*
 * Mixin accessor that reads the int field_57842 of class_10859 through a handle getter.
 */
package net.norterio.jaltalix.mixin;

import net.minecraft.class_10859;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_10859.class)
public interface GlBufferAccessor {
    @Accessor("field_57842")
    int jaltalix$getHandle();
}
