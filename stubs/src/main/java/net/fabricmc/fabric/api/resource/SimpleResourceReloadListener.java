// Stand-in for Fabric's SimpleResourceReloadListener: only what the mod uses.
package net.fabricmc.fabric.api.resource;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

public interface SimpleResourceReloadListener<T> {
  CompletableFuture<T> load(class_3300 a, Executor b);
  CompletableFuture<Void> apply(T a, class_3300 b, Executor c);
  class_2960 getFabricId();
}
