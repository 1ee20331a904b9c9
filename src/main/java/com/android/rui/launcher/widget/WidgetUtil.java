/*
 * Static helpers for the widget: an empty-string test, time formatting, a set of distinct random
 * ints and an external storage check.
 */
package com.android.rui.launcher.widget;

import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class WidgetUtil {

    public static boolean isEmpty(String string){
        // Null and zero length count as empty; a string of spaces does not.
        return string == null? true:string.length() == 0;
    }
    
    /**
     * Format time (11:04 AM, Apr 17), or (23:04 Apr 17) in 24-hour form.
     */
    public static String formatDateTime(long millis, boolean format24) {
        Date localDate = new Date(millis);
        String pattern = "hh:mm a, MMM dd";
        if (format24)
            pattern = "HH:mm MMM dd";
        // Built on each call with the default locale and time zone, so month names and AM/PM
        // follow the device.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(localDate);
    }
    
    private static  Random mRandomer = new Random();
    /**
     * Returns size distinct values from 0 to maxNum - 1, for example maxNum 10 and size 3 give
     * three different ints in 0..9. It returns null when maxNum is not above size, so maxNum 5 and
     * size 5 give null.
     */
    public static Integer[] getRandomInt(final int maxNum, int size) {
        if (maxNum > size) {
            Set<Integer> randoms = new HashSet<Integer>();
            while (randoms.size() != size) {
                randoms.add(mRandomer.nextInt(maxNum));
            }
            return randoms.toArray(new Integer[0]);
        }
        return null;
    }
    
    /**
     * Check external storage.
     * @return external is mounted or not.
     */
    public static boolean isExtStorageMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
