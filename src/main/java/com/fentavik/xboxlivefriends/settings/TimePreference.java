/*
 * Lets the user pick a time of day with a TimePicker and stores it as a millisecond timestamp. The
 * Calendar field is the single working copy. onSetInitialValue fills it from the stored or default
 * value, onBindDialogView copies its hour and minute into the picker, onDialogClosed writes the
 * picked hour and minute back and persists the result, and getSummary formats it for display.
 */
package com.fentavik.xboxlivefriends.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference {

	private Calendar calendar;
	private TimePicker timePicker = null;

	public TimePreference(Context context) {
		this(context, null);
	}

	public TimePreference(Context ctxt, AttributeSet attrs) {
		this(ctxt, attrs, android.R.attr.preferenceStyle);
	}

	public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs, defStyle);
		setPositiveButtonText("Set");
		setNegativeButtonText("Cancel");
		// calendar is null until this line runs, which getSummary checks for.
		calendar = new GregorianCalendar();
	}

	@Override
	protected View onCreateDialogView() {
		timePicker = new TimePicker(getContext());
		return(timePicker);
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// Only hour and minute change; the date part of the stored milliseconds is kept from
			// the earlier value.
			calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

			setSummary(getSummary());
			if (callChangeListener(calendar.getTimeInMillis())) {
				persistLong(calendar.getTimeInMillis());
				notifyChanged();
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A default given in XML is read as a string and parsed as milliseconds in
		// onSetInitialValue.
		return(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			if (defaultValue == null) {
				Calendar defaultCal = Calendar.getInstance();
				// Without a default, the fallback is hour 19, minute 0 on a fixed date; only its
				// time of day is shown.
				defaultCal.set(2000, 1, 1, 19, 0);

				calendar.setTimeInMillis(getPersistedLong(defaultCal.getTimeInMillis()));
			} else {
				calendar.setTimeInMillis(getPersistedLong(Long.parseLong((String)defaultValue)));
			}
		} else {
			if (defaultValue == null) {
				Calendar defaultCal = Calendar.getInstance();
				defaultCal.set(2000, 1, 1, 19, 0);

				calendar.setTimeInMillis(defaultCal.getTimeInMillis());
			} else {
				calendar.setTimeInMillis(Long.parseLong((String)defaultValue));
			}
		}

		setSummary(getSummary());
	}

	@Override
	public CharSequence getSummary() {
		if (calendar == null) {
			return null;
		}
		// Uses the device's time format, so the same value may show as 19:00 or 7:00 PM.
		java.text.DateFormat fmt = DateFormat.getTimeFormat(getContext());
		Date d = new Date(calendar.getTimeInMillis());
		return(fmt.format(d));
	}
}
