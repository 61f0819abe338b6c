/*
 * Stand-in for the calendar library's day class used by this app (com.tyczj.extendedcalendarview):
 * the date of a tapped day cell, with a 0-based month as in java.util.Calendar.
 */
package com.tyczj.extendedcalendarview;

public class Day {
	private final int year;
	private final int month;
	private final int day;

	public Day(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public int getYear() {
		return year;
	}

	/** 0-based, as in java.util.Calendar. */
	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}
}
