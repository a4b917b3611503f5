/*
 * Holds the parsed stylesheet entries and turns them into view styling and list layouts. The
 * entries start from the bundled asset. A remote stylesheet can replace them: it is loaded on a
 * worker thread and swapped in on the main thread, and may be reloaded every minute for
 * diagnostics. Each style query passes the current entries and display metrics to
 * CssParserHelper.getStyle. Layout queries parse the row patterns of the matching layout rules
 * into LayoutSpecs.
 */
package com.alnovan.droid.timesfree.v2.flexibleui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.alnovan.droid.timesfree.common.BreakingNewsListAdapter;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.managers.SettingsManager;
import com.alnovan.droid.timesfree.v2.VerveAppConfig;
import com.alnovan.droid.timesfree.v2.VerveUtils;
import com.alnovan.droid.timesfree.v2.flexibleui.cssviews.CssTextView;
import com.alnovan.droid.timesfree.v2.flexibleui.cssviews.CssViewHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Styles the news lists from the stylesheet (assets/flexibleui.css, or the remote one when remote CSS
 * is activated) and supplies the list layouts: from the stylesheet's "layout" entries matching the
 * section, the built-in one where none gives a pattern.
 */
public class FlexibleUiHandler implements PatternViewsHandlerAdapter {

	private static final String ASSET_CSS = "flexibleui.css";
	private static final long AUTO_REFRESH_INTERVAL = 60 * 1000;

	private final Context context;
	private final PatternViewsHandler<ContentItem> patternViewsHandler = new PatternViewsHandler<ContentItem>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The list is replaced whole and never edited, and is assigned on the main thread after
	 * construction; volatile makes each new list visible to readers.
	 */
	private volatile ArrayList<CssParserHelper.Entry> entries = new ArrayList<CssParserHelper.Entry>();

	private final Runnable autoRefresh = new Runnable() {
		@Override
		public void run() {
			loadRemoteCss();
			// It reposts itself after starting a load, so it runs every minute until it is
			// removed. Each load runs on its own thread.
			mainHandler.postDelayed(this, AUTO_REFRESH_INTERVAL);
		}
	};

	public FlexibleUiHandler(Context context, boolean cssMode) {
		this.context = context;
		patternViewsHandler.setAdapter(this);
		try {
			// Without the asset, entries stays empty and every style query returns no rules. Views
			// then keep their own look and layouts use the defaults.
			entries = CssParserHelper.parse(read(context.getAssets().open(ASSET_CSS)));
		} catch (IOException e) {
			Logger.logWarning("FlexibleUiHandler - no stylesheet in assets: " + e);
		}
		loadRemoteCss();
	}

