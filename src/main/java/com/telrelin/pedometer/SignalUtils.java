/*
 * Computes the population variance of a list of doubles, dividing by the count, and returns 0 for
 * a null list.
 */
package com.telrelin.pedometer;

import java.util.ArrayList;

public class SignalUtils {
	
	public static double getVariance(ArrayList<Double> arrayList)
	{
		double result = 0;
		double mean = 0.0;

		if (arrayList != null) {
			// Calculate mean
			for (Double value : arrayList) {
				mean += value;
			}
			// An empty list gives 0/0, so NaN.
			mean = mean/arrayList.size();

			// Calculate variance
			double sqSum = 0;
			
			for (Double value : arrayList) {
				sqSum += (value-mean)*(value-mean);
			}

			result = sqSum / arrayList.size();
		}
		
		return result;
	}
}
