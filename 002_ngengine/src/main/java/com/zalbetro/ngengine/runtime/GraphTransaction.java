package com.zalbetro.ngengine.runtime;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.GraphExecutor;
import com.zalbetro.ngengine.graph.GraphValidator;

import java.util.List;

/**
 * Transaction service: validate → clone → build → init → swap.
 *
 * On validation failure the current LiveGraph is left untouched.
 */
public class GraphTransaction {

    public static class Result {
        public final boolean success;
        public final String  errorMessage;

        Result(boolean success, String errorMessage) {
            this.success      = success;
            this.errorMessage = errorMessage;
        }

        public static Result ok()                     { return new Result(true, null); }
        public static Result fail(String msg)         { return new Result(false, msg); }
    }

    /**
     * Validate draft, build a new executor, init it, and swap it in.
     *
     * @param draftGraph  the user's editing graph (will NOT be modified)
     * @param manager     the runtime manager to swap into
     * @param ctx         frame context
     */
    public static Result commit(Graph draftGraph,
                                LiveGraphManager manager,
                                FrameContext ctx) {
        // 1. Validate
        List<GraphValidator.ValidationError> errors = GraphValidator.validate(draftGraph);
        if (!errors.isEmpty()) {
            StringBuilder sb = new StringBuilder("Validation failed:\n");
            for (GraphValidator.ValidationError err : errors) {
                sb.append("  - ").append(err.message).append("\n");
            }
            return Result.fail(sb.toString());
        }

        // 2. Deep clone so draft edits after this point don't affect the live graph
        Graph newGraph = draftGraph.deepClone();

        // 3. Destroy the old executor, then build and init the new one
        GraphExecutor oldExecutor = manager.getExecutor();
        if (oldExecutor != null) {
            oldExecutor.destroy();
        }
        GraphExecutor newExecutor = new GraphExecutor(newGraph);
        newExecutor.init(ctx);

        // 4. Swap
        manager.setLive(newGraph, newExecutor);

        return Result.ok();
    }
}
