// Stand-in for AChartEngine (chart library, not served): told after a drag moved the X range.
package org.achartengine.tools;

public interface PanListener {
	void panApplied();
}
