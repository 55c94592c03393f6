package de.mellalor.android.vbooks.infrastructure.utils;

/**
 * This class provides methods to convert between different measurement units
 * and provides a constant (number of points per mm) to this purpose.
 */
public class MeasurementHelper {

    /** A point is 1/72 of an inch */
    public static final double DOTS_PER_MM = 2.8346456692913384;

    /**
     * Truncates to whole tenths of a millimetre; 72 dots (one inch) gives 254.
     */
    public static int get10thOfMmForDots(double dots) {
        return (int) ((dots * 10) / DOTS_PER_MM);
    }
}
