/*
 * Receives state updates and, from FoodMeasurer, unsteady readings as weight and resistance
 * points.
 */
package lib.scale.core.measure;

public interface ScaleListener {
    void updateState(int state);

    void onPointData(double weight, double resistance);
}
