/*
 * Holds a 3x3 grid of floats as nine public fields named by row and column. A new instance, and
 * reset, start with zeros everywhere except a bottom row of ones, and isIdentity tests for exactly
 * that state. Values move in and out through row-major nine-element arrays or indexed get and set.
 * The two mirror methods return new transforms with selected cells negated.
 */
package jaltalix;

public final class Transform {
    public float m00;
    public float m01;
    public float m02;
    public float m10;
    public float m11;
    public float m12;
    /**
     * The bottom row starts at 1, matching reset and isIdentity.
     */
    public float m20 = 1.0f;
    public float m21 = 1.0f;
    public float m22 = 1.0f;

    public Transform() {
    }

    public Transform(float[] values) {
        this.setFromArray(values);
    }

    /**
     * Returns a fresh array in row-major order: index 0 is m00, index 3 is m10 and index 8 is m22.
     */
    public final float[] toArray() {
        return new float[]{this.m00, this.m01, this.m02, this.m10, this.m11, this.m12, this.m20, this.m21, this.m22};
    }

    /**
     * A null array or one shorter than nine elements leaves every field unchanged, and elements
     * past index 8 are ignored. A constructor given a short array therefore keeps the defaults.
     */
    public final void setFromArray(float[] values) {
        if (values == null || values.length < 9) {
            return;
        }
        this.m00 = values[0];
        this.m01 = values[1];
        this.m02 = values[2];
        this.m10 = values[3];
        this.m11 = values[4];
        this.m12 = values[5];
        this.m20 = values[6];
        this.m21 = values[7];
        this.m22 = values[8];
    }

    /**
     * Copies into a new instance with m02, m10 and m11 negated and leaves this one untouched.
     */
    private Transform mirrorX() {
        Transform transform = new Transform();
        transform.m00 = this.m00;
        transform.m01 = this.m01;
        transform.m02 = -this.m02;
        transform.m10 = -this.m10;
        transform.m11 = -this.m11;
        transform.m12 = this.m12;
        transform.m20 = this.m20;
        transform.m21 = this.m21;
        transform.m22 = this.m22;
        return transform;
    }

    /**
     * Copies into a new instance with m01, m10 and m12 negated and leaves this one untouched.
     */
    private Transform mirrorY() {
        Transform transform = new Transform();
        transform.m00 = this.m00;
        transform.m01 = -this.m01;
        transform.m02 = this.m02;
        transform.m10 = -this.m10;
        transform.m11 = this.m11;
        transform.m12 = -this.m12;
        transform.m20 = this.m20;
        transform.m21 = this.m21;
        transform.m22 = this.m22;
        return transform;
    }

    /**
     * Restores the same values the field initializers give.
     */
    private void reset() {
        this.m00 = 0.0f;
        this.m01 = 0.0f;
        this.m02 = 0.0f;
        this.m10 = 0.0f;
        this.m11 = 0.0f;
        this.m12 = 0.0f;
        this.m20 = 1.0f;
        this.m21 = 1.0f;
        this.m22 = 1.0f;
    }

    /**
     * Uses exact float comparison, so -0.0f counts as zero, while any NaN or rounding residue
     * makes the result false.
     */
    private boolean isIdentity() {
        return this.m00 == 0.0f
                && this.m01 == 0.0f
                && this.m02 == 0.0f
                && this.m10 == 0.0f
                && this.m11 == 0.0f
                && this.m12 == 0.0f
                && this.m20 == 1.0f
                && this.m21 == 1.0f
                && this.m22 == 1.0f;
    }

    /**
     * A row outside 0 to 2 returns 0. Any column other than 0 or 1 selects column 2, so get(1, 5)
     * returns m12.
     */
    public final float get(int row, int col) {
        switch (row) {
            case 0: {
                return col == 0 ? this.m00 : (col == 1 ? this.m01 : this.m02);
            }
            case 1: {
                return col == 0 ? this.m10 : (col == 1 ? this.m11 : this.m12);
            }
            case 2: {
                return col == 0 ? this.m20 : (col == 1 ? this.m21 : this.m22);
            }
        }
        return 0.0f;
    }

    /**
     * Uses the same column mapping as get, so set(0, -1, v) writes m02. A row outside 0 to 2
     * changes nothing.
     */
    public final void set(int row, int col, float value) {
        switch (row) {
            case 0: {
                if (col == 0) {
                    this.m00 = value;
                    return;
                }
                if (col == 1) {
                    this.m01 = value;
                    return;
                }
                this.m02 = value;
                return;
            }
            case 1: {
                if (col == 0) {
                    this.m10 = value;
                    return;
                }
                if (col == 1) {
                    this.m11 = value;
                    return;
                }
                this.m12 = value;
                return;
            }
            case 2: {
                if (col == 0) {
                    this.m20 = value;
                    return;
                }
                if (col == 1) {
                    this.m21 = value;
                    return;
                }
                this.m22 = value;
                return;
            }
        }
    }
}
