package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Stand-in for Fabric API's ClientLifecycleEvents: only what the mod uses. */
public final class ClientLifecycleEvents {
    /**
     * Unlike Fabric API, nothing fires this when the client stops; the host has to call invoker().
     */
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>() {
        public ClientStopping invoker() { return client -> listeners.forEach(l -> l.onClientStopping(client)); }
    };

    public interface ClientStopping {
        void onClientStopping(class_310 client);
    }
}
