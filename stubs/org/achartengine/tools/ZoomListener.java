// Stand-in for AChartEngine (chart library, not served): told after a pinch changed the X range.
package org.achartengine.tools;

public interface ZoomListener {
	void zoomApplied(ZoomEvent e);

	/**
	 * Never called here, because this view has no reset button.
	 */
	void zoomReset();
}
