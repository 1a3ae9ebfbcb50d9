/*
 * Shows a date-and-time picker with six wheels (year, month, day, hour, minute, second) and
 * returns the chosen value as text to the calling activity. onCreate takes the starting values
 * from the "PARAMS" bundle, defaulting to now with the year in ROC numbering. It then builds the
 * label arrays and wires each wheel. Year and month changes go through daysInMonth, which returns
 * the month length and repoints the shared dayNames field; the listeners then clamp day and give
 * the day wheel a new adapter. Every change ends in updateDateText, whose label the confirm button
 * sends back under "datestr".
 */
package com.cytarel.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.widget.wheel.insb2c.WheelView;

import java.util.Calendar;

public class DateTimeActivity  extends BaseDetailActivity{
	private Context context;
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private DateTimeWheelAdapter yearAdapter;
	private DateTimeWheelAdapter monthAdapter;
	private DateTimeWheelAdapter dayAdapter;
	
	private WheelView hourWheel;
	private WheelView minuteWheel;
	private WheelView secondWheel;
	private DateTimeWheelAdapter hourAdapter;
	private DateTimeWheelAdapter minuteAdapter;
	private DateTimeWheelAdapter secondAdapter;
	
	private Bundle params;
	private int resultCode;
	/**
	 * Number of entries on the year wheel, counting down from baseYear; with baseYear 113 the list
	 * ends at 14.
	 */
	private int yearCount = 100;
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;
	/**
	 * Current ROC year, fixed after onCreate. It is the index-0 entry of years and the value
	 * yearIndex subtracts from.
	 */
	private int baseYear;
	
	String[] years = null;
    String[] months = null;
    /**
     * Never filled itself; daysInMonth points it at one of the daysNN arrays below.
     */
    String[] dayNames = null;

    /**
     * Shared day-label sets "01".."28" through "01".."31", filled once in onCreate and reused on
     * every month change.
     */
    String[] days28 = new String[28];
    String[] days29 = new String[29];
    String[] days30 = new String[30];
    String[] days31 = new String[31];
    
    private String showFlag = "";
    
    /**
     * Time labels start at "00", so hour, minute and second equal their wheel index. Day and
     * month, by contrast, are offset by one.
     */
    String[] hours = null;
    String[] minutes = null;
    String[] seconds = null;
    
