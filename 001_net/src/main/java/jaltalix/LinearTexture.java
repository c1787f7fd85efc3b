/*
 * Passes the label and size to the superclass, then sets field_63613 to the render system's cached
 * linear-filter sampler.
 */
package jaltalix;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.function.Supplier;

import net.minecraft.class_1043;

/**
 * Dynamic texture that samples with linear filtering.
 */
public final class LinearTexture extends class_1043 {

    public LinearTexture(Supplier<String> label, int width, int height) {
        super(label, width, height,false);
        // Assigned after super returns, so it overrides any value set during superclass
        // construction.
        this.field_63613 = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
    }
}
