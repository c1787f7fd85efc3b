/*
 * Keeps a running graph with its executor apart from an editable draft graph, so edits touch only
 * the draft until applyDraft commits it through GraphTransaction. A dirty flag records unapplied
 * draft changes.
 */
package com.zalbetro.ngengine.runtime;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.GraphExecutor;

public class LiveGraphManager {

    private Graph         liveGraph;
    private GraphExecutor executor;

    private Graph         draftGraph = new Graph();
    private boolean       dirty      = false;

    /**
     * Frames are skipped until an initialized executor is installed, so calling this before any
     * commit does nothing.
     */
    public void executeFrame(FrameContext ctx) {
        if (executor != null && executor.isInitialized()) {
            executor.execute(ctx);
        }
    }

    public GraphTransaction.Result applyDraft(FrameContext ctx) {
        GraphTransaction.Result result = GraphTransaction.commit(draftGraph, this, ctx);
        if (result.success) {
            // After a successful commit the draft restarts as a deep copy of the live graph, so
            // later edits can't alter the running graph.
            draftGraph = liveGraph.deepClone();
            dirty      = false;
        }
        return result;
    }

    public void cancelDraft() {
        if (liveGraph != null) {
            // Discarding edits resets the draft to a copy of the live graph, or to an empty graph
            // when nothing is live yet.
            draftGraph = liveGraph.deepClone();
        } else {
            draftGraph = new Graph();
        }
        dirty = false;
    }

    public void replaceDraft(Graph newDraft) {
        // The given graph is stored by reference, not copied.
        draftGraph = newDraft;
        dirty      = true;
    }

    public void shutdown() {
        if (executor != null) {
            executor.destroy();
            executor = null;
        }
        liveGraph  = null;
        draftGraph = null;
    }

    /**
     * Package-private, so only code in this package can install a live graph and executor.
     */
    void setLive(Graph graph, GraphExecutor exec) {
        this.liveGraph = graph;
        this.executor  = exec;
    }

    public Graph           getLiveGraph()  { return liveGraph; }
    public Graph           getDraftGraph() { return draftGraph; }
    public GraphExecutor   getExecutor()   { return executor; }
    public boolean         isLive()        { return executor != null && executor.isInitialized(); }
    public boolean         isDirty()       { return dirty; }
    public void            markDirty()     { dirty = true; }
}
