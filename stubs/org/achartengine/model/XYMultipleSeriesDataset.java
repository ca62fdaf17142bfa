// Stand-in for AChartEngine (chart library, not served): the series a chart shows.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;

public class XYMultipleSeriesDataset implements Serializable {

	private final ArrayList<XYSeries> mSeries = new ArrayList<XYSeries>();

	public void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public int getSeriesCount() {
		return mSeries.size();
	}

	public XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
