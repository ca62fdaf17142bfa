package com.telrelin.pedometer;

/**
 * This class simply packs a label string with a numerical value.
 */

public class ChartLabel {

	private String label;
	private double dataPoint;
}
