// Stand-in for AChartEngine (chart library, not served): one applied zoom step.
package org.achartengine.tools;

public class ZoomEvent {

	private final boolean mZoomIn;
	private final float mZoomRate;

	/**
	 * No getters here, unlike AChartEngine's isZoomIn and getZoomRate.
	 */
	public ZoomEvent(boolean zoomIn, float zoomRate) {
		mZoomIn = zoomIn;
		mZoomRate = zoomRate;
	}
}
