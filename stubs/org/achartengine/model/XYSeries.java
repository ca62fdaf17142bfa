// Stand-in for AChartEngine (chart library, not served): one series of (x, y) points.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;

public class XYSeries implements Serializable {

	private final String mTitle;
	private final ArrayList<Double> mX = new ArrayList<Double>();
	private final ArrayList<Double> mY = new ArrayList<Double>();

	public XYSeries(String title) {
		mTitle = title;
	}

	/**
	 * Points keep insertion order here, whereas AChartEngine keeps a series sorted by x.
	 */
	public void add(double x, double y) {
		mX.add(x);
		mY.add(y);
	}

	public void clear() {
		mX.clear();
		mY.clear();
	}

	public int getItemCount() {
		return mX.size();
	}

	public double getX(int index) {
		return mX.get(index);
	}

	public double getY(int index) {
		return mY.get(index);
	}
}
