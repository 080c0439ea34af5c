/*
 * Builds a chart screen as a frame layout whose inflated content depends on screen orientation and
 * whose chart depends on a chart type read from XML attributes. The constructor reads that type,
 * wires the controls, creates the touch handler and then calls refresh, which builds a candle,
 * time or depth chart and inserts it into the chart container. Clicks on the time-frame radios,
 * indicator boxes and fullscreen controls come to onClick, which either reports to the TabListener
 * or turns indicators in indicatorMap on or off and redraws. Touch events from the chart pass
 * through the internal handler to whatever listener the ChartHolder holds, and data updates hide
 * the loading bar through dataObserver.
 */
package com.wk.chart;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.wk.chart.common.ChartType;
import com.wk.chart.common.IndicatorType;
import com.wk.chart.common.LoadingType;
import com.wk.chart.common.TimeFrame;
import com.wk.chart.common.UpdateMode;
import com.wk.chart.core.BaseChart;
import com.wk.chart.data.AbstractChartData;
import com.wk.chart.entry.ChartHolder;
import com.wk.chart.entry.DataEntry;
import com.wk.chart.indicator.BaseIndicator;
import com.wk.chart.indicator.HighLowIndicator;
import com.wk.chart.indicator.SingleLineIndicator;
import com.wk.chart.indicator.TripleBarIndicator;
import com.wk.chart.indicator.TripleCurveIndicator;
import com.wk.chart.indicator.TripleLineIndicator;
import com.wk.chart.layer.DepthLayer;
import com.wk.chart.layer.HighlightRenderer;
import com.wk.chart.layer.KdjProvider;
import com.wk.chart.layer.MacdDataProvider;
import com.wk.chart.layer.RsiDataProvider;
import com.wk.chart.layer.TrendLineRenderer;
import com.wk.chart.layer.VolumeDataProvider;
import com.wk.chart.layer.XAxisRenderer;
import com.wk.chart.layer.draw.LegendRenderer;
import com.wk.chart.layer.draw.MarkerRenderer;
import com.wk.chart.candle.InfoBoxRenderer;
import com.wk.chart.renderer.XMarker;
import com.wk.chart.renderer.YMarker;
import com.wk.chart.touch.ChartTouchListener;
import com.wk.chart.view.FontCheckBox;
import com.wk.chart.view.FontRadioButton;

