// Stand-in for Fabric's ClientLifecycleEvents: only what the mod uses.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientLifecycleEvents {
  public static Event<ClientLifecycleEvents.ClientStopping> CLIENT_STOPPING;
  public interface ClientStopping {
    void onClientStopping(class_310 a);
  }
}
