/*
 * Loads a PMX model and builds its graph pipeline from a configuration, returning the model,
 * pipeline, init result and texture holder in one record. The pipeline comes from the saved graph
 * file when that file exists, loads and matches the configured flow profile. Otherwise a default
 * graph is built for the flow profile and saved parameters are applied on top. Runtime config is
 * then applied, init runs only if the graph load did not already succeed, and textures for the
 * initial render data are preloaded, with each stage printing its elapsed milliseconds.
 */
package net.norterio.jaltalix.client.runtime;

import com.mojang.logging.LogUtils;

import jaltalix.AttachmentWorld;
import jaltalix.ModelConfig;
import jaltalix.PmxModel;
import jaltalix.MeshRenderData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.norterio.jaltalix.core.GraphPipelineManager;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode;
import net.norterio.jaltalix.core.nodes.BasicVmdStateMachineNode;

import org.slf4j.Logger;

public final class CsmClientModelLoader {

    private static final Logger CSM_LOGGER = LogUtils.getLogger();
    /**
     * Single state name passed to collectPreviewAnimationPaths when logging the state machine
     * setup.
     */
    private static final List<String> ANIM_SMOKE_TEST_STATES = List.of("idle");

    private CsmClientModelLoader() {
    }

    /**
     * initOk is true when either the saved graph loaded and matched its flow, or pipeline.init
     * succeeded; textureManager has preloaded textures only in that case.
     */
    public record PreparedModelLoad(
            PmxModel model,
            GraphPipelineManager pipeline,
            boolean initOk,
            AttachmentWorld textureManager) {
    }

    /**
     * Returns null for a null config or a null or blank model path, and throws RuntimeException
     * when the PMX file fails to load. Failures loading the pipeline graph are logged and replaced
     * by a default graph instead.
     */
    public static PreparedModelLoad loadPreparedModel(
            String logPrefix,
            String modelPath,
            ModelConfig config,
            Path configDir,
            Path gameDir) {
        if (config == null || modelPath == null || modelPath.isBlank()) {
            return null;
        }

        long totalStart = System.nanoTime();
        System.out.println(logPrefix + ": " + modelPath);

        long stepStart = System.nanoTime();
        PmxModel model = new PmxModel();
        model.scale = config.scale;
        if (!model.load(modelPath, PmxModel.PoseMode.DEFAULT)) {
            throw new RuntimeException("PMX load failed");
        }
        System.out.printf("%s: PMX %dms%n", logPrefix, (System.nanoTime() - stepStart) / 1_000_000);

        stepStart = System.nanoTime();
        CsmPipelineFlowSupport.ensurePipelineArtifacts(modelPath, config, configDir, gameDir);
        GraphPipelineManager pipeline = createDefaultPipeline(modelPath, config);
        Path pipelinePath = CsmPipelineRuntimeSupport.resolvePipelineGraphPath(configDir, gameDir, config);
        // Stays false on every fallback path, which makes pipeline.init run further down.
        boolean initOk = false;
        if (pipelinePath != null && Files.exists(pipelinePath)) {
            try {
                initOk = pipeline.loadGraphFromFile(pipelinePath.toString());
                // A graph that loads but whose topology differs from the configured flow profile
                // is treated like a failed load: the loaded pipeline is closed and replaced with a
                // default one.
                if (initOk && !pipeline.matchesFlowProfileTopology(config.pipelineFlowProfile)) {
                    System.err.printf("%s: pipeline graph topology does not match flow '%s', falling back to defaults from %s%n",
                            logPrefix,
                            ModelConfig.normalizePipelineFlow(config.pipelineFlowProfile),
                            pipelinePath);
                    initOk = false;
                    // Each fallback closes the previous pipeline before replacing it, so the
                    // replaced instance is closed rather than just dropped.
                    closeQuietly(pipeline);
                    pipeline = createDefaultPipeline(modelPath, config);
                    CsmPipelineRuntimeSupport.applySavedGraphParams(pipeline, configDir, gameDir, config);
                } else if (initOk) {
                    System.out.println(logPrefix + ": loaded full pipeline graph from " + pipelinePath);
                } else {
                    System.err.println(logPrefix + ": pipeline.graph init failed, falling back to defaults");
                    closeQuietly(pipeline);
                    pipeline = createDefaultPipeline(modelPath, config);
                    CsmPipelineRuntimeSupport.applySavedGraphParams(pipeline, configDir, gameDir, config);
                }
            } catch (Exception e) {
                System.err.println(logPrefix + ": failed to load pipeline.graph, falling back to defaults: " + e.getMessage());
                closeQuietly(pipeline);
                pipeline = createDefaultPipeline(modelPath, config);
                CsmPipelineRuntimeSupport.applySavedGraphParams(pipeline, configDir, gameDir, config);
            }
        } else {
            // With no graph file, the default pipeline is kept and saved node parameters are laid
            // over it.
            CsmPipelineRuntimeSupport.applySavedGraphParams(pipeline, configDir, gameDir, config);
        }
        // Runtime config is applied on every path, after the graph or its fallback is settled.
        CsmPipelineRuntimeSupport.applyRuntimeConfig(pipeline, config);
        System.out.printf("%s: pipeline build %dms%n",
                logPrefix, (System.nanoTime() - stepStart) / 1_000_000);

        stepStart = System.nanoTime();
        // Short-circuits, so init runs only when the graph file did not load and match; for
        // example a missing pipeline.graph leaves initOk false, and init's result decides it.
        initOk = initOk || pipeline.init();
        if (initOk) {
            // Saved layout and state machine logging apply only to an initialized pipeline.
            CsmPipelineRuntimeSupport.applySavedGraphLayout(pipeline, configDir, gameDir, config);
            logAnimStateMachineConfig(logPrefix, pipeline);
        }
        System.out.printf("%s: pipeline init %dms (ok=%b)%n",
                logPrefix, (System.nanoTime() - stepStart) / 1_000_000, initOk);

        stepStart = System.nanoTime();
        AttachmentWorld textureManager = new AttachmentWorld();
        if (initOk) {
            // Textures are preloaded only when init succeeded and initial render data exists;
            // otherwise the record holds an AttachmentWorld with nothing preloaded here.
            MeshRenderData initialRenderData = pipeline.getInitialRenderData();
            if (initialRenderData != null) {
                textureManager.preloadTextures(initialRenderData, null);
            }
        }
        System.out.printf("%s: preload textures %dms%n", logPrefix, (System.nanoTime() - stepStart) / 1_000_000);

        System.out.printf("%s: total %dms%n", logPrefix, (System.nanoTime() - totalStart) / 1_000_000);
        return new PreparedModelLoad(model, pipeline, initOk, textureManager);
    }

