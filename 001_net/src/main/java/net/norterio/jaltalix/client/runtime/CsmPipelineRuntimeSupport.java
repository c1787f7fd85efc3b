/*
 * Copies settings from a ModelConfig onto a GraphPipelineManager and some of its nodes. It also
 * loads saved graph parameters and a saved layout from files that ConfigPaths locates for the
 * config's pipeline flow profile. Every public method except resolvePipelineGraphPath returns
 * early on a null manager. A null config falls back to the profile "full" for path lookups, but
 * makes applyRuntimeConfig do nothing. Saved parameters are applied only when the graph file
 * exists and its flow profile matches the requested one, while the layout file is applied whenever
 * it exists.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ConfigPaths;
import jaltalix.ModelConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.norterio.jaltalix.core.GraphPipelineManager;
import net.norterio.jaltalix.core.nodes.McBodyInterpolationNode;
import net.norterio.jaltalix.core.nodes.McStateDetectorNode;

public final class CsmPipelineRuntimeSupport {
    private CsmPipelineRuntimeSupport() {
    }

    /**
     * The flow profile is set before any node fields are written. Each node getter may return
     * null, and a null node is skipped, so a manager without that node still gets the remaining
     * settings.
     */
    public static void applyRuntimeConfig(GraphPipelineManager manager, ModelConfig config) {
        if (manager == null || config == null) return;

        manager.setPipelineFlowProfile(config.pipelineFlowProfile);

        if (manager.getPmxModelNode() != null) {
            // unitScale is a fixed 0.08 for every config; only worldScale follows config.scale.
            manager.getPmxModelNode().unitScale = 0.08f;
            manager.getPmxModelNode().worldScale = config.scale;
        }

        manager.setAutoBattleEnabled(config.autoBattle);

        McStateDetectorNode stateNode = manager.getStateDetectorNode();
        if (stateNode != null) {
            stateNode.autoSwitchMode = config.autoSwitchMode;
            stateNode.battleResetTicks = config.battleResetTicks;
        }

        McBodyInterpolationNode bodyInterpolationNode = manager.getBodyInterpolationNode();
        if (bodyInterpolationNode != null) {
            bodyInterpolationNode.invertManagedBattlePitch = config.invertBodyPitch;
            bodyInterpolationNode.invertNonBattleHeadPitch = config.invertNonBattleHeadPitch;
        }

        // The requested pipeline mode and physics flag are written last, after the node fields.
        manager.setRequestedPipelineMode(config.worldPipelineMode);
        manager.setPhysicsEnabled(config.physicsEnabled);
    }

    public static Path resolvePipelineGraphPath(Path runDir, Path gameDir, ModelConfig config) {
        return ConfigPaths.resolvePipelineGraph(
                runDir,
                gameDir,
                config != null ? config.pipelineFlowProfile : "full"
        );
    }

    public static void applySavedGraphParams(GraphPipelineManager manager, Path runDir, Path gameDir, ModelConfig config) {
        if (manager == null) return;
        Path graphPath = resolvePipelineGraphPath(runDir, gameDir, config);
        // The profile is derived the same way as inside resolvePipelineGraphPath, so the match
        // check tests the same profile the path was built for.
        String profile = config != null ? config.pipelineFlowProfile : "full";
        // An existing file whose saved flow profile differs is logged and ignored. A missing file
        // is ignored silently by the next check. Applying it would push parameters meant for
        // another profile's graph.
        if (Files.exists(graphPath) && !CsmPipelineFlowSupport.savedGraphMatchesFlowProfile(graphPath, profile)) {
            System.out.println("[JaltaLix] Skipped saved params from mismatched graph: " + graphPath);
            return;
        }
        if (!Files.exists(graphPath)) return;

        manager.applyParamsFromSavedGraph(graphPath.toString());
    }

    public static void applySavedGraphLayout(GraphPipelineManager manager, Path runDir, Path gameDir, ModelConfig config) {
        if (manager == null) return;
        // The layout uses its own path from resolvePipelineLayout and, unlike saved params, gets
        // no profile match check.
        Path graphPath = ConfigPaths.resolvePipelineLayout(runDir, gameDir, config != null ? config.pipelineFlowProfile : "full");
        if (!Files.exists(graphPath)) return;

        manager.applyLayoutFromFile(graphPath.toString());
    }
}
