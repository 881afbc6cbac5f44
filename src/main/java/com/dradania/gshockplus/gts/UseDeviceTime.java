package com.dradania.gshockplus.gts;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tag for readers: the marked method, field or parameter uses the device's own clock or time zone
 * (System.currentTimeMillis, the default TimeZone), not the corrected GTS time.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
public @interface UseDeviceTime {
}
