package jaltalix;

import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

/** Adapter that exposes a fixed Graph through the LiveGraphManager API,
 *  reporting it as both the live and the draft graph. */
final class FixedGraphManager extends LiveGraphManager {
    private Graph graph;
    FixedGraphManager(Graph graph) { this.graph = graph; }
    @Override public Graph getLiveGraph() { return graph; }
    @Override public Graph getDraftGraph() { return graph; }
    @Override public boolean isLive() { return true; }
}
