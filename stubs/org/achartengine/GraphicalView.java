// Stand-in for AChartEngine (chart library, not served): a view that draws the series as bars
// between the renderer's X axis min and max. A one-finger drag pans and a two-finger pinch zooms
// the X range (within the renderer's limits, where it allows them), then tells the listeners.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import java.util.ArrayList;

public class GraphicalView extends View {

	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final BarChart.Type mType;
	private final ArrayList<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
	private final ArrayList<PanListener> mPanListeners = new ArrayList<PanListener>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float mLastX;
	/** Distance between the two fingers at the last pinch event, or 0 when not pinching. */
	private float mLastDistance;

	/**
	 * Package-private and built from dataset, renderer and bar type, whereas AChartEngine's public
	 * GraphicalView takes a Context and a chart object.
	 */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			BarChart.Type type) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mType = type;
	}

	/**
	 * Invalidates directly, so it must be called on the UI thread; AChartEngine's repaint posts
	 * the invalidate through a Handler.
	 */
	public void repaint() {
		invalidate();
	}

	/** Only pinch zooming exists here (no zoom buttons), so onButtons alone adds nothing. */
	public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
		if (onPinch)
			mZoomListeners.add(listener);
	}

	public void addPanListener(PanListener listener) {
		mPanListeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastDistance = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mLastDistance = event.getPointerCount() == 2 ? distance(event) : 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mLastDistance = 0;
			mLastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float distance = distance(event);
				if (mLastDistance > 0 && distance > 0)
					zoom(distance / mLastDistance);
				mLastDistance = distance;
			} else {
				pan(event.getX() - mLastX);
				mLastX = event.getX();
			}
			break;
		}
		return true;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private void pan(float dx) {
		float width = plotRight() - plotLeft();
		if (!mRenderer.isPanXEnabled() || dx == 0 || width <= 0)
			return;
		double[] x = xRange();
		double shift = -dx * (x[1] - x[0]) / width;
		double min = x[0] + shift;
		double max = x[1] + shift;
		double[] limits = mRenderer.getPanLimits();
		if (limits != null && limits.length >= 2) {
			if (max - min > limits[1] - limits[0])
				return;
			if (min < limits[0]) {
				max += limits[0] - min;
				min = limits[0];
			}
			if (max > limits[1]) {
				min -= max - limits[1];
				max = limits[1];
			}
		}
		mRenderer.setXAxisMin(min);
		mRenderer.setXAxisMax(max);
		invalidate();
		for (PanListener listener : mPanListeners)
			listener.panApplied();
	}

	private void zoom(float rate) {
		if (!mRenderer.isZoomXEnabled() || rate == 1)
			return;
		double[] x = xRange();
		double center = (x[0] + x[1]) / 2;
		double span = (x[1] - x[0]) / rate;
		double min = center - span / 2;
		double max = center + span / 2;
		double[] limits = mRenderer.getZoomLimits();
		if (limits != null && limits.length >= 2) {
			min = Math.max(min, limits[0]);
			max = Math.min(max, limits[1]);
			if (max <= min)
				return;
		}
		mRenderer.setXAxisMin(min);
		mRenderer.setXAxisMax(max);
		invalidate();
		ZoomEvent zoomEvent = new ZoomEvent(rate > 1, rate);
		for (ZoomListener listener : mZoomListeners)
			listener.zoomApplied(zoomEvent);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = plotLeft();
		float right = plotRight();
		float top = margin(0);
		float bottom = getHeight() - margin(2);
		if (right <= left || bottom <= top)
			return;

		if (Color.alpha(mRenderer.getMarginsColor()) != 0)
			canvas.drawColor(mRenderer.getMarginsColor());
		mPaint.setStyle(Paint.Style.FILL);
		if (mRenderer.isApplyBackgroundColor()) {
			mPaint.setColor(mRenderer.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, mPaint);
		}

		double[] x = xRange();
		double yMin = Double.isNaN(mRenderer.getYAxisMin()) ? 0 : mRenderer.getYAxisMin();
		double yMax = Double.isNaN(mRenderer.getYAxisMax()) ? dataMaxY() : mRenderer.getYAxisMax();
		if (yMax <= yMin)
			yMax = yMin + 1;
		double xScale = (right - left) / (x[1] - x[0]);
		double yScale = (bottom - top) / (yMax - yMin);
		float base = (float) Math.min(bottom, bottom + yMin * yScale);

		int seriesCount = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		double barWidth = barStep() / (1 + mRenderer.getBarSpacing());
		if (mType == BarChart.Type.DEFAULT && seriesCount > 1)
			barWidth /= seriesCount;

		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int s = 0; s < seriesCount; s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			XYSeriesRenderer renderer = mRenderer.getSeriesRendererAt(s);
			double offset = mType == BarChart.Type.DEFAULT ? (s - (seriesCount - 1) / 2.0) * barWidth : 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				double center = series.getX(i) + offset;
				if (center + barWidth < x[0] || center - barWidth > x[1])
					continue;
				float barLeft = (float) (left + (center - barWidth / 2 - x[0]) * xScale);
				float barRight = (float) (left + (center + barWidth / 2 - x[0]) * xScale);
				float barTop = (float) (bottom - (series.getY(i) - yMin) * yScale);
				mPaint.setColor(renderer.getColor());
				canvas.drawRect(barLeft, Math.min(barTop, base), barRight, Math.max(barTop, base), mPaint);
				if (renderer.isDisplayChartValues()) {
					mPaint.setTextSize(renderer.getChartValuesTextSize());
					canvas.drawText(format(series.getY(i)), (barLeft + barRight) / 2, barTop - 2, mPaint);
				}
			}
		}
		canvas.restore();

		mPaint.setColor(mRenderer.getLabelsColor());
		canvas.drawLine(left, bottom, right, bottom, mPaint);
		canvas.drawLine(left, top, left, bottom, mPaint);

		mPaint.setColor(mRenderer.getXLabelsColor());
		mPaint.setTextSize(mRenderer.getLabelsTextSize());
		for (Double location : mRenderer.getXTextLabelLocations()) {
			if (location >= x[0] && location <= x[1])
				canvas.drawText(mRenderer.getXTextLabel(location), (float) (left + (location - x[0]) * xScale),
						bottom + mRenderer.getLabelsTextSize(), mPaint);
		}

		String title = mRenderer.getXTitle();
		if (title != null && title.length() > 0) {
			mPaint.setColor(mRenderer.getLabelsColor());
			mPaint.setTextSize(mRenderer.getAxisTitleTextSize());
			canvas.drawText(title, (left + right) / 2, getHeight() - 2, mPaint);
		}
	}

	private float margin(int index) {
		int[] margins = mRenderer.getMargins();
		return margins != null && margins.length > index ? margins[index] : 0;
	}

	private float plotLeft() {
		return margin(1);
	}

	private float plotRight() {
		return getWidth() - margin(3);
	}

	/** The renderer's X range, or the data's (half a bar wider each side) where it sets none. */
	private double[] xRange() {
		double min = mRenderer.getXAxisMin();
		double max = mRenderer.getXAxisMax();
		if (Double.isNaN(min) || Double.isNaN(max)) {
			double dataMin = Double.MAX_VALUE;
			double dataMax = -Double.MAX_VALUE;
			for (int s = 0; s < mDataset.getSeriesCount(); s++) {
				XYSeries series = mDataset.getSeriesAt(s);
				for (int i = 0; i < series.getItemCount(); i++) {
					dataMin = Math.min(dataMin, series.getX(i));
					dataMax = Math.max(dataMax, series.getX(i));
				}
			}
			if (dataMin > dataMax) {
				dataMin = 0;
				dataMax = 0;
			}
			double half = barStep() / 2;
			if (Double.isNaN(min))
				min = dataMin - half;
			if (Double.isNaN(max))
				max = dataMax + half;
		}
		if (max <= min)
			max = min + 1;
		return new double[] { min, max };
	}

	private double dataMaxY() {
		double max = 0;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++)
				max = Math.max(max, series.getY(i));
		}
		return max;
	}

	/** The smallest gap between neighbouring X values of a series, or 1 where there is none. */
	private double barStep() {
		double step = Double.MAX_VALUE;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			for (int i = 1; i < series.getItemCount(); i++) {
				double gap = Math.abs(series.getX(i) - series.getX(i - 1));
				if (gap > 0)
					step = Math.min(step, gap);
			}
		}
		return step == Double.MAX_VALUE ? 1 : step;
	}

	private static String format(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}
}
