package com.dradania.gshockplus.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.TimeZone;

/**
 * The bundled DST rules and the coded ones against the time-zone database: at each real change,
 * a minute before and a minute after.
 */
@RunWith(RobolectricTestRunner.class)
public class DstRulesTest {

    /**
     * Every rule lookup in these tests uses this one device type.
     */
    private static final DeviceType TYPE = DeviceType.GSHOCK_TYPE_B_3KEY;

    private final GshockplusApplication mApp = (GshockplusApplication) RuntimeEnvironment.getApplication();

    @Test
    public void northernRulesStartAndEndWithTheirZones() {
        // London: rule in UTC (01:00 UTC both ways); New York: rule in local time.
        assertFollows(city("LONDON"), "Europe/London", 2024, 2028);
        assertFollows(city("NEW YORK"), "America/New_York", 2024, 2028);
    }

    @Test
    public void southernRulesRunOverTheNewYear() {
        assertFollows(city("SYDNEY"), "Australia/Sydney", 2024, 2028);
        assertFollows(city("AUCKLAND"), "Pacific/Auckland", 2024, 2028);
    }

    @Test
    public void citiesWithoutDstNeverHaveIt() {
        for (String name : new String[] {"TOKYO", "HONOLULU", "SAO PAULO"}) {
            CityInfo city = city(name);
            // One winter and one summer instant are checked, so neither season can hide a wrong
            // DST state.
            assertFalse(name, dst(city, Instant.parse("2025-01-15T12:00:00Z").toEpochMilli()));
            assertFalse(name, dst(city, Instant.parse("2025-07-15T12:00:00Z").toEpochMilli()));
            // The city has no rule at all, not just a rule that is off.
            assertNull(name, mApp.getDstRules().getDstRule(city, TYPE));
        }
    }

    @Test
    public void codedRulesFollowTheirZones() {
        // 41: 3rd Sunday of October to 3rd (in carnival years 4th) Sunday of February, Brazil 2008-2017.
        assertFollows(CityInfo.createDummyCityInfoFrom(39999, -180, 60, 41), "America/Sao_Paulo", 2012, 2017);
        // 42: Friday before the last Sunday of March to the last Sunday of October, Israel since 2013.
        assertFollows(CityInfo.createDummyCityInfoFrom(39999, 120, 60, 42), "Asia/Jerusalem", 2014, 2028);
    }

    @Test
    public void aPhoneZoneWithoutACityGetsTheRuleThatMatchesIt() {
        DstRules rules = mApp.getDstRules();
        assertEquals(1, rules.getDstRuleFromTimeZone(TimeZone.getTimeZone("Europe/Paris")));
        assertEquals(2, rules.getDstRuleFromTimeZone(TimeZone.getTimeZone("America/Chicago")));
        assertEquals(3, rules.getDstRuleFromTimeZone(TimeZone.getTimeZone("Australia/Melbourne")));
        // A zone without DST, such as Kolkata, gets 0.
        assertEquals(0, rules.getDstRuleFromTimeZone(TimeZone.getTimeZone("Asia/Kolkata")));
    }

    /** At every change of the zone from aFrom to aTo (years), the city's rule says what the zone says. */
    private void assertFollows(CityInfo aCity, String aZone, int aFrom, int aTo) {
        ZoneRules zone = ZoneId.of(aZone).getRules();
        // The end is exclusive, so aTo is the last year checked; 2024 to 2028 covers five years.
        Instant end = Instant.parse((aTo + 1) + "-01-01T00:00:00Z");
        int changes = 0;
        // nextTransition returns the next change strictly after its argument, so the loop always
        // advances. Null ends the loop once the zone has no more changes.
        for (ZoneOffsetTransition t = zone.nextTransition(Instant.parse(aFrom + "-01-01T00:00:00Z"));
                t != null && t.getInstant().isBefore(end); t = zone.nextTransition(t.getInstant())) {
            // Checking a minute to either side keeps the result independent of which side the
            // change instant itself is counted on.
            Instant before = t.getInstant().minusSeconds(60);
            Instant after = t.getInstant().plusSeconds(60);
            assertEquals(aZone + " " + before, zone.isDaylightSavings(before), dst(aCity, before.toEpochMilli()));
            assertEquals(aZone + " " + after, zone.isDaylightSavings(after), dst(aCity, after.toEpochMilli()));
            changes++;
        }
        // At least two changes per year of span are required, so a zone that stopped changing
        // fails; 2024 to 2028 needs 8.
        assertTrue(aZone, changes >= 2 * (aTo - aFrom));
    }

    private boolean dst(CityInfo aCity, long aTime) {
        return mApp.getDstRules().isSummerTime(aCity, TYPE, aTime);
    }

    private CityInfo city(String aDisplayName) {
        for (CityInfo city : mApp.getCityInfoList()) {
            // Only app world time cities count. Their display names are upper case.
            if (city.getCityType() == CityInfo.CityType.WT_APP && city.getDisplayCity().equals(aDisplayName)) {
                return city;
            }
        }
        throw new AssertionError("no city " + aDisplayName);
    }
}
