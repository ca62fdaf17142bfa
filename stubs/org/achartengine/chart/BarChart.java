// Stand-in for AChartEngine (chart library, not served): the bar chart kinds. GraphicalView draws.
package org.achartengine.chart;

public class BarChart {

	/** DEFAULT puts the series' bars side by side, STACKED draws them over each other. */
	public enum Type {
		DEFAULT, STACKED
	}

	/**
	 * Private here; AChartEngine's BarChart is a public chart that draws itself.
	 */
	private BarChart() {
	}
}
