/*
 * Plain holder pairing a weekday with a float value.
 */
package com.obdenor.fitnessmate2;

class WeeklyViewTuple {
    public int weekday;
    public float value;
}
