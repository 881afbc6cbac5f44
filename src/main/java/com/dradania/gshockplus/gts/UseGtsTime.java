package com.dradania.gshockplus.gts;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tag for readers: the marked method, field or parameter uses the corrected GTS time (NTP or GPS
 * time carried forward on the elapsed realtime clock).
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
public @interface UseGtsTime {
}
