/*
 * Holds an entry's fixed start point, mass, index and rest arrays beside its mutable posX, posY
 * and velocity, which begin at the start point and zero.
 */
package jaltalix;

final class ChainState {
    final double initialX;
    final double initialY;
    final float mass;
    final float[] restPositions;
    final float[] restRotations;
    final int index;
    double posX;
    double posY;
    float velocity;

    ChainState(double initialX, double initialY, float mass,
               float[] restPositions, float[] restRotations, int index) {
        this.initialX = initialX;
        this.initialY = initialY;
        this.mass = mass;
        // Clones the array so later edits to the caller's array don't reach this state; null stays
        // null.
        this.restPositions = restPositions != null ? restPositions.clone() : null;
        this.restRotations = restRotations != null ? restRotations.clone() : null;
        this.index = index;
        this.posX = initialX;
        this.posY = initialY;
    }
}
