// Stand-in for Fabric's Event: only what the mod uses.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
  public void register(T a) {}
}
