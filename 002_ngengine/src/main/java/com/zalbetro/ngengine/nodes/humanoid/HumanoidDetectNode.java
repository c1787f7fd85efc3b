/*
 * Detects a humanoid bone mapping for a PMX model and wraps it in a HumanoidSkelHandle. Detection
 * runs once per PMX pointer. Both success and failure are cached until the pointer changes, and
 * the handle is destroyed at that point. The PMX skeleton is always passed through, while the
 * humanoid output is set only while detection succeeded.
 */
package com.zalbetro.ngengine.nodes.humanoid;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.NodeStatus;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

/**
 * HumanoidDetect 节点：检测并创建 HumanoidBuffer，输出 HumanoidSkelHandle + PmxSkel。
 *
 * 首次执行（或 PMX 变化）时创建 HumanoidBuffer 并建立映射；mappedCount==0 表示不是人型骨架。
 * 后续帧缓存结果，不再重复创建。
 *
 * PmxSkel Handle 透传。
 */
@NodeInfo(name = "Humanoid Detect", category = "Humanoid")
public class HumanoidDetectNode extends Node {

    @In("PmxSkel")
    public Object inputSkel = null;

    @Out("HumanoidSkel")
    public Object outputHumanoid = null;

    @Out("PmxSkel")
    public Object outputSkel = null;

    /** 是否检测到人型骨架 */
    @Out("Detected")
    public boolean detected = false;

    private transient boolean initialized;
    private transient long boundPmxPtr;
    private transient HumanoidSkelHandle humanoidHandle;

    @Override
    public void init(FrameContext ctx) {
        initialized = false;
        boundPmxPtr = 0L;
        detected = false;
        humanoidHandle = null;
    }

    @Override
    public void execute(FrameContext ctx) {
        // Invalid input clears Detected but keeps the handle and bound pointer. Reconnecting the
        // same PMX therefore reuses the cached result without detecting again.
        if (!(inputSkel instanceof PmxSkelHandle skel && skel.isValid())) {
            outputHumanoid = null;
            outputSkel = inputSkel; // 透传原始数据
            detected = false;
            return;
        }


        long pmx = skel.getPmxPtr();
        // A new PMX pointer discards the previous handle and forces detection again on this frame.
        if (pmx != boundPmxPtr) {
            initialized = false;
            if (humanoidHandle != null) { humanoidHandle.destroy(); humanoidHandle = null; }
            boundPmxPtr = pmx;
        }

        // 首次执行：验证映射 + 创建 HumanoidBuffer 缓存
        if (!initialized) {
            detected = setupHumanoid(skel);
            // Set even when setupHumanoid fails. A model with no humanoid is not re-checked until
            // a different PMX arrives.
            initialized = true;
        }

        // 透传 PmxSkel + 输出 HumanoidSkel（仅当检测成功时）
        outputSkel = skel;
        outputHumanoid = detected ? humanoidHandle : null;
        // The condition always holds here, so every valid frame reports CACHED.
        if (initialized) setStatus(NodeStatus.CACHED);
    }

    @Override
    public void destroy() {
        if (humanoidHandle != null) {
            humanoidHandle.destroy();
            humanoidHandle = null;
        }
        initialized = false;
        boundPmxPtr = 0L;
        detected = false;
    }

    /**
     * Returns true only after a buffer was created and the handle stored. On any failure
     * humanoidHandle stays null.
     */
    private boolean setupHumanoid(PmxSkelHandle skel) {
        long pmx = skel.getPmxPtr();

        // 自动检测映射
        int[] mapping = DataFlowBridge.dfHumanoidDetect(pmx);
        if (mapping == null) return false;
        int mappedCount = 0;
        // Counts entries that map to a bone. For example, [-1, 3, 7, -1] gives 2.
        for (int idx : mapping) if (idx >= 0) mappedCount++;
        if (mappedCount == 0) {
            System.out.println("[HumanoidDetect] No humanoid skeleton detected");
            return false;
        }

        // 创建 HumanoidBuffer
        long bufPtr = DataFlowBridge.dfHumanoidBufferCreate(pmx);
        if (bufPtr == 0L) {
            System.err.println("[HumanoidDetect] Failed to create HumanoidBuffer");
            return false;
        }
        // The mapping is set on the native buffer before the handle wrapping that buffer is built.
        DataFlowBridge.dfHumanoidBufferSetMapping(bufPtr, mapping);

        // The handle now holds the buffer and is released by calling destroy() on it, in destroy
        // or on a PMX change.
        humanoidHandle = new HumanoidSkelHandle(bufPtr, mapping, pmx, skel.getBonesPtr());
        System.out.println("[HumanoidDetect] OK (mapped " + mappedCount + " bones)");
        return true;
    }
}
