/*
 * Static helpers: a null-or-empty list check, a host:port string taken from the application's
 * configured server URL, and a formatter that shifts a schedule's UTC start and end timestamps
 * into the device's time zone and renders them as a two-line label.
 */
package com.galsario.remote.utils;

import android.content.Context;

import com.galsario.fulong.json.FulongScheduleServerJson;
import com.galsario.remote.RemoteApp;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AppUtils {

    public static <D> boolean isListEmpty(List<D> dest){
        return dest == null || dest.isEmpty();
    }

    public static String getServerAddress(Context context){
        // The application context must be a RemoteApp; any other Application class makes this cast
        // throw ClassCastException.
        RemoteApp app = (RemoteApp)context.getApplicationContext();
        URL url = app.getAppConfig().getFulongContext().getServerUrl();

        if(url != null){
            return url.getHost()+":"+(url.getPort()==-1?url.getDefaultPort():url.getPort());
        }
        return null;
    }

    public static String formatSchedule(FulongScheduleServerJson schedule){
        // Result: "HH:mm-HH:mm\n<schedule name> | <timeslot name>" in local time
        final String scheduleName = schedule.getSchedule_name();
        final String timeslotName = schedule.getTimeslot_name();
        String startTime = schedule.getStart_time();
        String endTime = schedule.getEnd_time();
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parsing happens in UTC; the same formatter is then switched to the device zone so that
        // format() rewrites the wall-clock time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date startDate;
        Date endDate;
        try {
            startDate = format.parse(startTime);
            endDate = format.parse(endTime);
            format.setTimeZone(TimeZone.getDefault());
            startTime = format.format(startDate);
            endTime = format.format(endDate);
        } catch (ParseException e) {
            // On a parse error the raw strings are kept, and the substring below still runs on
            // them, throwing if either is shorter than 16 characters.
            e.printStackTrace();
        }
        // Characters 10 to 15 of the yyyy-MM-dd HH:mm:ss pattern are the separating space plus
        // HH:mm, so a value ending in 09:30:00 contributes a space followed by 09:30.
        return  startTime.substring(10,16) + "-" + endTime.substring(10,16) + '\n' + scheduleName +" | "+timeslotName;
    }
}
