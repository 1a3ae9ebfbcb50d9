/*
 * Shows a year/month/day picker made of three wheels and returns the chosen date as text to the
 * calling activity. onCreate reads the starting date from the "PARAMS" bundle, defaulting to today
 * with the year in ROC numbering. It then fills the label arrays and wires each wheel. The year
 * and month listeners call daysInMonth, which returns the month length and also points the shared
 * dayNames field at the matching day-label array; the listeners then clamp day and rebuild the day
 * adapter from dayNames. Every change ends in updateDateText, and the confirm button sends that
 * label back under a result code chosen by SHOW_FLAG.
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

public class DateActivity  extends BaseDetailActivity{
	private Context context;
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private DateWheelAdapter yearAdapter;
	private DateWheelAdapter monthAdapter;
	private DateWheelAdapter dayAdapter;
	private Bundle params;
	private int resultCode;
	/**
	 * Number of entries on the year wheel. The list runs from the current ROC year down through
	 * the yearCount-1 years before it, for example 113 down to 14.
	 */
	private int yearCount = 100;
	private int year;
	private int month;
	private int day;
	/**
	 * Current ROC year, fixed after onCreate. It is the index-0 entry of years and the value
	 * yearIndex subtracts from.
	 */
	private int initialYear;
	
	/**
	 * Label arrays for the wheels. dayNames is never filled itself; daysInMonth reassigns it to
	 * one of the daysNN arrays.
	 */
	String[] years = null;
    String[] months = null;
    String[] dayNames = null;

    /**
     * Day-label sets "01".."28" through "01".."31", filled once in onCreate. They are shared by
     * reference, so switching months reuses them instead of building new arrays.
     */
    String[] days28 = new String[28];
    String[] days29 = new String[29];
    String[] days30 = new String[30];
    String[] days31 = new String[31];
    
    /**
     * Caller's SHOW_FLAG, read in onCreate and used only to pick the result code in
     * confirmListener.
     */
    private String showFlag = "";
	/**
	 * Returns the label text, for example "113-02-29", under key "datestr". The result code is
	 * mapped from showFlag: basic_info gives 25 through compensation_apply_birthday, which gives
	 * 29. Any other flag leaves resultCode unchanged, which is the int default 0 if it was never
	 * set.
	 */
	private View.OnClickListener confirmListener = new  View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Bundle bundle=new Bundle();
			bundle.putString("datestr", dateText.getText().toString());
			if(showFlag.equals("basic_info")){
				resultCode = 25;
			}else if(showFlag.equals("policy_query")){
				resultCode = 26;
			}else if(showFlag.equals("compensation_query")){
				resultCode = 27;
			}else if(showFlag.equals("compensation_apply")){
				resultCode = 28;
			}else if(showFlag.equals("compensation_apply_birthday")){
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
	 * Returns the length of month (1-12) in the given ROC year and, as a side effect, points
	 * dayNames at the label array of that length; callers build the day adapter from dayNames
	 * right afterwards. Example: year 113 becomes 2024, which is divisible by 4 but not by 100, so
	 * February gives 29 and dayNames becomes days29. Year 89 becomes 2000, which is a leap year by
	 * the 400 rule. A month outside 1-12 throws ArrayIndexOutOfBoundsException.
	 */
	private int daysInMonth(int year, int month) {
        // A new table is built on each call, so the February leap patch does not carry over into
        // later calls.
        int[] daysInMonthArray = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        // year is an ROC year; the leap rule applies to the Gregorian year
        int westernYear = year + 1911;
        if (2 == month) {
            if (((0 == westernYear % 4) && (0 != (westernYear % 100))) || (0 == westernYear % 400)){
                daysInMonthArray[1] = 29;
            }
        }
        String[] monthDays = new String[daysInMonthArray[month - 1]];
        // The four cases cover every length the table can hold, so monthDays always ends up as one
        // of the shared, pre-filled label arrays.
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
	 * Maps a ROC year to its position in the descending years list. With initialYear 113, year 110
	 * gives index 3. Only years from initialYear-99 to initialYear fall inside the list.
	 */
	private int yearIndex(int year){
		return initialYear - year;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_layout);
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
        // years are shown in ROC numbering
        year =  c.get(Calendar.YEAR) - 1911;
        initialYear = year;
        // Calendar.MONTH is zero-based, hence the +1.
        month =  c.get(Calendar.MONTH)+1;
        day =  c.get(Calendar.DAY_OF_MONTH);

        // The caller must supply a PARAMS bundle carrying SHOW_FLAG. A missing mYear, mMonth or
        // mDay falls back to today. mYear is used directly by yearIndex and daysInMonth, so it is
        // expected in ROC numbering.
        params = getIntent().getBundleExtra("PARAMS");
		showFlag = params.getString("SHOW_FLAG");
        year = params.getInt("mYear", year);
        month = params.getInt("mMonth", month);
        day = params.getInt("mDay", day);  
        Log.d("DateActivity","mYear:"+year);
        Log.d("DateActivity","mMonth:"+month);
        Log.d("DateActivity","mDay:"+day);
        
        // Fills years in descending order, for example 113, 112, ... 14, so index 0 is the current
        // year.
        int y = initialYear;
        for(int i =0;i<yearCount;i++){
        	years[i] = String.valueOf(y);
            y--;
        }
        for(int i =0;i<months.length;i++){
            // %02d pads to two digits, so month 3 becomes "03". The month listener parses this
            // back with Integer.valueOf.
            months[i] = String.format("%02d", i+1);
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
        // daysInMonth has to run before the adapter is built, because it is what sets dayNames for
        // the starting year and month.
        daysInMonth(year,month);
        dayWheel.setVisibleItems(3);
        dayAdapter = new DateWheelAdapter(context,dayNames);
        dayAdapter.setTextSize(20);
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setCurrentItem(day-1);
        dayWheel.addChangingListener(new  com.widget.wheel.insb2c.OnWheelChangedListener(){
         @Override
         public void onChanged(WheelView wheel, int oldValue, int newValue) {
        	 DateWheelAdapter adapter =  (DateWheelAdapter)  wheel.getViewAdapter();
        	 // The day is read back from the label text, so "07" parses to 7.
        	 day = Integer.valueOf(adapter.getItemText(newValue).toString());
        	 updateDateText();
         }
        });
        yearWheel = (WheelView) findViewById(R.id.year);
        yearWheel.setVisibleItems(3);
        yearAdapter = new DateWheelAdapter(context,years);
        yearAdapter.setTextSize(20);
        yearWheel.setViewAdapter(yearAdapter);
        yearWheel.setCurrentItem(yearIndex(year));
        yearWheel.addChangingListener(new  com.widget.wheel.insb2c.OnWheelChangedListener(){
         @Override
         public void onChanged(WheelView wheel, int oldValue, int newValue) {
        	 Log.d("DateActivity","countyWheel onChange");
        	 DateWheelAdapter adapter =  (DateWheelAdapter)  wheel.getViewAdapter();
        	 // The year comes from the label text, so it stays in ROC numbering.
        	 year = Integer.valueOf(adapter.getItemText(newValue).toString());
        	 Log.d("DateActivity","mYear/onChanged mYear:"+year);
        	 Log.d("DateActivity","mYear/onChanged mMonth:"+month);
        	 // A year change only shortens February. For example, going from 113 to 112 with day
        	 // 29 gives maxDays 28, so day is clamped to 28 before the day wheel is rebuilt.
        	 int maxDays = daysInMonth(year,month);
        	 if(day >maxDays){
        		 day =  maxDays;
             }
        	 // A new adapter is needed because dayNames may now point to an array of a different
        	 // length. The clamped day keeps setCurrentItem inside that array.
        	 dayAdapter = new DateWheelAdapter(context,dayNames);
             dayAdapter.setTextSize(20);
             dayWheel.setViewAdapter(dayAdapter);
             dayWheel.setCurrentItem(day-1);
        	 updateDateText();
         }
        });
        monthWheel = (WheelView) findViewById(R.id.date);
        monthWheel.setVisibleItems(3);
        monthAdapter = new DateWheelAdapter(context,months);
        monthAdapter.setTextSize(20);
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.setCurrentItem(month-1);
		monthWheel.addChangingListener(new  com.widget.wheel.insb2c.OnWheelChangedListener(){
		 @Override
		 public void onChanged(WheelView wheel, int oldValue, int newValue) {
			 DateWheelAdapter adapter =  (DateWheelAdapter)  wheel.getViewAdapter();
			 month = Integer.valueOf(adapter.getItemText(newValue).toString());
			 Log.d("DateActivity","mMonth/onChanged mYear:"+year);
        	 Log.d("DateActivity","mMonth/onChanged mMonth:"+month);
			 // Same clamp as in the year listener. Going from the 31st of January to April gives
			 // maxDays 30, so day becomes 30.
			 int maxDays = daysInMonth(year,month);
			 if(day >maxDays){
        		 day =  maxDays;
             }
			 dayAdapter = new DateWheelAdapter(context,dayNames);
             dayAdapter.setTextSize(20);
             dayWheel.setViewAdapter(dayAdapter);
             dayWheel.setCurrentItem(day-1);
			 updateDateText();
		 }
		});
		
		// Sets the label once for the starting values, since the listeners only run on changes.
		updateDateText();
		
		Button confirmBtn = ( Button) findViewById(R.id.but_set);
		confirmBtn.setOnClickListener(confirmListener);
		Button cancelBtn = ( Button) findViewById(R.id.but_cancel);
		cancelBtn.setOnClickListener(cancelListener);
	}	
	
	
	
	/**
	 * Formats year-month-day with month and day zero-padded; year 113, month 2, day 5 gives
	 * "113-02-05". This text is what confirmListener returns.
	 */
	private void updateDateText() {
		dateText.setText( new StringBuilder().append(year).append("-")
				.append(String.format("%02d", month)).append("-")
				.append( String.format("%02d", day))
                        );
	}	

	/**
	 * Label showing the selected date. It is assigned in onCreate and read by confirmListener.
	 */
	TextView dateText;
	@Override
	public String getScreenName(){
		return null;
	}
	/**
	 * Wheel adapter backed by a fixed array of strings
	 */
	private class DateWheelAdapter  extends  com.widget.wheel.insb2c.adapters.AbstractWheelTextAdapter  {
		/**
		 * The array is held by reference, so the day adapters share days28 through days31.
		 */
		private String items[];
		protected DateWheelAdapter(Context context,String[] items) {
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
