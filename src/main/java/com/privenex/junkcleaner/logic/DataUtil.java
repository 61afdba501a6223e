/*
 * Formats a Calendar's instant as separate date and time strings, using Android's DateFormat with
 * the given context so the device's locale and 12/24-hour setting apply.
 */
package com.privenex.junkcleaner.logic;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DataUtil {
    public static String getReadableDateFromCalendar(Context ctx, Calendar calendar){
        Date date = calendar.getTime();
        String dateFormat = DateFormat.getDateFormat(ctx).format(date);

        return dateFormat;
    }


    public static String getReadableTimeFromCalendar(Context ctx, Calendar calendar){
        Date date = calendar.getTime();
        String timeFormat = DateFormat.getTimeFormat(ctx).format(date);


        return timeFormat;
    }
}