import one.big.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ChartView extends FrameLayout implements View.OnClickListener {
	/**
	 * Receives time-frame and fullscreen requests; while it is null, changeDisplayType does
	 * nothing and the fullscreen image click is ignored.
	 */
	private      TabListener      tabListener      = null;
	private      ChartTouchListener interactiveHandler;
	/**
	 * Holds the current chart and the external touch listener, so every method here reaches both
	 * through it.
	 */
	private      ChartHolder        chartHolder      = new ChartHolder();
	private      FontRadioButton    oneMinuteRadio;
	private      FontRadioButton    fiveMinuteRadio;
	private      FontRadioButton    fifteenMinuteRadio;
	private      FontRadioButton    oneHourRadio;
	private      FontRadioButton    sixHourRadio;
	private      FontRadioButton    oneDayRadio;
	private      FontCheckBox       indicatorToggle;
	private      FrameLayout        chartContainer;
	private      LinearLayout       indicatorPanel;
	private      FontCheckBox       macdBox;
	private      FontCheckBox       rsiBox;
	private      FontCheckBox       kdjBox;
	private      FontCheckBox       bollBox;
	private      FontCheckBox       fullscreenBox;
	private      ProgressBar        loadingBar;
	private      ChartType          chartType;
	private      FontRadioButton    selectedRadio;
	/**
	 * Keyed by indicator type, so a later addIndicators call for the same type replaces the
	 * earlier instance and only the newest one is switched on or off.
	 */
	private      Map<IndicatorType, BaseIndicator> indicatorMap   = new HashMap<>();
	/**
	 * Registered on each adapter passed to setAdapter; normal and update modes hide the loading
	 * bar, and any other mode leaves it as it is.
	 */
	private      Observer                          dataObserver   = new Observer() {
		@Override
		public void update(Observable observable, Object o) {
			UpdateMode mode = (UpdateMode) o;
			switch (mode) {
				case normal:
				case update:
					hideLoading();
					break;

				default:
					break;
			}
		}
	};
	/**
	 * Constructor arguments are kept so refresh can build new charts later with the same
	 * attributes and style.
	 */
	private final Context      context;
	private final AttributeSet attrs;
	private final int          defStyleAttr;


	public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		this.attrs = attrs;
		this.defStyleAttr = defStyleAttr;

		TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ChartView, defStyleAttr, defStyleAttr);
		try {
			int chartTypeValue = array.getInteger(R.styleable.ChartView_chartType, ChartType.CANDLE.ordinal());
			// The integer attribute is used as an ordinal into ChartType, defaulting to CANDLE
			// when the attribute is absent.
			chartType = ChartType.values()[chartTypeValue];

			// Order matters: initViews needs chartType, and the handler must exist before refresh
			// because each chart factory passes interactiveHandler to its new chart.
			initViews();
			initInteractiveHandler();
			refresh();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			array.recycle();
		}
	}

	public ChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initViews() {
		// Only landscape and portrait orientations inflate a layout.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LayoutInflater.from(getContext()).inflate(R.layout.chart_view_landscape, this, true);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			LayoutInflater.from(getContext()).inflate(R.layout.chart_view_portrait, this, true);
		}
		View controlPanel = findViewById(R.id.control_panel);
		chartContainer = (FrameLayout) findViewById(R.id.chart_container);
		loadingBar = (ProgressBar) findViewById(R.id.loading_bar);

		// For CANDLE and TIME every control is looked up and routed to onClick; for DEPTH the
		// control panel is hidden and the control fields stay null.
		switch (chartType) {
			case CANDLE:
			case TIME:
				oneMinuteRadio = (FontRadioButton) findViewById(R.id.one_minute);
				fiveMinuteRadio = (FontRadioButton) findViewById(R.id.five_minute);
				fifteenMinuteRadio = (FontRadioButton) findViewById(R.id.fifteen_minute);
				oneHourRadio = (FontRadioButton) findViewById(R.id.one_hour);
				sixHourRadio = (FontRadioButton) findViewById(R.id.six_hour);
				oneDayRadio = (FontRadioButton) findViewById(R.id.one_day);
				indicatorToggle = (FontCheckBox) findViewById(R.id.indicator_toggle);
				macdBox = (FontCheckBox) findViewById(R.id.macd_box);
				rsiBox = (FontCheckBox) findViewById(R.id.rsi_box);
				kdjBox = (FontCheckBox) findViewById(R.id.kdj_box);
				bollBox = (FontCheckBox) findViewById(R.id.boll_box);
				fullscreenBox = (FontCheckBox) findViewById(R.id.fullscreen_box);
				indicatorPanel = (LinearLayout) findViewById(R.id.indicator_panel);
				ImageView fullscreenImage = (ImageView) findViewById(R.id.fullscreen_image);
				oneMinuteRadio.setOnClickListener(this);
				fiveMinuteRadio.setOnClickListener(this);
				fifteenMinuteRadio.setOnClickListener(this);
				oneHourRadio.setOnClickListener(this);
				sixHourRadio.setOnClickListener(this);
				oneDayRadio.setOnClickListener(this);
				fullscreenImage.setOnClickListener(this);
				indicatorToggle.setOnClickListener(this);
				macdBox.setOnClickListener(this);
				rsiBox.setOnClickListener(this);
				kdjBox.setOnClickListener(this);
				bollBox.setOnClickListener(this);
				fullscreenBox.setOnClickListener(this);
				controlPanel.setVisibility(VISIBLE);
				break;

			case DEPTH:
				controlPanel.setVisibility(GONE);
				break;

			default:
				break;
		}
	}

	/**
	 * Builds one indicator per requested type, each with its data layer and a DepthLayer. VOLUME
	 * is not disabled here, while MACD, KDJ, BOLL and RSI start disabled until their boxes are
	 * checked.
	 */
	private void addIndicators(IndicatorType... types) {
		for (IndicatorType type : types) {
			switch (type) {
				case VOLUME:
					SingleLineIndicator volumeIndicator = new SingleLineIndicator(type);
					volumeIndicator.addEntry(new VolumeDataProvider());
					volumeIndicator.addEntry(new DepthLayer());
					indicatorMap.put(type, volumeIndicator);
					break;

				case MACD:
					TripleBarIndicator macdIndicator = new TripleBarIndicator(type);
					macdIndicator.addEntry(new MacdDataProvider());
					macdIndicator.addEntry(new DepthLayer());
					macdIndicator.setEnabled(false);
					indicatorMap.put(type, macdIndicator);
					break;

				case KDJ:
					TripleLineIndicator kdjIndicator = new TripleLineIndicator(type);
					kdjIndicator.addEntry(new KdjProvider());
					kdjIndicator.addEntry(new DepthLayer());
					kdjIndicator.setEnabled(false);
					indicatorMap.put(type, kdjIndicator);
					break;

				case BOLL:
					HighLowIndicator bollIndicator = new HighLowIndicator(type);
					bollIndicator.addEntry(new TrendLineRenderer());
					bollIndicator.addEntry(new DepthLayer());
					bollIndicator.setEnabled(false);
					indicatorMap.put(type, bollIndicator);
					break;

				case RSI:
					TripleCurveIndicator rsiIndicator = new TripleCurveIndicator(type);
					rsiIndicator.addEntry(new RsiDataProvider());
					rsiIndicator.addEntry(new DepthLayer());
					rsiIndicator.setEnabled(false);
					indicatorMap.put(type, rsiIndicator);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Candle chart: all five indicators, a highlight with a Y marker only, an X axis and an info
	 * box; right-edge refresh is turned off.
	 */
	private Chart createCandleChart() {
		Chart chart = new Chart(context, attrs, defStyleAttr, ChartType.CANDLE);
		chart.setInteractiveHandler(interactiveHandler);
		chart.setVisibility(VISIBLE);
		chart.setEnableRightRefresh(false);
		BaseChart render = chart.getRender();

		// Rebuilding the indicators on each call replaces the map entries, so the boxes now
		// control the indicators of this new chart.
		addIndicators(IndicatorType.VOLUME, IndicatorType.MACD, IndicatorType.RSI,
				IndicatorType.KDJ, IndicatorType.BOLL);
		for (Map.Entry<IndicatorType, BaseIndicator> entry : indicatorMap.entrySet()) {
			render.addIndicator(entry.getValue());
		}

		HighlightRenderer marker = new HighlightRenderer();
		marker.addLayer(new YMarker());
		render.addLayer(marker);
		render.addLayer(new XAxisRenderer());
		render.addLayer(new InfoBoxRenderer());
		return chart;
	}

	/**
	 * Time chart differs from the candle chart only by adding an X marker to the highlight and by
	 * leaving right-edge refresh at its default.
	 */
	private Chart createTimeChart() {
		Chart chart = new Chart(context, attrs, defStyleAttr, ChartType.TIME);
		chart.setInteractiveHandler(interactiveHandler);
		chart.setVisibility(VISIBLE);
		BaseChart render = chart.getRender();

		addIndicators(IndicatorType.VOLUME, IndicatorType.MACD, IndicatorType.RSI,
				IndicatorType.KDJ, IndicatorType.BOLL);
		for (Map.Entry<IndicatorType, BaseIndicator> entry : indicatorMap.entrySet()) {
			render.addIndicator(entry.getValue());
		}

		HighlightRenderer marker = new HighlightRenderer();
		marker.addLayer(new YMarker());
		marker.addLayer(new XMarker());
		render.addLayer(marker);
		render.addLayer(new XAxisRenderer());
		render.addLayer(new InfoBoxRenderer());
		return chart;
	}

	/**
	 * Depth chart has no indicators and turns off refresh at both edges; it draws markers, an X
	 * axis and a legend.
	 */
	private Chart createDepthChart() {
		Chart chart = new Chart(context, attrs, defStyleAttr, ChartType.DEPTH);
		chart.setInteractiveHandler(interactiveHandler);
		chart.setVisibility(VISIBLE);
		chart.setEnableRightRefresh(false);
		chart.setEnableLeftRefresh(false);
		BaseChart render = chart.getRender();
		render.addLayer(new MarkerRenderer());
		render.addLayer(new XAxisRenderer());
		render.addLayer(new LegendRenderer());
		return chart;
	}

	/**
	 * Detaches the old chart, builds a new one for chartType and attaches it. Only the depth chart
	 * shows the centered loading bar here, which stays until dataObserver sees a normal or update
	 * notification.
	 */
	public void refresh() {
		if (chartHolder.getChart() != null) {
			chartContainer.removeView(chartHolder.getChart());
		}
		switch (chartType) {
			case TIME:
				chartHolder.setChart(createTimeChart());
				break;

			case CANDLE:
				chartHolder.setChart(createCandleChart());
				break;

			case DEPTH:
				chartHolder.setChart(createDepthChart());
				showLoading(LoadingType.REFRESH_LOADING);
				break;

			default:

				break;
		}
		// When chartType matches no case the old chart has already been removed but the holder
		// still references it, so attachChart adds it back.
		attachChart();
	}

	/**
	 * Removes the chart from any current parent first, because a view with a parent cannot be
	 * added to another ViewGroup.
	 */
	private void attachChart() {
		if (chartHolder.getChart() != null) {
			ViewParent parent = chartHolder.getChart().getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(chartHolder.getChart());
			}
			// Index 0 puts the chart before every other child of the container, so those children
			// draw over it.
			chartContainer.addView(chartHolder.getChart(), 0);
		}
	}

	/**
	 * Shows the bar and places it by mode: left-center, right-center, or centered for
	 * REFRESH_LOADING and any other value.
	 */
	public void showLoading(LoadingType mode) {
		loadingBar.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) loadingBar.getLayoutParams();
		switch (mode) {
			case LEFT_LOADING:
				params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
				break;

			case RIGHT_LOADING:
				params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
				break;

			case REFRESH_LOADING:
			default:
				params.gravity = Gravity.CENTER;
				break;
		}
		// Setting the params back is what makes the changed gravity take effect in layout.
		loadingBar.setLayoutParams(params);
	}

	public void hideLoading() {
		// INVISIBLE keeps the bar's layout space, so showing it again does not shift other views.
		loadingBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Forwards each chart touch callback to the listener held by chartHolder, read at event time
	 * so it can be set or changed after construction. Highlight selection and deselection also
	 * show the loading bar at the left or right edge; with no listener set, events are dropped and
	 * no bar appears.
	 */
	private void initInteractiveHandler() {
		interactiveHandler = new ChartTouchListener() {
			@Override
			public void onHighlightSelected(DataEntry dataEntry) {
				if (chartHolder.getListener() != null) {
					showLoading(LoadingType.LEFT_LOADING);
					chartHolder.getListener().onHighlightSelected(dataEntry);
				}
			}

			@Override
			public void onHighlightDeselected(DataEntry dataEntry) {
				if (chartHolder.getListener() != null) {
					showLoading(LoadingType.RIGHT_LOADING);
					chartHolder.getListener().onHighlightDeselected(dataEntry);
				}
			}

			@Override
			public void onTouchDown(MotionEvent event, float x, float y) {
				if (chartHolder.getListener() != null) {
					chartHolder.getListener().onTouchDown(event, x, y);
				}
			}

			@Override
			public void onTouchUp(MotionEvent event, float x, float y) {
				if (chartHolder.getListener() != null) {
					chartHolder.getListener().onTouchUp(event, x, y);
				}
			}

			@Override
			public void onValueSelected(DataEntry dataEntry, int dataIndex, float x, float y) {
				if (chartHolder.getListener() != null) {
					chartHolder.getListener().onValueSelected(dataEntry, dataIndex, x, y);
				}
			}

			@Override
			public void onReset() {
				if (chartHolder.getListener() != null) {
					chartHolder.getListener().onReset();
				}
			}
		};
	}

	public void setDisplayType(TimeFrame type) {
		changeDisplayType(type, false);
	}

	/**
	 * Acts only when a TabListener exists and the frame differs from the selected one, unless
	 * isCombineHour forces it. Example: with oneHour selected, setDisplayType(oneHour) does
	 * nothing, while changeDisplayType(oneHour, true) reports again and shows the loading bar.
	 * selectedRadio starts null, so the first selection always reports.
	 */
	public void changeDisplayType(TimeFrame type, boolean isCombineHour) {
		FontRadioButton radioButton = findRadioButton(type);
		if (tabListener != null && (selectedRadio != radioButton || isCombineHour)) {
			showLoading(LoadingType.REFRESH_LOADING);
			tabListener.onDisplayTypeSelected(type);
			selectedRadio = radioButton;
			radioButton.setChecked(true);
		}
	}

	/**
	 * Any time frame outside the six handled ones maps to the one-hour radio.
	 */
	private FontRadioButton findRadioButton(TimeFrame type) {
		switch (type) {
			case oneMinute:
				return oneMinuteRadio;

			case fiveMinute:
				return fiveMinuteRadio;

			case fifteenMinute:
				return fifteenMinuteRadio;

			case oneHour:
				return oneHourRadio;

			case sixHour:
				return sixHourRadio;

			case oneDay:
				return oneDayRadio;

			default:
				return oneHourRadio;
		}
	}

	@Override
	public void onClick(View view) {
		// The enter and exit calls bracket the whole handler, so every branch passes through both.
		NBSActionInstrumentation.onClickEventEnter(view, this);
		int vid = view.getId();
		if (vid == R.id.indicator_toggle) {
			// The indicator panel follows the toggle's checked state, collapsing with GONE when
			// unchecked.
			indicatorPanel.setVisibility(indicatorToggle.isChecked() ? View.VISIBLE : View.GONE);

		} else if (vid == R.id.fullscreen_box) {
			fullscreenBox.setText(fullscreenBox.isChecked() ? context.getString(R.string.fullscreen_checked) :
					context.getString(R.string.fullscreen_unchecked));

		} else if (vid == R.id.macd_box) {
			onIndicatorBoxChecked(macdBox);

		} else if (vid == R.id.rsi_box) {
			onIndicatorBoxChecked(rsiBox);

		} else if (vid == R.id.kdj_box) {
			onIndicatorBoxChecked(kdjBox);

		} else if (vid == R.id.boll_box) {
			onIndicatorBoxChecked(bollBox);

		} else if (vid == R.id.one_minute) {
			setDisplayType(TimeFrame.oneMinute);

		} else if (vid == R.id.five_minute) {
			setDisplayType(TimeFrame.fiveMinute);

		} else if (vid == R.id.fifteen_minute) {
			setDisplayType(TimeFrame.fifteenMinute);

		} else if (vid == R.id.one_hour) {
			setDisplayType(TimeFrame.oneHour);

		} else if (vid == R.id.six_hour) {
			setDisplayType(TimeFrame.sixHour);

		} else if (vid == R.id.one_day) {
			setDisplayType(TimeFrame.oneDay);

		} else if (vid == R.id.fullscreen_image) {
			if (tabListener != null) {
				// Requests the opposite orientation: portrait when currently landscape, landscape
				// otherwise.
				tabListener.onFullscreenToggled(getResources().getConfiguration().orientation ==
						Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo
						.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		NBSActionInstrumentation.onClickEventExit();
	}


	/**
	 * Pushes the four box states into their indicators and redraws the chart. In fullscreen mode
	 * all boxes are cleared and only the clicked one rechecked; e.g. with MACD checked, clicking
	 * RSI leaves only RSI enabled, and clicking a checked box leaves it checked. VOLUME is never
	 * changed here.
	 */
	private void onIndicatorBoxChecked(CheckBox box) {
		// While the fullscreen box is checked only one indicator may be shown at a time
		if (fullscreenBox.isChecked()) {
			macdBox.setChecked(false);
			rsiBox.setChecked(false);
			kdjBox.setChecked(false);
			bollBox.setChecked(false);
			box.setChecked(true);
		}

		setIndicatorEnabled(IndicatorType.MACD, macdBox.isChecked());
		setIndicatorEnabled(IndicatorType.RSI, rsiBox.isChecked());
		setIndicatorEnabled(IndicatorType.KDJ, kdjBox.isChecked());
		setIndicatorEnabled(IndicatorType.BOLL, bollBox.isChecked());
		if (chartHolder.getChart() != null) {
			chartHolder.getChart().refresh();
		}
	}

	/**
	 * Types not in the map are ignored, e.g. before any candle or time chart has been built.
	 */
	private void setIndicatorEnabled(IndicatorType type, boolean enabled) {
		if (indicatorMap.containsKey(type)) {
			indicatorMap.get(type).setEnabled(enabled);
		}
	}

	public TabListener getTabListener() {
		return tabListener;
	}

	/**
	 * Returns null when no chart has been built yet.
	 */
	public AbstractChartData getAdapter() {
		return chartHolder.getChart() == null ? null : chartHolder.getChart().getRender()
				.getData();
	}

	/**
	 * Does nothing when there is no chart. The observer is added before the chart takes the data,
	 * so any notification sent during the chart's setAdapter already reaches it; Observable does
	 * not add the same observer twice.
	 */
	public void setAdapter(AbstractChartData data) {
		if (chartHolder.getChart() != null) {
			data.addObserver(dataObserver);
			chartHolder.getChart().setAdapter(data);
		}
	}

	/**
	 * Stores the external listener that the internal touch handler forwards to.
	 */
	public void setInteractiveHandler(ChartTouchListener listener) {
		chartHolder.setListener(listener);
	}

	/**
	 * onFullscreenToggled receives an ActivityInfo screen orientation constant;
	 * onDisplayTypeSelected receives the chosen time frame.
	 */
	public interface TabListener {
		void onFullscreenToggled(int orientation);

		void onDisplayTypeSelected(TimeFrame type);
	}
}
