/*
 * Graph node that loads a motion database file in init and publishes it as its Database output on
 * each run. init checks the path, loads it through the native bridge with the engine pointer, and
 * wraps a nonzero pointer in a DbHandle. On failure it sets an error and leaves the handle null.
 * destroy releases the handle and clears the output.
 */
package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.NodeStatus;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

@NodeInfo(name = "MMPAK Database", category = "Motion Matching")
public class MmpakDatabaseNode extends Node {

    @Param("Database Path") public String databasePath = "";

    @Out("Database") public Object database = null;

    private DbHandle handle;

    @Override
    public void init(FrameContext ctx) {
        if (databasePath == null || databasePath.isBlank()) {
            System.err.println("[MmpakDatabase] ERROR: No database path specified! Set 'Database Path' parameter.");
            setError("No database path specified");
            return;
        }

        long dbPtr = DataFlowBridge.dfMotionDbLoad(ctx.enginePtr, databasePath);
        // A zero pointer signals that the native load failed.
        if (dbPtr == 0) {
            System.err.println("[MmpakDatabase] ERROR: Failed to load MMPAK file: " + databasePath);
            setError("Failed to load: " + databasePath);
            return;
        }

        handle = new DbHandle(dbPtr);
        System.out.println("[MmpakDatabase] Loaded: " + databasePath);
    }

    @Override
    public void execute(FrameContext ctx) {
        // Published on every run, so a failed load outputs null; the node is marked cached only
        // once a handle exists.
        database = handle;
        if (handle != null) setStatus(NodeStatus.CACHED);
    }

    @Override
    public void destroy() {
        if (handle != null) {
            handle.destroy();
            handle = null;
        }
        database = null;
    }
}
