// Stand-in for Fabric's ClientModInitializer: only what the mod uses.
package net.fabricmc.api;

public interface ClientModInitializer {
  void onInitializeClient();
}
