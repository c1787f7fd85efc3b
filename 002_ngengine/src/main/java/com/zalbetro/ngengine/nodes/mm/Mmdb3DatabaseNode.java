/*
 * Loads a database file through the native bridge once in init and wraps the returned pointer in
 * an Mmdb3Handle. It then fills the handle's clip ranges and metadata from the file and a sidecar
 * and logs each range. execute only republishes that handle on its Database output and marks the
 * node cached, so downstream players share one native database. destroy frees the handle and
 * clears the output. On a blank path or a zero pointer, init marks the node with an error and
 * returns without creating a handle.
 */
package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.NodeStatus;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

/**
 * MMDB3 Database loader.
 * Loads a preprocessed MMDB3 file via DataFlowBridge.dfMmdb3LoadFile(),
 * then reads clip ranges and metadata for it.
 *
 * Parameters:
 *   - databasePath: path to .mmdb3 file
 */
@NodeInfo(name = "MMDB3 Database", category = "Motion Matching")
public class Mmdb3DatabaseNode extends Node {

    // ─── Parameters ─────────────────────────────────────
    @Param("Database Path")
    public String databasePath = "D:/JaltaLixModProject/JaltaLixReborn/data/database.mmdb3";

    // ─── Output ─────────────────────────────────────────
    @Out("Database")
    public Object database = null;

    /**
     * Owned by this node: created in init and released in destroy.
     */
    private Mmdb3Handle handle;

    @Override
    public void init(FrameContext ctx) {
        // A null or blank path is rejected before the native loader is called.
        if (databasePath == null || databasePath.isBlank()) {
            String msg = "[Mmdb3Database] ERROR: No database path specified! Set 'Database Path' parameter.";
            System.err.println(msg);
            setError("No database path specified");
            return;
        }

        // Load via native bridge
        long dbPtr = DataFlowBridge.dfMmdb3LoadFile(ctx.enginePtr, databasePath);

        // A zero pointer from the bridge means the load failed.
        if (dbPtr == 0) {
            String msg = "[Mmdb3Database] ERROR: Failed to load MMDB3 file: " + databasePath;
            System.err.println(msg);
            setError("Failed to load MMDB3: " + databasePath);
            return;
        }

        // Ranges and metadata are read only after the native load succeeds, both using the same
        // path.
        handle = new Mmdb3Handle(dbPtr);

        // Read clip ranges
        handle.readRangesFromFile(databasePath);

        // Read sidecar meta
        handle.readMetaFromSidecar(databasePath);

        System.out.printf("[Mmdb3Database] Loaded: %s (%d frames, %d bones, %d ranges, leg=%.3f)%n",
                databasePath, handle.nframes, handle.nbones, handle.nranges, handle.legHeight);

        // The listing is skipped when no range starts were read, and missing names print as "?".
        if (handle.rangeStarts != null) {
            for (int i = 0; i < handle.nranges; i++) {
                String name = (handle.clipNames != null && i < handle.clipNames.length
                        && handle.clipNames[i] != null) ? handle.clipNames[i] : "?";
                System.out.printf("[Mmdb3Database]   Range %d: %s frames %d..%d (%d frames)%n",
                        i, name, handle.rangeStarts[i], handle.rangeStops[i],
                        handle.rangeStops[i] - handle.rangeStarts[i]);
            }
        }
    }

    @Override
    public void execute(FrameContext ctx) {
        // Assigned on every call, so the output is null until a successful init.
        database = handle;
        // CACHED is set only when there is a handle, so a failed load keeps the status that
        // setError left.
        if (handle != null) setStatus(NodeStatus.CACHED);
    }

    @Override
    public void destroy() {
        // Releases the native database and clears the output, so downstream nodes stop receiving
        // the freed handle.
        if (handle != null) {
            handle.destroy();
            handle = null;
        }
        database = null;
    }
}
