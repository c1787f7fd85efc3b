/*
 * Plain data holder of public float arrays, scalar costs and flags, with no behavior of its own.
 */
package com.zalbetro.ngengine.nodes.mm;

public class Mm3FeatureQuery {
    public float[] rawQuery;

    public float[] normalizedQuery;
    public float[] featureWeights;
    public float trajMagnitude;
    public boolean forceSearch;

    public float[] groupCosts;
    public float totalCost;
    public boolean isIdle;
    public float poseScale;
}
