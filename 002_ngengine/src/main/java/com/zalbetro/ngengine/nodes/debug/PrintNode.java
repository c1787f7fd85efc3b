/*
 * Prints whatever reaches the Value input to the console, at most once per Interval. Each frame's
 * delta time is added to a timer. When the timer reaches Interval, the value's text is printed
 * under the label, and only if it differs from the last text printed.
 */
package com.zalbetro.ngengine.nodes.debug;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Param;

/**
 * Debug 节点：按设定间隔将输入值打印到控制台（仅当值发生变化时）。
 */
@NodeInfo(name = "Print", category = "Debug")
public class PrintNode extends Node {

    @In("Value") public Object input = null;

    @Param(value = "Label") public String label = "Debug";

    @Param(value = "Interval", min = 0f, max = 10f)
    public float printInterval = 0.5f;

    private String lastPrinted = "";
    private float timer = 0f;

    @Override
    public void execute(FrameContext ctx) {
        timer += ctx.dt;
        // The timer resets to zero rather than subtracting Interval. With Interval 0.5 and dt
        // 0.016 it fires on frame 32 at 0.512, and the extra 0.012 is dropped. Interval 0 checks
        // every frame.
        if (timer >= printInterval) {
            timer = 0f;
            String val = input != null ? input.toString() : "null";
            if (!val.equals(lastPrinted)) {
                System.out.println("[" + label + "] " + val);
                lastPrinted = val;
            }
        }
    }
}
