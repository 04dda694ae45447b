/*
 * Lets the user pick a schedule type (none, daily, weekly or monthly) in a toolbar spinner and
 * fill in the fields for that type, all written into one Schedule held in mSchedule. Dialogs,
 * switches and the spinner write straight into mSchedule, and most then refresh the views through
 * displayData, which redraws every field and shows only the group for the current type. The
 * weekday and month switches work the other way: setData copies them from mSchedule once on a
 * first start, and SaveAndClose reads them back. The Schedule survives recreation by being
 * serialized into the saved state bundle.
 */
package com.sydeza.finance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Schedule;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

import java.util.Date;

/**
 * Edits the Schedule passed in the "com.sydeza.finance.schedule" extra, or a new one if it is
 * absent, and hands it back under the same key with RESULT_OK. Closing with the navigation icon
 * finishes without setting a result.
 */
public class ActivityEditSchedule extends BaseActivity implements View.OnClickListener {
	/**
	 * Working copy that every listener edits and SaveAndClose returns whole; onCreate fills it
	 * from the intent, a new Schedule or the saved state.
	 */
	private Schedule mSchedule;
	/**
	 * The four type groups; displayData shows only the one whose type equals
	 * mSchedule.ScheduleType and hides the rest.
	 */
	private LinearLayout mScheduleNoneGroup;
	private LinearLayout mScheduleDailyGroup;
	private LinearLayout mScheduleWeeklyGroup;
	private LinearLayout mScheduleMonthlyGroup;
	/**
	 * Begin and end date block, hidden while the type is ST_NONE.
	 */
	private LinearLayout mPeriodGroup;
	private EditText mDayText;
	private TextView mWeekTypeText;
	private EditText mMonthDayText;
	private EditText mBeginDateText;
	private EditText mEndDateText;
	private SwitchCompat mEndDateSwitch;
	private SwitchCompat mVirtualSwitch;
	/**
	 * Weekday switches map to WeekDays[0] (Monday) through WeekDays[6] (Sunday); unlike the other
	 * fields they reach mSchedule only in SaveAndClose.
	 */
	private SwitchCompat mMonday;
	private SwitchCompat mTuesday;
	private SwitchCompat mWednesday;
	private SwitchCompat mThursday;
	private SwitchCompat mFriday;
	private SwitchCompat mSaturday;
	private SwitchCompat mSunday;
	/**
	 * Month switches map to Months[0] (January) through Months[11] (December) and are also copied
	 * back only in SaveAndClose.
	 */
	private SwitchCompat mJanuary;
	private SwitchCompat mFebruary;
	private SwitchCompat mMarch;
	private SwitchCompat mApril;
	private SwitchCompat mMay;
	private SwitchCompat mJune;
	private SwitchCompat mJuly;
	private SwitchCompat mAugust;
	private SwitchCompat mSeptember;
	private SwitchCompat mOctober;
	private SwitchCompat mNovember;
	private SwitchCompat mDecember;
	/**
	 * Positions 0 to 3 stand for ST_NONE, ST_DAILY, ST_WEEKLY and ST_MONTHLY; onItemSelected and
	 * displayData both rely on that order.
	 */
	private Spinner mToolbarSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_schedule);

		// Toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.loc_17000);
		toolbar.inflateMenu(R.menu.activity_edit_schedule);
		toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.textColorSecondaryInverse));
		toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Every menu item saves and closes; the item is not inspected.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				SaveAndClose();
				return true;
			}
		});
		mToolbarSpinner = findViewById(R.id.spinner);
		// Entries are added in position order 0 to 3, the same order the type switch in
		// onItemSelected and displayData uses, so adding or reordering entries means changing both
		// switches.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(toolbar.getContext(), R.layout.support_simple_spinner_dropdown_item);
		adapter.add(getResources().getString(R.string.loc_17001));
		adapter.add(getResources().getString(R.string.loc_17002));
		adapter.add(getResources().getString(R.string.loc_17003));
		adapter.add(getResources().getString(R.string.loc_17004) + " (" + getResources().getString(R.string.loc_17011) + ")");
		adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		mToolbarSpinner.setAdapter(adapter);
		TextView weekType = findViewById(R.id.week_type);
		// Chooses one of two strings by the parity of the current week number: week 14 picks
		// loc_17021 and week 15 picks loc_17022.
		weekType.setText(getResources().getString(DataBase.GetWeekNumber(DataBase.CurrentDate()) % 2 == 0 ? R.string.loc_17021 : R.string.loc_17022));

		// None
		mScheduleNoneGroup = findViewById(R.id.schedule_none);
		// Daily
		mScheduleDailyGroup = findViewById(R.id.schedule_daily);
		mDayText = findViewById(R.id.day);
		// Weekly
		mScheduleWeeklyGroup = findViewById(R.id.schedule_weekly);
		mWeekTypeText = findViewById(R.id.week);
		mMonday = findViewById(R.id.monday);
		mTuesday = findViewById(R.id.tuesday);
		mWednesday = findViewById(R.id.wednesday);
		mThursday = findViewById(R.id.thursday);
		mFriday = findViewById(R.id.friday);
		mSaturday = findViewById(R.id.saturday);
		mSunday = findViewById(R.id.sunday);
		// Monthly
		mScheduleMonthlyGroup = findViewById(R.id.schedule_monthly);
		mMonthDayText = findViewById(R.id.month_day);
		mJanuary = findViewById(R.id.january);
		mFebruary = findViewById(R.id.february);
		mMarch = findViewById(R.id.march);
		mApril = findViewById(R.id.april);
		mMay = findViewById(R.id.may);
		mJune = findViewById(R.id.june);
		mJuly = findViewById(R.id.july);
		mAugust = findViewById(R.id.august);
		mSeptember = findViewById(R.id.september);
		mOctober = findViewById(R.id.october);
		mNovember = findViewById(R.id.november);
		mDecember = findViewById(R.id.december);
		// Period
		mPeriodGroup = findViewById(R.id.period);
		mBeginDateText = findViewById(R.id.begin_date);
		mEndDateText = findViewById(R.id.end_date);
		mEndDateSwitch = findViewById(R.id.end_date_switch);
		// Switches
		mVirtualSwitch = findViewById(R.id.virtual);

		// On a first start the Schedule comes from the intent, or is new if the extra is absent,
		// and setData also loads the weekday and month switches. After recreation only displayData
		// runs, so those switches keep whatever checked state the views themselves hold.
		if (savedInstanceState == null) {
			// Intent
			mSchedule = (Schedule) getIntent().getSerializableExtra("com.sydeza.finance.schedule");
			if (mSchedule == null)
				mSchedule = new Schedule();
			setData();
		} else {
			// Key must match the one written in onSaveInstanceState.
			mSchedule = (Schedule) savedInstanceState.getSerializable("mSchedule");
			displayData();
		}

		// Registered after the first fill. Each selection maps the spinner position back to a type
		// and redraws, so choosing position 3 sets ST_MONTHLY and shows the monthly group plus the
		// period block.
		mToolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				switch (pos)
				{
					case 1: // Daily
						mSchedule.ScheduleType = Schedule.ST_DAILY;
						break;
					case 2: // Weekly
						mSchedule.ScheduleType = Schedule.ST_WEEKLY;
						break;
					case 3: // Monthly
						mSchedule.ScheduleType = Schedule.ST_MONTHLY;
						break;
					// Any other position, including 0, means ST_NONE.
					default: // None
						mSchedule.ScheduleType = Schedule.ST_NONE;
						break;
				}
				displayData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mDayText.setOnClickListener(this);
		mWeekTypeText.setOnClickListener(this);
		mMonthDayText.setOnClickListener(this);
		mBeginDateText.setOnClickListener(this);
		mEndDateText.setOnClickListener(this);
		findViewById(R.id.fab).setOnClickListener(this);
		// Turning the switch off keeps EndDate in mSchedule and only blanks the text, so turning
		// it on again shows the earlier date.
		mEndDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSchedule.End = isChecked;
				mEndDateText.setText(mSchedule.End ? DataBase.FormatDateLong(mSchedule.EndDate) : "");
			}
		});
		mVirtualSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSchedule.Ghost = isChecked;
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The Schedule must be Serializable for this and for the intent extra; onCreate reads it
		// back under the same key.
		outState.putSerializable("mSchedule", mSchedule);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.begin_date: {
				// The picker starts at the stored begin date. A chosen date updates only BeginDate
				// and its text, with no full redraw.
				DialogDatePicker dlgDatePicker = DialogDatePicker.newInstance(mSchedule.BeginDate);
				dlgDatePicker.setOnDateSetListener(new DialogDatePicker.OnDateSetListener() {
					@Override
					public void onDateSet(Date date) {
						mSchedule.BeginDate = date;
						mBeginDateText.setText(DataBase.FormatDateLong(mSchedule.BeginDate));
					}
				});
				dlgDatePicker.show(getSupportFragmentManager(), "datePicker");
			}
			break;
			case R.id.day: {
				View npView = View.inflate(this, R.layout.dialog_number_picker, null);
				final NumberPicker np = npView.findViewById(R.id.numberPicker);
				// The range is 1 to 1000. A stored Day outside it, such as 0, leaves the picker at
				// its minimum of 1, and that 1 is saved if the user confirms.
				np.setMaxValue(1000);
				np.setMinValue(1);
				if (mSchedule.Day > 0 && mSchedule.Day <= 1000) {
					np.setValue(mSchedule.Day);
				}
				Utils.setNumberPickerTextColor(np, ContextCompat.getColor(this, R.color.textColorPrimary));
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog npDlg = builder.setTitle(getResources().getString(R.string.loc_21012)).setView(npView)
						.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the positive button writes, so dismissing the dialog leaves
								// Day unchanged.
								mSchedule.Day = np.getValue();
								displayData();
							}
						}).create();
				npDlg.show();
			}
			break;
			case R.id.end_date:
				// While the end switch is off, clicking the end-date field does nothing.
				if (mSchedule.End) {
					DialogDatePicker dlgDatePicker = DialogDatePicker.newInstance(mSchedule.EndDate);
					dlgDatePicker.setOnDateSetListener(new DialogDatePicker.OnDateSetListener() {
						@Override
						public void onDateSet(Date date) {
							mSchedule.EndDate = date;
							mEndDateText.setText(DataBase.FormatDateLong(mSchedule.EndDate));
						}
					});
					dlgDatePicker.show(getSupportFragmentManager(), "datePicker");
				}
				break;
			case R.id.fab:
				SaveAndClose();
				break;
			case R.id.month_day: {
				// Thirty-three labels for picker values 1 to 33, where value n shows monthDays[n -
				// 1]: values 1 to 31 show their own numbers, and 32 and 33 show the two resource
				// strings that displayData also special-cases.
				String[] monthDays = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
						"11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23",
						"24", "25", "26", "27", "28", "29", "30", "31", getResources().getString(R.string.loc_17023),
						getResources().getString(R.string.loc_78)};
				View npView = View.inflate(this, R.layout.dialog_number_picker, null);
				final NumberPicker np = npView.findViewById(R.id.numberPicker);
				np.setMaxValue(33);
				np.setMinValue(1);
				np.setDisplayedValues(monthDays);
				// A stored value outside 1 to 33 leaves the picker at 1.
				if (mSchedule.MonthDay > 0 && mSchedule.MonthDay <= 33) {
					np.setValue(mSchedule.MonthDay);
				}
				Utils.setNumberPickerTextColor(np, ContextCompat.getColor(this, R.color.textColorPrimary));
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog npDlg = builder.setTitle(getResources().getString(R.string.loc_21012)).setView(npView)
						.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mSchedule.MonthDay = np.getValue();
								displayData();
							}
						}).create();
				npDlg.show();
			}
			break;
			case R.id.week: {
				// Item ids 0, 1 and 2 are stored directly as WeekType. displayData maps them back
				// to the same three strings and treats any other value like 0.
				PopupMenu popup = new PopupMenu(this, v);
				popup.getMenu().add(0, 0, 0, getResources().getString(R.string.loc_17018));
				popup.getMenu().add(0, 1, 1, getResources().getString(R.string.loc_17019));
				popup.getMenu().add(0, 2, 2, getResources().getString(R.string.loc_17020));
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						mSchedule.WeekType = item.getItemId();
						displayData();
						return true;
					}
				});
				popup.show();
			}
			break;
		}
	}

	/**
	 * Runs only on a first start. It pushes the weekday and month arrays into the 19 switches,
	 * then redraws the other fields through displayData.
	 */
	private void setData()
	{
		mMonday.setChecked(mSchedule.WeekDays[0]);
		mTuesday.setChecked(mSchedule.WeekDays[1]);
		mWednesday.setChecked(mSchedule.WeekDays[2]);
		mThursday.setChecked(mSchedule.WeekDays[3]);
		mFriday.setChecked(mSchedule.WeekDays[4]);
		mSaturday.setChecked(mSchedule.WeekDays[5]);
		mSunday.setChecked(mSchedule.WeekDays[6]);
		mJanuary.setChecked(mSchedule.Months[0]);
		mFebruary.setChecked(mSchedule.Months[1]);
		mMarch.setChecked(mSchedule.Months[2]);
		mApril.setChecked(mSchedule.Months[3]);
		mMay.setChecked(mSchedule.Months[4]);
		mJune.setChecked(mSchedule.Months[5]);
		mJuly.setChecked(mSchedule.Months[6]);
		mAugust.setChecked(mSchedule.Months[7]);
		mSeptember.setChecked(mSchedule.Months[8]);
		mOctober.setChecked(mSchedule.Months[9]);
		mNovember.setChecked(mSchedule.Months[10]);
		mDecember.setChecked(mSchedule.Months[11]);
		displayData();
	}
	/**
	 * Rebuilds every view from mSchedule after any change made through a dialog, popup or the
	 * spinner. Setting the spinner selection and the two switches here can fire their listeners,
	 * which write the same values back into mSchedule.
	 */
	private void displayData() {
		switch (mSchedule.ScheduleType) {
			case Schedule.ST_DAILY:
				mToolbarSpinner.setSelection(1);
				break;
			case Schedule.ST_WEEKLY:
				mToolbarSpinner.setSelection(2);
				break;
			case Schedule.ST_MONTHLY:
				mToolbarSpinner.setSelection(3);
				break;
			default:
				mToolbarSpinner.setSelection(0);
				break;
		}
		mScheduleNoneGroup.setVisibility(mSchedule.ScheduleType == Schedule.ST_NONE ? View.VISIBLE : View.GONE);
		mScheduleDailyGroup.setVisibility(mSchedule.ScheduleType == Schedule.ST_DAILY ? View.VISIBLE : View.GONE);
		mScheduleWeeklyGroup.setVisibility(mSchedule.ScheduleType == Schedule.ST_WEEKLY ? View.VISIBLE : View.GONE);
		mScheduleMonthlyGroup.setVisibility(mSchedule.ScheduleType == Schedule.ST_MONTHLY ? View.VISIBLE : View.GONE);
		// The date period applies to every repeating type, so it is hidden only for ST_NONE.
		mPeriodGroup.setVisibility(mSchedule.ScheduleType == Schedule.ST_NONE ? View.GONE : View.VISIBLE);
		// Day sits between two resource strings inside a font tag, so fromHtml colors just the
		// number; for example, Day 3 renders the 3 in the accent color.
		mDayText.setText(Utils.fromHtml(getResources().getString(R.string.loc_17013)
				+ " <font color='#FF5722'>" + String.valueOf(mSchedule.Day) + "</font> "
				+ getResources().getString(R.string.loc_17014)));
		switch (mSchedule.WeekType) {
			case 1:
				mWeekTypeText.setText(getResources().getString(R.string.loc_17019));
				break;
			case 2:
				mWeekTypeText.setText(getResources().getString(R.string.loc_17020));
				break;
			default:
				mWeekTypeText.setText(getResources().getString(R.string.loc_17018));
				break;
		}
		// 32 and 33 are the two non-numeric month-day choices from the picker labels, and any
		// other value prints as a plain number.
		if (mSchedule.MonthDay == 32) {
			mMonthDayText.setText(Utils.fromHtml("<font color='#FF5722'>" + getResources().getString(R.string.loc_17023)
					+ "</font> " + getResources().getString(R.string.loc_17010)));
		} else if (mSchedule.MonthDay == 33) {
			mMonthDayText.setText(Utils.fromHtml("<font color='#FF5722'>" + getResources().getString(R.string.loc_78)
					+ "</font> " + getResources().getString(R.string.loc_17010)));
		} else {
			mMonthDayText.setText(Utils.fromHtml("<font color='#FF5722'>" + String.valueOf(mSchedule.MonthDay)
					+ "</font> " + getResources().getString(R.string.loc_17010)));
		}
		mBeginDateText.setText(DataBase.FormatDateLong(mSchedule.BeginDate));
		// The end date text is filled only while End is set.
		mEndDateText.setText(mSchedule.End ? DataBase.FormatDateLong(mSchedule.EndDate) : "");
		mEndDateSwitch.setChecked(mSchedule.End);
		mVirtualSwitch.setChecked(mSchedule.Ghost);
	}

	/**
	 * Copies the switch states into WeekDays and Months, the only place they are written. It then
	 * returns the whole Schedule under the same extra key the activity was started with.
	 */
	private void SaveAndClose() {
		mSchedule.WeekDays[0] = mMonday.isChecked();
		mSchedule.WeekDays[1] = mTuesday.isChecked();
		mSchedule.WeekDays[2] = mWednesday.isChecked();
		mSchedule.WeekDays[3] = mThursday.isChecked();
		mSchedule.WeekDays[4] = mFriday.isChecked();
		mSchedule.WeekDays[5] = mSaturday.isChecked();
		mSchedule.WeekDays[6] = mSunday.isChecked();
		mSchedule.Months[0] = mJanuary.isChecked();
		mSchedule.Months[1] = mFebruary.isChecked();
		mSchedule.Months[2] = mMarch.isChecked();
		mSchedule.Months[3] = mApril.isChecked();
		mSchedule.Months[4] = mMay.isChecked();
		mSchedule.Months[5] = mJune.isChecked();
		mSchedule.Months[6] = mJuly.isChecked();
		mSchedule.Months[7] = mAugust.isChecked();
		mSchedule.Months[8] = mSeptember.isChecked();
		mSchedule.Months[9] = mOctober.isChecked();
		mSchedule.Months[10] = mNovember.isChecked();
		mSchedule.Months[11] = mDecember.isChecked();
		Intent intent = new Intent();
		intent.putExtra("com.sydeza.finance.schedule", mSchedule);
		setResult(RESULT_OK, intent);
		finish();
	}
}
