/*
 * Plugs model loading into the Fabric resource reload cycle. load runs
 * CsmClientModelReloadController.loadPreparedModel on the prepare-stage executor, and apply passes
 * that result to applyPreparedModel on the apply-stage executor. Neither stage reads the resource
 * manager argument.
 */
package net.norterio.jaltalix.fabric;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.norterio.jaltalix.client.runtime.CsmClientModelLoader;
import net.norterio.jaltalix.client.runtime.CsmClientModelReloadController;
import net.fabricmc.fabric.api.resource.SimpleResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

public class CsmResourceReloadListener implements SimpleResourceReloadListener<CsmClientModelLoader.PreparedModelLoad> {

    public class_2960 getFabricId() {
        return class_2960.method_60655("jaltalix", "model_loader");
    }

    public CompletableFuture<CsmClientModelLoader.PreparedModelLoad> load(class_3300 resourceManager, Executor executor) {
        return CompletableFuture.supplyAsync(CsmClientModelReloadController::loadPreparedModel, executor);
    }

    @Override
    public CompletableFuture<Void> apply(CsmClientModelLoader.PreparedModelLoad load, class_3300 resourceManager, Executor executor) {
        // A null prepared result skips the apply stage and returns an already completed future.
        if (load == null) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(() -> CsmClientModelReloadController.applyPreparedModel(load), executor);
    }
}
