package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's class_1060 (TextureManager): keeps the textures registered by id; uploads nothing. */
public class class_1060 {
    /** Host side: the registered textures. */
    public final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4615(class_2960 id) {
        class_1044 texture = textures.remove(id);
        if (texture != null) texture.close();
    }

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }
}
