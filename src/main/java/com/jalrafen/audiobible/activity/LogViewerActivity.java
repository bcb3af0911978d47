/*
 * Shows the app's log files from the "app_logs" folder under the internal files directory. A
 * Spinner in the action bar lists the file names newest first through LogsAdapter, which shows
 * each name as a readable timestamp when it can. Picking an entry reads that file and shows it in
 * a scrolling monospace TextView, with blocks colored by buildColoredLog. onStart loads the first
 * entry, so the newest log shows on opening.
 */
package com.jalrafen.audiobible.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.PixelUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.dortefen.lcmbible.R;

public class LogViewerActivity extends LanguageAwareActivity implements AdapterView.OnItemSelectedListener {

	/**
	 * Used as the action bar's custom view; its adapter is null when listing the log folder threw,
	 * and onStart checks for that before loading.
	 */
	public Spinner spinner;
	public TextView logView;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!isFinishing()) {

			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.setDisplayShowCustomEnabled(true);
			}

			spinner = new Spinner(this, Spinner.MODE_DROPDOWN);

			LogsAdapter adapter = null;
			try {
				// onItemSelected builds this same folder path again to read the chosen file.
				String[] logNames = FileUtils.listNames(FileUtils.resolvePath(getFilesDir().getAbsolutePath(), "app_logs"));

				// Sort the log names in reverse order so that the latest one is at the top of the list
				Arrays.sort(logNames, Comparator.<String>reverseOrder());

				adapter = new LogsAdapter(this, logNames);
			} catch (Exception e) {
				// Nothing to do.
			}

			// If listing failed the adapter is null here, so the spinner is empty and onStart
			// loads nothing.
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(this);
			getSupportActionBar().setCustomView(spinner);

			/* Also build a text view to hold the content of the log. */
			int defaultMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
			int verticalMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
			logView = new TextView(this);
			logView.setPadding(defaultMargin, verticalMargin, defaultMargin, verticalMargin);
			logView.setTextColor(Color.BLACK);
			logView.setTextSize(12f);
			logView.setTypeface(Typeface.MONOSPACE);

			ScrollView scrollView = new ScrollView(this);
			scrollView.addView(logView);
			scrollView.setBackgroundColor(Color.WHITE);

			setContentView(scrollView);
		}
	}

	@Override
	public final void onStart() {
		super.onStart();

		// Loads the first (newest) log right away; the view argument is null because
		// onItemSelected never uses it.
		if (spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0) {
			onItemSelected(spinner, null, 0, 0);
		}
	}

	@Override
	public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		try {
			// If the file cannot be read or colored, the text view shows the exception instead of
			// what it showed before.
			String logName = (String) adapterView.getAdapter().getItem(position);

			String logContent = FileUtils.readFileText(
					FileUtils.resolvePath(FileUtils.resolvePath(getFilesDir().getAbsolutePath(), "app_logs"), logName));

			logView.setText(buildColoredLog(logContent));
		} catch (Exception e) {
			logView.setText(e.toString());
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> adapterView) {
		// Clears the text when the spinner loses its selection.
		logView.setText(null);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The Up arrow behaves like the Back button.
			getOnBackPressedDispatcher().onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Colorize a log to make it easier to read.
	 *
	 * @param logText The log text to color.
	 *
	 * @return        The colorized log.
	 */
	public static SpannableStringBuilder buildColoredLog(String logText) {
		// Splits the log into blocks at blank lines and colors each whole block: red if it
		// contains "ERROR", otherwise orange if it contains "WARN". For example "a\n\nWARN
		// b\n\nERROR WARN c" gives three blocks: plain, orange, then red, because ERROR is tested
		// first.
		SpannableStringBuilder span = new SpannableStringBuilder();
		String[] parts = logText.split("\n\n");
		for (int pos = 0; pos < parts.length; pos++) {

			SpannableString part = new SpannableString(parts[pos]);
			if (parts[pos].contains("ERROR")) {
				part.setSpan(new ForegroundColorSpan(Color.RED), 0, part.length(), 0);
			} else if (parts[pos].contains("WARN")) {
				part.setSpan(new ForegroundColorSpan(Color.rgb(0xFF, 0xA5, 0x00)), 0, part.length(), 0);
			}
			span.append(part);

			// The separator goes back only between blocks; any blank lines at the very end are
			// gone, because split drops trailing empty strings.
			if (pos < parts.length - 1) {
				span.append("\n\n");
			}
		}
		
		return span;
	}

	/**
	 * Adapter listing the log files in the spinner.
	 */
	public static class LogsAdapter extends BaseAdapter {

		public final LogViewerActivity activity;
		public final String[] logNames;

		public LogsAdapter(LogViewerActivity activity, String[] logNames) {
			this.activity = activity;
			this.logNames = logNames;
		}

		@Override
		public final View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Builds the row with getView, then replaces the transparent background that getView
			// sets with the app bar color; swapping these steps would leave dropdown rows
			// transparent.
			View v = getView(position, convertView, parent);
			v.setBackgroundColor(this.activity.getResources().getColor(R.color.app_bar_color, null));
			return v;
		}

		@Override
		public final int getCount() {
			return this.logNames.length;
		}

		@Override
		public final Object getItem(int position) {
			return this.logNames[position];
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {

			TextView tv;
			// Reuses a recycled row only when it is a TextView; otherwise it makes a new one with
			// 8 units of padding, which PixelUtils converts to pixels.
			if (convertView instanceof TextView) {
				tv = (TextView) convertView;
			} else {
				int padding = PixelUtils.toPixels(8);
				tv = new TextView(this.activity);
				tv.setPadding(padding, padding, padding, padding);
			}

			String logName = this.logNames[position];
			// Removes every "audiobible." and ".log", parses the rest with the pattern
			// yyyy-MM-dd__HH-mm-ss-SSS and shows it as MM/dd/yyyy HH:mm:ss, dropping the
			// milliseconds; a name that fails to parse is shown with only those parts removed.
			logName = logName.replace("audiobible.", "");
			logName = logName.replace(".log", "");
			DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss-SSS", Locale.US);
			DateFormat targetFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
			try {
				Date date = originalFormat.parse(logName);
				if (date != null) {
					logName = targetFormat.format(date);
				}
			} catch (Exception e) {
				// Not that big of a deal. Show the file name.
			}
			tv.setText(logName);
			tv.setTextColor(Color.WHITE);
			tv.setBackgroundColor(Color.TRANSPARENT);

			return tv;
		}
	}
}