	/**
	 * Sends the label, for example "113-02-05 08:05:09", under "datestr". Only SHOW_FLAG
	 * compensation_apply sets a result code, 29. Any other flag leaves resultCode unchanged, which
	 * is the int default 0 if it was never set.
	 */
	private View.OnClickListener confirmListener = new  View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Bundle bundle=new Bundle();
			bundle.putString("datestr", dateText.getText().toString());
			if(showFlag.equals("compensation_apply")){
				resultCode = 29;
			}
			setResult(resultCode, new Intent().putExtras(bundle));
			finish();
		}
	};

	/**
	 * Cancel delegates to onBackPressed and does not call setResult here.
	 */
	private View.OnClickListener cancelListener = new  View.OnClickListener(){
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	/**
	 * Returns the length of month (1-12) and repoints dayNames at the matching label array. It
	 * accepts either numbering: 113 and 2024 both resolve to Gregorian 2024, a leap year, so
	 * February gives 29; 112 or 2023 gives 28. A month outside 1-12 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int daysInMonth(int year, int month) {
        // A new table is built on each call, so the February leap patch does not carry over.
        int[] daysInMonthArray = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        // the leap rule applies to the Gregorian year; ROC years are converted first
        int westernYear = year > 1911 ? year : year + 1911;
        if (2 == month) {
            if (((0 == westernYear % 4) && (0 != (westernYear % 100))) || (0 == westernYear % 400)){
                daysInMonthArray[1] = 29;
            }
        }
        String[] monthDays = new String[daysInMonthArray[month - 1]];
        // The cases cover every length the table holds, so dayNames always ends up as one of the
        // shared label arrays.
        switch(daysInMonthArray[month - 1]){
        case 28:
        	monthDays = days28;
        	break;
        case 29:
        	monthDays = days29;
        	break;
        case 30:
        	monthDays = days30;
        	break;
        case 31:
        	monthDays = days31;
        	break;	
        }
        dayNames = monthDays;
        return daysInMonthArray[month - 1];
    }

	/**
	 * Years are listed in descending order from baseYear. With baseYear 113, year 110 is at index
	 * 3, as is 2021. Only years from baseYear-99 to baseYear fall inside the list.
	 */
	private int yearIndex(int year){
		// Gregorian years are converted to ROC numbering first, as in daysInMonth
		return baseYear - (year > 1911 ? year - 1911 : year);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datetime_layout);
		// The top-left button closes the activity without setting a result.
		this.setButtonAction(getString(R.string.go_back),new  View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.setSecondButtonHidden(true);
		this.setTitle("選擇日期");
		context =  this;
		dateText = (TextView)  findViewById(R.id.text_datestr);
		dateText.getPaint().setFakeBoldText(true);
		
		Calendar c =  Calendar.getInstance();
		years =  new String[yearCount];
		months =  new String[12];
		hours = new String[24];
		minutes = new String[60];
		seconds = new String[60];
        // years are shown in ROC numbering
        year =  c.get(Calendar.YEAR) - 1911;
        baseYear = year;
        // Calendar.MONTH is zero-based, hence the +1. HOUR_OF_DAY gives 0-23, which matches the
        // hours labels directly.
        month =  c.get(Calendar.MONTH)+1;
        day =  c.get(Calendar.DAY_OF_MONTH);
        hour =  c.get(Calendar.HOUR_OF_DAY);
        minute =  c.get(Calendar.MINUTE);
        second =  c.get(Calendar.SECOND);
        
        // The caller must supply PARAMS with SHOW_FLAG, and missing keys fall back to now. A
        // Gregorian mYear such as 2024 is also handled, because yearIndex, daysInMonth and
        // updateDateText each convert years above 1911.
        params = getIntent().getBundleExtra("PARAMS");
		showFlag = params.getString("SHOW_FLAG");
        year = params.getInt("mYear", year);
        month = params.getInt("mMonth", month);
        day = params.getInt("mDay", day);  
        hour = params.getInt("mHour", hour);
        minute = params.getInt("mMinute", minute);  
        second = params.getInt("mSecond", second);  
        // Fills years in descending order from baseYear, so index 0 is the current year.
        int y = baseYear;
        for(int i =0;i<yearCount;i++){
        	years[i] = String.valueOf(y);
            y--;
        }
        for(int i =0;i<months.length;i++){
            months[i] = String.format("%02d", i+1);
        }	
        // Hours run 00-23 and minutes and seconds 00-59, with no +1 as used for months and days.
        for(int i =0;i<hours.length;i++){
            hours[i] = String.format("%02d",i);
        }
        for(int i =0;i<minutes.length;i++){
        	minutes[i] = String.format("%02d",i);
        }	
        for(int i=0;i<seconds.length;i++){
        	seconds[i] = String.format("%02d",i);
        }	
        // Day labels start at "01", so day d sits at index d-1.
        for(int i =0;i<days28.length;i++){
        	days28[i] = String.format("%02d", i+1);
        }
        for(int i =0;i<days29.length;i++){
        	days29[i] = String.format("%02d", i+1);
        }
        for(int i =0;i<days30.length;i++){
        	days30[i] = String.format("%02d", i+1);
        }
        for(int i =0;i<days31.length;i++){
        	days31[i] = String.format("%02d", i+1);
        }
        dayWheel = (WheelView) findViewById(R.id.day);
        // daysInMonth has to run before the adapter is built, because it sets dayNames for the
        // starting year and month.
        daysInMonth(year,month);
        dayWheel.setVisibleItems(3);
        dayAdapter = new DateTimeWheelAdapter(context,dayNames);
        dayAdapter.setTextSize(20);
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setCurrentItem(day-1);
        dayWheel.addChangingListener(new  com.widget.wheel.insb2c.OnWheelChangedListener(){
         @Override
         public void onChanged(WheelView wheel, int oldValue, int newValue) {
        	 DateTimeWheelAdapter adapter =  (DateTimeWheelAdapter)  wheel.getViewAdapter();
        	 day = Integer.valueOf(adapter.getItemText(newValue).toString());
        	 updateDateText();
         }
        });
        yearWheel = (WheelView) findViewById(R.id.year);
        yearWheel.setVisibleItems(3);
        yearAdapter = new DateTimeWheelAdapter(context,years);
        yearAdapter.setTextSize(20);
        yearWheel.setViewAdapter(yearAdapter);
        // yearIndex converts a Gregorian starting year first, so 2021 and 110 select the same
        // entry.
        yearWheel.setCurrentItem(yearIndex(year));
        yearWheel.addChangingListener(new  com.widget.wheel.insb2c.OnWheelChangedListener(){
         @Override
         public void onChanged(WheelView wheel, int oldValue, int newValue) {
        	 Log.d("DateTimeActivity","countyWheel onChange");
        	 DateTimeWheelAdapter adapter =  (DateTimeWheelAdapter)  wheel.getViewAdapter();
        	 // The label text is in ROC numbering, so from here year is ROC even if the caller
        	 // passed a Gregorian year.
        	 year = Integer.valueOf(adapter.getItemText(newValue).toString());
        	 // A year change only shortens February. For example, going from 113 to 112 with day
        	 // 29 gives maxDays 28, so day becomes 28.
        	 int maxDays = daysInMonth(year,month);
        	 if(day >maxDays){
        		 day =  maxDays;
             }
        	 // A new adapter is needed because dayNames may now point to an array of a different
        	 // length. The clamped day keeps setCurrentItem within it.
        	 dayAdapter = new DateTimeWheelAdapter(context,dayNames);
             dayAdapter.setTextSize(20);
             dayWheel.setViewAdapter(dayAdapter);
             dayWheel.setCurrentItem(day-1);
        	 updateDateText();
         }
        });
        monthWheel = (WheelView) findViewById(R.id.date);
        monthWheel.setVisibleItems(3);
        monthAdapter = new DateTimeWheelAdapter(context,months);
        monthAdapter.setTextSize(20);
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.setCurrentItem(month-1);
		monthWheel.addChangingListener(new  com.widget.wheel.insb2c.OnWheelChangedListener(){
		 @Override
		 public void onChanged(WheelView wheel, int oldValue, int newValue) {
			 DateTimeWheelAdapter adapter =  (DateTimeWheelAdapter)  wheel.getViewAdapter();
			 month = Integer.valueOf(adapter.getItemText(newValue).toString());
			 // Going from the 31st of January to February in year 113 gives maxDays 29, so day is
			 // clamped to 29.
			 int maxDays = daysInMonth(year,month);
			 if(day >maxDays){
        		 day =  maxDays;
             }
			 dayAdapter = new DateTimeWheelAdapter(context,dayNames);
             dayAdapter.setTextSize(20);
             dayWheel.setViewAdapter(dayAdapter);
             dayWheel.setCurrentItem(day-1);
			 updateDateText();
		 }
		});
		
		hourWheel = (WheelView) findViewById(R.id.hour);
		hourWheel.setVisibleItems(3);
		hourAdapter = new DateTimeWheelAdapter(context,hours);
		hourAdapter.setTextSize(20);
		hourWheel.setViewAdapter(hourAdapter);
		// hour is used as the index directly because the labels start at "00"; the same holds for
		// minute and second below.
		hourWheel.setCurrentItem(hour);
		hourWheel.addChangingListener(new  com.widget.wheel.insb2c.OnWheelChangedListener(){
		 @Override
		 public void onChanged(WheelView wheel, int oldValue, int newValue) {
			 DateTimeWheelAdapter adapter =  (DateTimeWheelAdapter)  wheel.getViewAdapter();
			 // Parses the label back, so "08" becomes 8.
			 hour = Integer.valueOf(adapter.getItemText(newValue).toString());
			 updateDateText();
		 }
		});
		
		minuteWheel = (WheelView) findViewById(R.id.minute);
		minuteWheel.setVisibleItems(3);
		minuteAdapter = new DateTimeWheelAdapter(context,minutes);
		minuteAdapter.setTextSize(20);
		minuteWheel.setViewAdapter(minuteAdapter);
		minuteWheel.setCurrentItem(minute);
		minuteWheel.addChangingListener(new  com.widget.wheel.insb2c.OnWheelChangedListener(){
		 @Override
		 public void onChanged(WheelView wheel, int oldValue, int newValue) {
			 DateTimeWheelAdapter adapter =  (DateTimeWheelAdapter)  wheel.getViewAdapter();
			 minute = Integer.valueOf(adapter.getItemText(newValue).toString());
			 updateDateText();
		 }
		});
		
		secondWheel = (WheelView) findViewById(R.id.second);
		secondWheel.setVisibleItems(3);
		secondAdapter = new DateTimeWheelAdapter(context,seconds);
		secondAdapter.setTextSize(20);
		secondWheel.setViewAdapter(secondAdapter);
		secondWheel.setCurrentItem(second);
		secondWheel.addChangingListener(new  com.widget.wheel.insb2c.OnWheelChangedListener(){
		 @Override
		 public void onChanged(WheelView wheel, int oldValue, int newValue) {
			 DateTimeWheelAdapter adapter =  (DateTimeWheelAdapter)  wheel.getViewAdapter();
			 second = Integer.valueOf(adapter.getItemText(newValue).toString());
			 updateDateText();
		 }
		});
		
		// Sets the label for the starting values, since the listeners only run on changes. This
		// call also turns a Gregorian starting year into ROC.
		updateDateText();
		
		Button confirmBtn = ( Button) findViewById(R.id.but_set);
		confirmBtn.setOnClickListener(confirmListener);
		Button cancelBtn = ( Button) findViewById(R.id.but_cancel);
		cancelBtn.setOnClickListener(cancelListener);
	}	
	
	
	
	/**
	 * Formats "year-MM-dd HH:mm:ss"; year 113, month 2, day 5, hour 8, minute 5, second 9 gives
	 * "113-02-05 08:05:09". It also rewrites the year field: a value above 1911, such as 2024,
	 * becomes 113, so later daysInMonth and yearIndex calls see ROC numbering.
	 */
	private void updateDateText() {
		// Gregorian years are shown in ROC numbering
		if(year>1911)
			year -=1911;
		dateText.setText( new StringBuilder().append(year).append("-")
				.append(String.format("%02d", month)).append("-")
				.append( String.format("%02d", day)).append(" ")
				.append(String.format("%02d", hour)).append(":")
                .append(String.format("%02d", minute)).append(":")
                .append(String.format("%02d", second))
                );
	}	

	/**
	 * Label showing the selected date and time. It is assigned in onCreate and read by
	 * confirmListener.
	 */
	TextView dateText;
	@Override
	public String getScreenName(){
		return null;
	}
	/**
	 * Wheel adapter backed by a fixed array of strings
	 */
	private class DateTimeWheelAdapter  extends  com.widget.wheel.insb2c.adapters.AbstractWheelTextAdapter  {
		/**
		 * Held by reference, so the day adapters share days28 through days31.
		 */
		private String items[];
		protected DateTimeWheelAdapter(Context context,String[] items) {
			super(context);
			this.items =  items;
		}

		@Override
		public int getItemsCount() {
			return items.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			// index must lie in 0 to getItemsCount()-1, or the array access throws.
			return items[index];
		}
	}
}
