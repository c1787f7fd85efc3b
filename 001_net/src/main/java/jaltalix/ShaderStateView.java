/*
 * Builds its own ShadowRenderer from a layer source and model config and exposes its state by
 * reading the renderer's fields directly, so each getter sees the current value rather than a
 * copy. renderShadows and reloadPack forward to the renderer, while pack queries and toggling go
 * through its packManager. resolvePackPath packages the renderer's current projection, moon, light
 * and timing values for pack resolution.
 */
package jaltalix;

import java.io.IOException;
import java.nio.file.Path;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Wraps a ShadowRenderer and exposes its state and pack operations.
 */
public final class ShaderStateView {
    private final ShadowRenderer state;

    private ShaderStateView(RenderLayerSource layerSource, ModelConfig config) {
        this.state = new ShadowRenderer(layerSource, config);
    }

    /**
     * Both the ready and enabled flags must be set; either being false means not ready.
     */
    private boolean isReady() {
        return state.ready && state.enabled;
    }

    private int getShadowWidth() { return state.shadowWidth; }
    private int getShadowHeight() { return state.shadowHeight; }
    private int getCascadeCount() { return state.cascadeCount; }
    /**
     * Light count, texture unit and max lights come from static ShadowRenderer methods, not from
     * this instance.
     */
    private int getLightCount() { return ShadowRenderer.countLights(); }
    private Vector3f getSunPosition() { return state.sunPosition; }
    private Vector3f getMoonPosition() { return state.moonPosition; }
    private Vector3f getLightDirection() { return state.lightDirection; }
    private float getShadowIntensity() { return state.shadowIntensity; }
    private int getFrameIndex() { return state.frameIndex; }
    private int getSampleCount() { return state.sampleCount; }
    private int getTextureUnit() { return ShadowRenderer.textureUnit(); }
    private int getCullMode() { return state.cullMode; }
    private int getMaxLights() { return ShadowRenderer.maxLights(); }

    private void renderShadows(Matrix4f projection, Vector3f lightDir,
        int frameIndex, long renderTime, float tickDelta, float dimAngle) {
        state.render(projection, lightDir, frameIndex, renderTime, tickDelta, dimAngle);
    }

    private boolean togglePackEnabled() {
        // Passes the negation of the current flag to setEnabled and returns its result.
        return state.packManager.setEnabled(!state.packManager.enabled);
    }

    private boolean isPackEnabled() {
        return state.packManager.enabled;
    }

    private int getPackCount() {
        return state.packManager.entries.size();
    }

    private Path resolvePackPath(Path packDir) throws IOException {
        ShadowRenderer s = state;
        // Snapshots current state into RenderParams, splitting moon position and light direction
        // into x, y, z components; an IOException from resolve propagates to the caller.
        return s.packManager.resolve(packDir, new PackManager.RenderParams(s.projection, s.moonPosition.x,
            s.moonPosition.y, s.moonPosition.z, s.lightDirection.x, s.lightDirection.y,
            s.lightDirection.z, s.tick, s.partialTicks));
    }

    private void reloadPack() {
        state.reload();
    }
}