    private static GraphPipelineManager createDefaultPipeline(String modelPath, ModelConfig config) {
        GraphPipelineManager pipeline = new GraphPipelineManager();
        // Only the "full" flow, after normalization, builds the movement pipeline with the
        // resolved mmdb3 file. Any other profile builds the variant without it, and a null config
        // uses scale 1.0.
        if (config != null && "full".equals(ModelConfig.normalizePipelineFlow(config.pipelineFlowProfile))) {
            String mmdb3Path = ModelConfig.resolveMmdb3File(CsmClientEnvironment.gameDir(), config).toString();
            pipeline.buildBasicMovementPipeline(modelPath, mmdb3Path, config.scale);
        } else {
            pipeline.buildBasicMovementNoMmPipeline(modelPath, config != null ? config.scale : 1.0f);
        }
        return pipeline;
    }

    /**
     * Swallows any exception from close, so a failing pipeline cannot stop the fallback that
     * replaces it.
     */
    private static void closeQuietly(GraphPipelineManager pipeline) {
        if (pipeline == null) {
            return;
        }
        try {
            pipeline.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Logs the first state machine found, preferring AnimStateMachineNode over
     * BasicVmdStateMachineNode, and warns when neither exists. Before logging, it calls
     * collectPreviewAnimationPaths with "BodyState" and the idle list.
     */
    private static void logAnimStateMachineConfig(String logPrefix, GraphPipelineManager pipeline) {
        AnimStateMachineNode sm = pipeline.getAnimStateMachineNode();
        if (sm != null) {
            sm.collectPreviewAnimationPaths("BodyState", ANIM_SMOKE_TEST_STATES, null);
            String configPath = sm.configPath;
            boolean exists = pathExists(configPath);
            // A null layer-state collection is logged as zero layers.
            int layers = sm.getLayerStates() != null ? sm.getLayerStates().size() : 0;
            CSM_LOGGER.info(
                    "{}: AnimSM flow={} config='{}' exists={} loadedConfig='{}' layers={} vmdBaseDir='{}'",
                    logPrefix,
                    pipeline.getPipelineFlowProfile(),
                    configPath,
                    exists,
                    sm.getLoadedConfigPath(),
                    layers,
                    sm.vmdBaseDir);
            return;
        }

        BasicVmdStateMachineNode basicSm = pipeline.getBasicVmdStateMachineNode();
        if (basicSm != null) {
            basicSm.collectPreviewAnimationPaths("BodyState", ANIM_SMOKE_TEST_STATES, null);
            String configPath = basicSm.configPath;
            boolean exists = pathExists(configPath);
            int layers = basicSm.getLayerStates() != null ? basicSm.getLayerStates().size() : 0;
            CSM_LOGGER.info(
                    "{}: BasicAnimSM flow={} config='{}' exists={} loadedConfig='{}' layers={} vmdBaseDir='{}'",
                    logPrefix,
                    pipeline.getPipelineFlowProfile(),
                    configPath,
                    exists,
                    basicSm.getLoadedConfigPath(),
                    layers,
                    basicSm.vmdBaseDir);
            return;
        }

        CSM_LOGGER.warn("{}: pipeline has no animation state machine node", logPrefix);
    }

    /**
     * Null or blank paths, and strings Path.of rejects, count as not existing instead of throwing.
     */
    private static boolean pathExists(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return false;
        }
        try {
            return Files.exists(Path.of(rawPath));
        } catch (Exception e) {
            return false;
        }
    }
}
