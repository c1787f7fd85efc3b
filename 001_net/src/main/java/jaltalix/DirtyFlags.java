package jaltalix;

public final class DirtyFlags {
    /** True when positions changed. */
    boolean positionsChanged;

    /** True when the transform changed. */
    boolean transformChanged;

    /** True when colors changed. */
    boolean colorsChanged;

    /**
     * Returns whether positions changed.
     */
    private boolean getPositionsChanged() {
        return this.positionsChanged;
    }

    /**
     * Returns whether the transform changed.
     */
    private boolean getTransformChanged() {
        return this.transformChanged;
    }

    /**
     * Returns whether colors changed.
     */
    private boolean getColorsChanged() {
        return this.colorsChanged;
    }

    /**
     * Marks the transform as changed.
     */
    private void markTransformChanged() {
        this.transformChanged = true;
    }

    /**
     * Marks positions as changed.
     */
    private void markPositionsChanged() {
        this.positionsChanged = true;
    }

    /**
     * Marks colors as changed.
     */
    private void markColorsChanged() {
        this.colorsChanged = true;
    }

    /**
     * Clears all dirty flags.
     */
    private void clearDirty() {
        this.positionsChanged = false;
        this.transformChanged = false;
        this.colorsChanged = false;
    }
}
