/*
 * Builds the view for one feedback field: a label from the Field, then, depending on the numeric
 * type, an EditText, a Button and an ImageView. It also tells whether a required field has a
 * value. The date and time listeners write their picks into ev, so they depend on the constructor
 * having created it, which it does for every type except 3 and 4. Nothing here sets a click
 * listener on btn or fills imageUri, latitude or longitude.
 */
package com.wellario.feedback;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.wellario.seattleclouds.Field;

import java.util.Calendar;

/**
 * The view of one feedback field: its label and, by type, a text box, a button and an image.
 * Types: 0 date, 1 time, 2 location, 3 image, 4 camera, 5 text, 6 email.
 */
public class PickerView extends LinearLayout {

	/**
	 * Indexed by type, so only types 0 to 4 get a button; types 5 and 6 fall past the end and get
	 * none.
	 */
	private static final String[] BUTTON_TEXTS = { "Pick date", "Pick time", "Pick location", "Choose image", "Take photo" };

	public Field field;
	public int type;
	public EditText ev;
	public Button btn;
	public ImageView imgView;
	public Uri imageUri;
	public double latitude;
	public double longitude;

	/**
	 * Seeded with the current date and time in the constructor, then replaced by each pick; mMonth
	 * is zero-based, as Calendar and DatePicker use it.
	 */
	int mYear, mMonth, mDay, mHour, mMinute;

	DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// The month is shown plus one: year 7, month index 0 and day 3 print as 0007-01-03.
			ev.setText(String.format("%04d-%02d-%02d", mYear, mMonth + 1, mDay));
		}
	};

	TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			ev.setText(String.format("%02d:%02d", mHour, mMinute));
		}
	};

	public PickerView(Context context, Field field, int type) {
		super(context);
		this.field = field;
		this.type = type;
		setOrientation(VERTICAL);

		Calendar now = Calendar.getInstance();
		mYear = now.get(Calendar.YEAR);
		mMonth = now.get(Calendar.MONTH);
		mDay = now.get(Calendar.DAY_OF_MONTH);
		mHour = now.get(Calendar.HOUR_OF_DAY);
		mMinute = now.get(Calendar.MINUTE);

		TextView label = new TextView(context);
		label.setText(field.fieldLabel);
		addView(label);
		// Image and camera fields hold a picture, not text, so they get no EditText and ev stays
		// null for them.
		if (type != 3 && type != 4) {
			ev = new EditText(context);
			if (type == 6)
				ev.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			addView(ev);
		}
		if (type < BUTTON_TEXTS.length) {
			btn = new Button(context);
			btn.setText(BUTTON_TEXTS[type]);
			addView(btn);
		}
		if (type == 3 || type == 4) {
			imgView = new ImageView(context);
			addView(imgView);
		}
	}

	public boolean requirementSatisfied() {
		if (!field.fieldRequired)
			return true;
		// Image types are judged by imageUri alone, since ev is null for them and reading it would
		// throw.
		if (type == 3 || type == 4)
			return imageUri != null;
		// Whitespace alone does not count: a value of two spaces trims to length 0 and fails.
		return ev.getText().toString().trim().length() > 0;
	}

	public String getRequirementMessage() {
		return field.fieldLabel + " is required";
	}
}