	/**
	 * Replaces the stylesheet with the remote one when it loads; on failure the current one stays.
	 */
	private void loadRemoteCss() {
		final String url = VerveAppConfig.getString("remote_css_url", null);
		// Nothing happens unless a URL is configured and the remote-CSS setting is on.
		if (url == null || !SettingsManager.getInstance().isRemoteCssActivated()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Reading and parsing happen on the worker thread; only the assignment is
					// posted to the main thread.
					final ArrayList<CssParserHelper.Entry> remote = CssParserHelper.parse(read(new URL(url).openStream()));
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							entries = remote;
						}
					});
					Logger.logDebug("FlexibleUiHandler - remote stylesheet loaded from " + url);
				} catch (IOException e) {
					Logger.logWarning("FlexibleUiHandler - remote stylesheet failed, keeping the current one: " + e);
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads 4096-byte chunks until the end of the stream, then decodes all bytes as UTF-8 at
		// once, so a character split across chunks stays whole.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private HashMap<String, String> getStyle(String type, String cssClass, HashMap<String, String> attributes) {
		return CssParserHelper.getStyle(entries, type, cssClass, attributes, context.getResources().getDisplayMetrics());
	}

	public PatternViewsHandler<ContentItem> getPatternViewsHandler() {
		return patternViewsHandler;
	}

	@Override
	public LayoutSpecs getLayoutSpecs(DisplayBlock block) {
		// The layout rules come from entries of type layout that match the block's attributes. If
		// they give neither pattern, the built-in layout is used instead.
		LayoutSpecs specs = createLayoutSpecs(getStyle("layout", null, CssViewHelper.createCSSAttributes(block)));
		if (!specs.getHeaderPattern().isEmpty() || !specs.getRepeatPattern().isEmpty()) {
			return specs;
		}
		return getDefaultLayoutSpecs();
	}

	@Override
	public LayoutSpecs getDefaultLayoutSpecs() {
		HashMap<String, String> layout = new HashMap<String, String>();
		layout.put("header-pattern", "title-over-photo 1");
		// On a phone this gives one header row of title-over-photo in 1 column. The repeated rows
		// are thumbnail-on-left-with-body in 1 column 100 dip high, then title-below-photo in 2
		// columns at 4:3. A tablet uses 2 columns at 120 dip and 3 columns instead.
		layout.put("repeat-pattern", VerveUtils.isTablet() ?
				"thumbnail-on-left-with-body 2 120, title-below-photo 3 4:3" :
				"thumbnail-on-left-with-body 1 100, title-below-photo 2 4:3");
		return createLayoutSpecs(layout);
	}

	private LayoutSpecs createLayoutSpecs(HashMap<String, String> layout) {
		ArrayList<LayoutHeaderRowSpecs> header = new ArrayList<LayoutHeaderRowSpecs>();
		for (LayoutRowSpecs row : createRows(layout, "header-pattern", true)) {
			// The cast holds because createRows builds LayoutHeaderRowSpecs when its header flag
			// is true.
			header.add((LayoutHeaderRowSpecs) row);
		}
		return new LayoutSpecs(header, createRows(layout, "repeat-pattern", false));
	}

	/**
	 * Rows are "cell-type columns [height-dp | w:h] [always]" separated by commas; "cell-height" and
	 * "ratio" of the layout are the defaults.
	 */
	private ArrayList<LayoutRowSpecs> createRows(HashMap<String, String> layout, String key, boolean header) {
		ArrayList<LayoutRowSpecs> rows = new ArrayList<LayoutRowSpecs>();
		// A missing key gives an empty list, which getLayoutSpecs treats as an unset pattern.
		if (layout.get(key) == null) {
			return rows;
		}
		for (String item : layout.get(key).split(",")) {
			String[] tokens = item.trim().split("\\s+");
			LayoutRowSpecs row = header ? new LayoutHeaderRowSpecs() : new LayoutRowSpecs();
			row.cellType = tokens[0];
			// The defaults are reset for each row, so a height or ratio given on one row never
			// carries into the next.
			row.cellHeight = layout.containsKey("cell-height") ? Integer.parseInt(layout.get("cell-height")) : 0;
			String ratio = layout.containsKey("ratio") ? layout.get("ratio") : "16:9";
			for (int i = 1; i < tokens.length; i++) {
				// The second token is always the column count. Later tokens are taken by shape:
				// always (header rows only), anything with a colon as a ratio, and anything else
				// as a height. For example, title-below-photo 2 4:3 gives 2 columns, a 4 by 3
				// ratio, and the layout's cell-height or 0.
				if (i == 1) {
					row.numberOfColumns = Integer.parseInt(tokens[i]);
				} else if ("always".equals(tokens[i]) && header) {
					((LayoutHeaderRowSpecs) row).alwaysDrawHeader = true;
				} else if (tokens[i].contains(":")) {
					ratio = tokens[i];
				} else {
					row.cellHeight = Integer.parseInt(tokens[i]);
				}
			}
			// A ratio of 4:3 gives ratioWidth 4 and ratioHeight 3; the default ratio is 16:9.
			String[] ratioParts = ratio.split(":");
			row.ratioWidth = Double.parseDouble(ratioParts[0].trim());
			row.ratioHeight = Double.parseDouble(ratioParts[1].trim());
			rows.add(row);
		}
		return rows;
	}

	public void applySection(RecyclerView recyclerView, CssTextView emptyView, DisplayBlock block) {
		// The background falls back to transparent when its value does not parse; the empty-list
		// text keeps its current colour.
		HashMap<String, String> style = getStyle("section", null, CssViewHelper.createCSSAttributes(block));
		if (style.containsKey("background-color")) {
			recyclerView.setBackgroundColor(ColorHelper.getColor(style.get("background-color"), Color.TRANSPARENT));
		}
		if (style.containsKey("color")) {
			emptyView.setTextColor(ColorHelper.getColor(style.get("color"), emptyView.getCurrentTextColor()));
		}
	}

	public void applyStatusBarColor(Activity activity, DisplayBlock block) {
		String color = getStyle("section", null, CssViewHelper.createCSSAttributes(block)).get("status-bar-color");
		// Status-bar colouring exists only from API 21 and takes effect only with the
		// system-bar-backgrounds flag set. An unparsable value keeps the current colour.
		if (color != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ColorHelper.getColor(color, window.getStatusBarColor()));
		}
	}

	/**
	 * Runs after the adapter set the row's own colours, so the stylesheet has the last word.
	 */
	public void applyBreakingNews(BreakingNewsListAdapter.BreakingNewsViewHolder holder) {
		applyStyle(holder.getRootView(), CSSElement.createWithClass("view", "breaking-news"));
		applyStyle(holder.getBlockName(), CSSElement.createWithClass("view", "section-title"));
		applyStyle(holder.getNewsTitle(), CSSElement.createWithClass("view", "title"));
		// The holder may have no divider, so the divider is styled only when present.
		if (holder.getLayoutDivider() != null) {
			applyStyle(holder.getLayoutDivider(), CSSElement.createWithClass("view", "separator"));
		}
	}

	/**
	 * Applies the element's rules; attribute selectors match the section shown last.
	 */
	public void applyStyle(View view, CSSElement element) {
		// The attributes come from the PatternViewsHandler's current section, so the same element
		// can be styled differently per section.
		HashMap<String, String> style = getStyle(element.getType(), element.getCssClass(),
				patternViewsHandler.getCurrentSectionCssAttrs());
		if (style.containsKey("background-color")) {
			view.setBackgroundColor(ColorHelper.getColor(style.get("background-color"), Color.TRANSPARENT));
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			if (style.containsKey("color")) {
				textView.setTextColor(ColorHelper.getColor(style.get("color"), textView.getCurrentTextColor()));
			}
			if (style.containsKey("font-size")) {
				// Non-digits are stripped and the number is taken as sp, so 14px and 14sp both
				// give 14 sp.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(style.get("font-size").replaceAll("[^0-9.]", "")));
			}
			if (style.containsKey("text-decoration")) {
				TextDecoration decoration = new TextDecoration(style.get("text-decoration"));
				// Any underline is cleared first, then the flags TextDecoration gives are ORed in.
				// A value adding no flags therefore removes an underline left over from an earlier
				// bind.
				textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG | decoration.getValue());
			}
		} else if (view instanceof ImageView && style.containsKey("image-scaling")) {
			((ImageView) view).setScaleType(ScallingMode.mode(style.get("image-scaling")).getValue());
		}
	}

	public void diagnosticsAutoRefresh() {
		Logger.logDebug("FlexibleUiHandler - stylesheet auto refresh every " + AUTO_REFRESH_INTERVAL / 1000 + " s");
		// Removing first stops repeated calls from stacking several refresh loops.
		mainHandler.removeCallbacks(autoRefresh);
		mainHandler.postDelayed(autoRefresh, AUTO_REFRESH_INTERVAL);
	}

	public void stopDiagnosticsAutoRefresh() {
		mainHandler.removeCallbacks(autoRefresh);
	}
}
