/*
 * Stand-in for the native library tz_lib_api_jni (the time zone / DST lookup behind
 * jp.co.dradania.tzlibandroid.TzLibApi), which can't be had.
 *
 * nGetTzInfo(c_time, latitude, longitude) answers the 16 ints TzLibApi.TzInfo unpacks:
 *   [0] zone offset in minutes: nautical zone from the longitude (round(lon / 15) hours)
 *   [1] DST id: 0 none, 1 Europe, 2 North America, 3 south-east Australia, 4 New Zealand
 *       (coarse latitude/longitude boxes)
 *   [2] 1 when c_time lies in DST
 *   [3..7] DST start, [8..12] DST end: year, month (1-12), day, hour, minute in UTC, of the
 *       season c_time is in, or else the next one; 1970-01-01 00:00 for both without DST
 *   [13] DST amount in minutes (60, or 0 without DST)
 *   [14] radio station id: always 0 here
 *   [15] 1 on success, 0 for coordinates out of range
 * c_time is year, month (1-12), day, hour, minute in UTC, as TimeCorrectInfoUpdater passes it.
 */
#include <jni.h>
#include <math.h>

/* Start and end: month, nth Sunday (-1 last), hour. Hours are UTC when utc is set, otherwise
 * local standard time for the start and local daylight time for the end. */
typedef struct {
    int sm, sn, sh, em, en, eh, utc;
} rule_t;

static const rule_t RULES[] = {
    {0, 0, 0, 0, 0, 0, 0},
    {3, -1, 1, 10, -1, 1, 1},   /* Europe: last Sunday Mar 01:00 UTC - last Sunday Oct 01:00 UTC */
    {3, 2, 2, 11, 1, 2, 0},     /* North America: 2nd Sunday Mar 02:00 - 1st Sunday Nov 02:00 */
    {10, 1, 2, 4, 1, 3, 0},     /* SE Australia: 1st Sunday Oct 02:00 - 1st Sunday Apr 03:00 */
    {9, -1, 2, 4, 1, 3, 0},     /* New Zealand: last Sunday Sep 02:00 - 1st Sunday Apr 03:00 */
};

static long days_from_civil(long y, int m, int d) {
    y -= m <= 2;
    long era = (y >= 0 ? y : y - 399) / 400;
    long yoe = y - era * 400;
    long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    return era * 146097 + doe - 719468;
}

static void civil_from_minutes(long t, jint *out) {
    long days = (t >= 0 ? t : t - 1439) / 1440;
    long mins = t - days * 1440;
    long z = days + 719468;
    long era = (z >= 0 ? z : z - 146096) / 146097;
    long doe = z - era * 146097;
    long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    long mp = (5 * doy + 2) / 153;
    int m = (int) (mp < 10 ? mp + 3 : mp - 9);
    out[0] = (jint) (yoe + era * 400 + (m <= 2));
    out[1] = m;
    out[2] = (jint) (doy - (153 * mp + 2) / 5 + 1);
    out[3] = (jint) (mins / 60);
    out[4] = (jint) (mins % 60);
}

/* Day of month of the nth (or last, n = -1) Sunday. */
static int sunday(long y, int m, int n) {
    long first = days_from_civil(y, m, 1);
    int dow = (int) (((first + 4) % 7 + 7) % 7); /* 0 = Sunday; 1970-01-01 was a Thursday */
    if (n > 0) {
        return 1 + (7 - dow) % 7 + 7 * (n - 1);
    }
    long last = days_from_civil(m == 12 ? y + 1 : y, m == 12 ? 1 : m + 1, 1) - 1;
    int lastDay = (int) (last - first + 1);
    int lastDow = (int) (((last + 4) % 7 + 7) % 7);
    return lastDay - lastDow;
}

static long change_time(long y, int m, int n, int h, int shift) {
    return days_from_civil(y, m, sunday(y, m, n)) * 1440 + h * 60 - shift;
}

static int region(double lat, double lon) {
    if (lat >= 35 && lat <= 72 && lon >= -25 && lon <= 45) return 1;
    if (lat >= 25 && lat <= 72 && lon >= -170 && lon <= -50) return 2;
    if (lat >= -45 && lat <= -28 && lon >= 140 && lon <= 155) return 3;
    if (lat >= -48 && lat <= -34 && lon >= 165 && lon <= 180) return 4;
    return 0;
}

JNIEXPORT void JNICALL
Java_jp_co_dradania_tzlibandroid_TzLibApi_nInit(JNIEnv *env, jclass clazz) {
}

JNIEXPORT jintArray JNICALL
Java_jp_co_dradania_tzlibandroid_TzLibApi_nGetTzInfo(JNIEnv *env, jobject thiz, jintArray cTime,
        jdouble latitude, jdouble longitude) {
    jint info[16] = {0, 0, 0, 1970, 1, 1, 0, 0, 1970, 1, 1, 0, 0, 0, 0, 0};
    jint t[5];
    (*env)->GetIntArrayRegion(env, cTime, 0, 5, t);

    if (latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180) {
        int offset = (int) lround(longitude / 15.0) * 60;
        int id = region(latitude, longitude);
        long now = days_from_civil(t[0], t[1], t[2]) * 1440 + t[3] * 60 + t[4];
        info[0] = offset;
        info[1] = id;
        info[15] = 1;
        if (id != 0) {
            const rule_t *r = &RULES[id];
            int over = r->sm > r->em; /* season runs over the new year */
            long y, s = 0, e = 0;
            for (y = t[0] - 1; y <= t[0] + 1; y++) {
                s = change_time(y, r->sm, r->sn, r->sh, r->utc ? 0 : offset);
                e = change_time(y + over, r->em, r->en, r->eh, r->utc ? 0 : offset + 60);
                if (now < e) {
                    break;
                }
            }
            info[2] = (s <= now && now < e) ? 1 : 0;
            civil_from_minutes(s, &info[3]);
            civil_from_minutes(e, &info[8]);
            info[13] = 60;
        }
    }

    jintArray ret = (*env)->NewIntArray(env, 16);
    (*env)->SetIntArrayRegion(env, ret, 0, 16, info);
    return ret;
}
