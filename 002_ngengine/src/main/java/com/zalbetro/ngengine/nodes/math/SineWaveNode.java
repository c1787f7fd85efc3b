/*
 * Graph node producing a sine oscillation: each execute advances a private phase by the frame's
 * elapsed time and outputs amplitude times the sine of that phase.
 */
package com.zalbetro.ngengine.nodes.math;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

@NodeInfo(name = "Sine Wave", category = "Math")
public class SineWaveNode extends Node {

    @Param(value = "Amplitude", min = 0, max = 100)
    public float amplitude = 1.0f;

    @Param(value = "Frequency", min = 0.01f, max = 100)
    public float frequency = 1.0f;

    @Out("Value")
    public float output = 0.0f;

    /**
     * Accumulated across frames and never wrapped, so changing frequency bends the wave without a
     * jump.
     */
    private double phase = 0;

    @Override
    public void execute(FrameContext ctx) {
        // Adds 2π·frequency·dt radians; for example, dt 0.5 with frequency 1 adds π.
        phase += ctx.dt * frequency * Math.PI * 2;
        output = amplitude * (float) Math.sin(phase);
    }
}
