package com.dradania.gshockplus.gts;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tag for readers: the marked method, field or parameter handles a time that may come from any
 * clock (device or GTS), e.g. a helper that turns given milliseconds into a Date or Calendar.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
public @interface UseCommonTime {
}
