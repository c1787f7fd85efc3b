package com.zalbetro.ngengine.editor;

/**
 * Editor UI state: selections, pending positions, status messages.
 *
 * <p>This class owns only UI state — no graph data. It knows about
 * selected IDs but does not manipulate the graph itself.</p>
 */
public class EditorState {

    // ==================== Selection ====================
    private int selectedNodeId = -1;
    private int selectedLinkId = -1;

    // ==================== Status ====================
    private String statusMessage = "";
    private float statusTimer = 0f;

    // ==================== Pending node position ====================
    private float pendingNodeX, pendingNodeY;
    private boolean hasPendingPosition;

    // ==================== Accessors ====================

    public int getSelectedNodeId() {
        return selectedNodeId;
    }

    public void setSelectedNodeId(int id) {
        this.selectedNodeId = id;
    }

    public int getSelectedLinkId() {
        return selectedLinkId;
    }

    public void setSelectedLinkId(int id) {
        this.selectedLinkId = id;
    }

    // ==================== Pending position ====================

    public void setPendingPosition(float x, float y) {
        this.pendingNodeX = x;
        this.pendingNodeY = y;
        this.hasPendingPosition = true;
    }

    public boolean hasPendingPosition() {
        return hasPendingPosition;
    }

    public float getPendingNodeX() {
        return pendingNodeX;
    }

    public float getPendingNodeY() {
        return pendingNodeY;
    }

    public void clearPendingPosition() {
        this.hasPendingPosition = false;
    }

    // ==================== Status ====================

    public void setStatus(String msg, float durationSec) {
        this.statusMessage = msg;
        this.statusTimer = durationSec;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Call each frame to tick down the status message timer.
     */
    public void update(float dt) {
        if (statusTimer > 0) {
            statusTimer -= dt;
            if (statusTimer <= 0) {
                statusMessage = "";
            }
        }
    }
}
