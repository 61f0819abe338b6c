/*
 * Holds one fitness ID paired with one float value.
 */
package com.obdenor.fitnessmate2;

class DailyViewTuple {
	public int fitnessID;
	public float value;
	
	public DailyViewTuple(){
	}
}
