package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_3264;

/** Stand-in for Fabric API's ResourceManagerHelper: keeps the reload listeners so the host can run a resource reload. */
public interface ResourceManagerHelper {
    /** Host side: every registered listener, in order. */
    List<SimpleResourceReloadListener<?>> LISTENERS = new ArrayList<>();

    static ResourceManagerHelper get(class_3264 type) { return LISTENERS::add; }

    void registerReloadListener(SimpleResourceReloadListener<?> listener);
}
