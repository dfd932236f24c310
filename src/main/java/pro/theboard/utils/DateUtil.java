package pro.theboard.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtil {

    /**
     * The start of today (00:00:00.000 in the device's time zone), in milliseconds.
     */
    public static long getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The time in milliseconds written with the pattern, in the app's locale and the device's
     * time zone.
     */
    public static String getDateFormat(String pattern, long timeMillis) {
        return new SimpleDateFormat(pattern, LocaleUtil.getLocaleCurrent()).format(timeMillis);
    }
}
