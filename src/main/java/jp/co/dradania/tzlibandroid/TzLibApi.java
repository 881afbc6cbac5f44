/*
 * Bridges Java callers to a native timezone library. getTzInfo turns a local time into an int
 * array and passes it with the latitude and longitude to native code. It then decodes the int
 * array that comes back into a TzInfo. The single instance is built during class initialization,
 * which loads the JNI library and runs nInit before any lookup.
 */
package jp.co.dradania.tzlibandroid;

import java.util.Calendar;
import java.util.TimeZone;

public class TzLibApi {
    private static TzLibApi ourInstance = new TzLibApi();

    public static TzLibApi getInstance() {
        return ourInstance;
    }

    private TzLibApi() {
        System.loadLibrary("tz_lib_api_jni");
        nInit();
    }

    public TzInfo getTzInfo(Double latitude, Double longitude, Calendar currentTime) {
        // Calendar months start at 0, so January (0) is sent as 1; the array order is year, month,
        // day, hour, minute.
        int[] c_time = {currentTime.get(Calendar.YEAR), (currentTime.get(Calendar.MONTH) + 1), currentTime.get(Calendar.DATE), currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE)};
        int[] tz_info_native = nGetTzInfo(c_time, latitude, longitude);
        TzInfo retTzInfo = new TzInfo(tz_info_native);
        return retTzInfo;
    }




    private native int[] nGetTzInfo(int[] c_time, double latitude, double longitude);

    private static native void nInit();

    public class TzInfo {
        public Integer timezoneCorrectMin;
        public Integer dstId;
        public Boolean isDstNow;
        public Calendar dstStart;
        public Calendar dstEnd;
        public Integer dstCorrectMin;
        public Integer radioId;
        public Boolean isSuccess;

        /**
         * Needs at least 16 elements: offset, DST id, DST flag, start and end (year, month, day,
         * hour, minute each), DST correction, radio id, success flag; any nonzero flag means true.
         */
        public TzInfo(int[] tz_info) {
            timezoneCorrectMin = tz_info[0];
            dstId = tz_info[1];
            isDstNow = ((tz_info[2] != 0) ? true : false);

            dstStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            dstStart.set(tz_info[3], (tz_info[4] - 1), tz_info[5], tz_info[6], tz_info[7]);
            dstStart.set(Calendar.MILLISECOND, 0);

            dstEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            dstEnd.set(tz_info[8], (tz_info[9] - 1), tz_info[10], tz_info[11], tz_info[12]);
            dstEnd.set(Calendar.MILLISECOND, 0);

            dstCorrectMin = tz_info[13];
            radioId = tz_info[14];
            isSuccess = ((tz_info[15] != 0) ? true : false);
        }
    }
}
