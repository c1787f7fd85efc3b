/*
 * Exposes private fields of the nested class class_10444.class_10446 as Mixin @Accessor getters.
 * Each getter is bound by the field name in its annotation.
 */
package net.norterio.jaltalix.mixin;

import java.util.function.Supplier;

import net.minecraft.class_10444;
import net.minecraft.class_10515;
import net.minecraft.class_1058;
import net.minecraft.class_1921;
import net.minecraft.class_804;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_10444.class_10446.class)
public interface ItemStackLayerRenderStateAccessor {
    @Accessor("field_56967")
    class_804 jaltalix$getTransform();

    @Accessor("field_55347")
    class_1921 jaltalix$getRenderType();

    @Accessor("field_55348")
    class_10444.class_10445 jaltalix$getFoilType();

    /**
     * Returns the field's own array reference, so writing into it changes the layer state.
     */
    @Accessor("field_55349")
    int[] jaltalix$getTintLayers();

    @Accessor("field_55350")
    class_10515<?> jaltalix$getSpecialRenderer();

    /**
     * Typed as Object, so callers must cast it to whatever the special renderer uses.
     */
    @Accessor("field_55351")
    Object jaltalix$getArgumentForSpecialRendering();

    @Accessor("field_56965")
    boolean jaltalix$getUsesBlockLight();

    @Accessor("field_56966")
    class_1058 jaltalix$getParticleIcon();

    /**
     * The wildcard type means callers must cast the supplied value themselves.
     */
    @Accessor("field_56968")
    Supplier<?> jaltalix$getExtents();
}
