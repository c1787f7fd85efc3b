package net.minecraft;

import java.util.Optional;

/** Stand-in for Minecraft's class_3300 (ResourceManager): only what the mod uses. */
public interface class_3300 {
    Optional<class_3298> method_14486(class_2960 id);
}
