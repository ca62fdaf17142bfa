// Stand-in for AChartEngine (chart library, not served): the settings of a whole chart. An axis
// bound that was never set is NaN, and the view then fits that axis to the data.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer implements Serializable {

	private final ArrayList<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();

	private boolean mApplyBackgroundColor;
	private int mBackgroundColor = Color.BLACK;
	private int mMarginsColor = Color.TRANSPARENT;
	private int[] mMargins = { 20, 30, 10, 20 };
	private float mAxisTitleTextSize = 12;
	/**
	 * Stored only: this stub draws no chart title.
	 */
	private float mChartTitleTextSize = 15;
	private float mLabelsTextSize = 10;
	private int mLabelsColor = Color.LTGRAY;
	private int mXLabelsColor = Color.LTGRAY;
	/**
	 * From here down to mYLabelsPadding, every field but mXTitle is stored but never read by the
	 * view. So no legend, numeric X labels or Y labels appear, unlike in AChartEngine.
	 */
	private int mYLabelsColor = Color.LTGRAY;
	private boolean mShowLegend = true;
	private String mXTitle = "";
	private int mXLabels = 5;
	private int mYLabels = 5;
	private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
	private float mYLabelsPadding;
	private final TreeMap<Double, String> mXTextLabels = new TreeMap<Double, String>();

	private double mXAxisMin = Double.NaN;
	private double mXAxisMax = Double.NaN;
	private double mYAxisMin = Double.NaN;
	private double mYAxisMax = Double.NaN;
	private double mBarSpacing;

	private boolean mPanXEnabled = true;
	/**
	 * The Y pan and zoom flags are stored, but the view never reads them.
	 */
	private boolean mPanYEnabled = true;
	private boolean mZoomXEnabled = true;
	private boolean mZoomYEnabled = true;
	private double[] mPanLimits;
	private double[] mZoomLimits;
	/**
	 * Stored only: this stub's view has no zoom buttons, point clicks or selection buffer, unlike
	 * AChartEngine's.
	 */
	private boolean mZoomButtonsVisible;
	private boolean mClickEnabled;
	private int mSelectableBuffer = 15;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public void removeAllRenderers() {
		mRenderers.clear();
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	/** Margins in pixels: top, left, bottom, right. */
	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public int[] getMargins() {
		return mMargins;
	}

	public void setAxisTitleTextSize(float textSize) {
		mAxisTitleTextSize = textSize;
	}

	public float getAxisTitleTextSize() {
		return mAxisTitleTextSize;
	}

	public void setChartTitleTextSize(float textSize) {
		mChartTitleTextSize = textSize;
	}

	public void setLabelsTextSize(float textSize) {
		mLabelsTextSize = textSize;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	public int getXLabelsColor() {
		return mXLabelsColor;
	}

	/**
	 * The scale argument is ignored and only one color is kept, whereas AChartEngine keeps a Y
	 * labels color for each scale.
	 */
	public void setYLabelsColor(int scale, int color) {
		mYLabelsColor = color;
	}

	public void setShowLegend(boolean showLegend) {
		mShowLegend = showLegend;
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public String getXTitle() {
		return mXTitle;
	}

	public void setXLabels(int xLabels) {
		mXLabels = xLabels;
	}

	public void setYLabels(int yLabels) {
		mYLabels = yLabels;
	}

	public void setYLabelsAlign(Paint.Align align) {
		mYLabelsAlign = align;
	}

	public void setYLabelsPadding(float padding) {
		mYLabelsPadding = padding;
	}

	public void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	public void clearXTextLabels() {
		mXTextLabels.clear();
	}

	public Double[] getXTextLabelLocations() {
		return mXTextLabels.keySet().toArray(new Double[0]);
	}

	public String getXTextLabel(Double x) {
		return mXTextLabels.get(x);
	}

	public void setXAxisMin(double min) {
		mXAxisMin = min;
	}

	public double getXAxisMin() {
		return mXAxisMin;
	}

	public void setXAxisMax(double max) {
		mXAxisMax = max;
	}

	public double getXAxisMax() {
		return mXAxisMax;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public double getYAxisMin() {
		return mYAxisMin;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}

	public double getYAxisMax() {
		return mYAxisMax;
	}

	/** Gap between neighbouring bars, as a share of a bar's width. */
	public void setBarSpacing(double spacing) {
		mBarSpacing = spacing;
	}

	public double getBarSpacing() {
		return mBarSpacing;
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		mPanXEnabled = enabledX;
		mPanYEnabled = enabledY;
	}

	public void setPanEnabled(boolean enabled) {
		setPanEnabled(enabled, enabled);
	}

	public boolean isPanXEnabled() {
		return mPanXEnabled;
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
		mZoomXEnabled = enabledX;
		mZoomYEnabled = enabledY;
	}

	public boolean isZoomXEnabled() {
		return mZoomXEnabled;
	}

	/** Pan limits: x min, x max, y min, y max. */
	public void setPanLimits(double[] panLimits) {
		mPanLimits = panLimits;
	}

	public double[] getPanLimits() {
		return mPanLimits;
	}

	/** Zoom limits: x min, x max, y min, y max. */
	public void setZoomLimits(double[] zoomLimits) {
		mZoomLimits = zoomLimits;
	}

	public double[] getZoomLimits() {
		return mZoomLimits;
	}

	public void setZoomButtonsVisible(boolean visible) {
		mZoomButtonsVisible = visible;
	}

	public void setClickEnabled(boolean enabled) {
		mClickEnabled = enabled;
	}

	public void setSelectableBuffer(int buffer) {
		mSelectableBuffer = buffer;
	}
}
