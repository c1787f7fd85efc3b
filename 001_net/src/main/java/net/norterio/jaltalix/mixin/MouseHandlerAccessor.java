/*
 * Adds setters for two double fields of class_312, field_1795 and field_1794, so other code can
 * overwrite them directly.
 */
package net.norterio.jaltalix.mixin;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_312.class)
public interface MouseHandlerAccessor {
    @Accessor("field_1795")
    void jaltalix$setXpos(double value);

    @Accessor("field_1794")
    void jaltalix$setYpos(double value);
}
