// Stand-in for AChartEngine (chart library, not served): how one series is drawn. Fills outside
// lines are kept but, as in a bar chart, not drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;

public class XYSeriesRenderer implements Serializable {

	private int mColor = Color.BLUE;
	private boolean mDisplayChartValues;
	private float mChartValuesTextSize = 10;
	private final ArrayList<FillOutsideLine> mFillOutsideLines = new ArrayList<FillOutsideLine>();

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}

	public boolean isDisplayChartValues() {
		return mDisplayChartValues;
	}

	public void setChartValuesTextSize(float textSize) {
		mChartValuesTextSize = textSize;
	}

	public float getChartValuesTextSize() {
		return mChartValuesTextSize;
	}

	public void addFillOutsideLine(FillOutsideLine fill) {
		mFillOutsideLines.add(fill);
	}

	public static class FillOutsideLine implements Serializable {

		public enum Type {
			/**
			 * Only this kind exists here; AChartEngine's FillOutsideLine.Type has more kinds, such
			 * as BELOW and ABOVE.
			 */
			BOUNDS_ABOVE
		}

		private final Type mType;
		private int mColor = Color.argb(125, 0, 0, 200);

		public FillOutsideLine(Type type) {
			mType = type;
		}

		public void setColor(int color) {
			mColor = color;
		}
	}
}
