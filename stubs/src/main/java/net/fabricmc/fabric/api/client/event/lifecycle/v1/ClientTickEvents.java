// Stand-in for Fabric's ClientTickEvents: only what the mod uses.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientTickEvents {
  public static Event<ClientTickEvents.EndTick> END_CLIENT_TICK;
  public interface EndTick {
    void onEndTick(class_310 a);
  }
}
