package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class WorldTimeActivityTest {

    /** The cities of the bundled list by their DST flag position on the watch (Texts/dst_city_wt.txt). */
    private static final String[] ZONE_AT_FLAG = {null, "Asia/Tokyo", "Europe/London", "America/New_York",
            "Australia/Sydney", "Pacific/Auckland", "America/Sao_Paulo", "Pacific/Honolulu"};

    /**
     * A new instance per test, passed to AppRun.connected so that setOnWatch and the DST checks
     * can read what the app wrote to it.
     */
    private final WatchStandIn mWatch = new WatchStandIn();

    @Test
    public void onConnectingTheDstStateOfEveryCityIsWrittenToTheWatch() {
        // The watch holds DST on for every city, and Tokyo as its world time city.
        byte[] held = new byte[17];
        Arrays.fill(held, (byte) 0xff);
        System.arraycopy(new byte[] {'T', 'Y', 'O', 36}, 0, held, 0, 4);
        mWatch.setValue(GattUuid.CASIO_DST_FLAG.getUuid(), held);
        AppRun run = AppRun.connected(mWatch);
        run.idle(500);

        byte[] flag = mWatch.lastWritten(GattUuid.CASIO_DST_FLAG.getUuid());
        assertNotNull(flag);
        // For each flag position 1 to 7, bit i of byte 4 must match whether that zone is on DST
        // right now; the zone name is the failure message.
        for (int i = 1; i < ZONE_AT_FLAG.length; i++) {
            assertEquals(ZONE_AT_FLAG[i], dstNow(ZONE_AT_FLAG[i]), (flag[4] & (1 << i)) != 0);
        }
    }

    @Test
    public void citiesPickedFromTheListAndOnTheMapShowInTheWorldClockAndReachTheWatch() {
        AppRun run = AppRun.connected(mWatch);
        run.idle(500);
        // From the top screen, watch settings, then world time.
        run.click(run.click(run.front(), R.id.layout_watch_settings), R.id.layout_world_time);
        run.idle(500);
        Activity world = run.front();
        assertEquals(WorldTimeActivity.class, world.getClass());
        // The watch's world time city, the default cities the app knows, each with its flag icon.
        assertClock(world, "Tokyo", "Asia/Tokyo");
        ListView cities = world.findViewById(R.id.list_city);
        // Rows are joined with "|"; the last row, Other city, opens the city picker. Row 2 (Japan)
        // must show flag_jp.
        assertEquals("New York, United States|London, UK|Tokyo, Japan|Other city", rows(cities));
        assertEquals(R.drawable.flag_jp, shadowOf(((ImageView) cities.getChildAt(2).findViewById(R.id.image_country))
                .getDrawable()).getCreatedFromResId());

        // Other city, from the list.
        Activity city = openOtherCity(run, cities);
        ListView list = city.findViewById(R.id.list_city);
        // Null items are section headers, so they are skipped before toString. Clicking Sydney
        // opens the city setting screen.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i) != null && list.getAdapter().getItem(i).toString().equals("Sydney, Australia")) {
                list.performItemClick(null, i, i);
            }
        }
        run.idle(1000);
        // Sydney must be written as code SYD, zone byte 40 and DST bit 4, the position
        // ZONE_AT_FLAG gives it.
        setOnWatch(run, "SYD", 40, 4, "Australia/Sydney");
        assertClock(world, "Sydney", "Australia/Sydney");
        // Sydney now heads the list and Tokyo no longer shows.
        assertEquals("Sydney, Australia|New York, United States|London, UK|Other city", rows(cities));

        // Other city, on the map.
        city = openOtherCity(run, cities);
        // layout_tab2 switches to the map. The map arrives through a callback, hence the
        // one-element array, filled during the 100 ms idle.
        city.findViewById(R.id.layout_tab2).performClick();
        run.idle(500);
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) city.getFragmentManager().findFragmentByTag("map")).getMapAsync(m -> map[0] = m);
        run.idle(100);
        for (Marker marker : map[0].getMarkers()) {
            if (marker.getTitle().equals("Auckland")) {
                // Clicking the Auckland marker's info window picks that city and opens the city
                // setting screen.
                map[0].clickInfoWindow(marker);
            }
        }
        run.idle(1000);
        // Auckland must be written as code AKL, zone byte 48 and DST bit 5, matching
        // ZONE_AT_FLAG[5].
        setOnWatch(run, "AKL", 48, 5, "Pacific/Auckland");
        assertClock(world, "Auckland", "Pacific/Auckland");
        // Auckland is added at the head and the four other rows stay.
        assertEquals("Auckland, New Zealand|Sydney, Australia|New York, United States|London, UK|Other city", rows(cities));
    }

    @Test
    public void eachRowOfTheCityListTellsTheSectionItIsShownUnder() {
        AppRun run = AppRun.connected(mWatch);
        run.click(run.click(run.front(), R.id.layout_watch_settings), R.id.layout_world_time);
        run.idle(500);
        ListView list = openOtherCity(run, run.front().findViewById(R.id.list_city)).findViewById(R.id.list_city);
        SectionIndexer indexer = (SectionIndexer) list.getAdapter();
        // Starts as null, so the list must open with a header.
        String section = null;
        for (int i = 0; i < list.getCount(); i++) {
            // A null item is a header, and its text becomes the section for the rows that follow.
            if (list.getAdapter().getItem(i) == null) {
                section = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_section)).getText().toString();
            }
            // Every row, headers included, must map through the indexer to the header shown above
            // it.
            assertEquals("row " + i, section, indexer.getSections()[indexer.getSectionForPosition(i)]);
        }
    }

    @Test
    public void theCityScreenTurnedShowsOneCityList() {
        AppRun run = AppRun.connected(mWatch);
        run.click(run.click(run.front(), R.id.layout_watch_settings), R.id.layout_world_time);
        run.idle(500);
        openOtherCity(run, run.front().findViewById(R.id.list_city));
        // rotate gives the recreated activity; it must hold exactly one fragment, not a second
        // city list.
        assertEquals(1, run.rotate().getFragmentManager().getFragments().size());
    }

    @Test
    public void aCityNumberAnIphoneGaveTheWatchKeepsFourDigits() {
        // The DST state of an EQB-510 or ECB-500 set up by an iPhone is converted with this.
        assertEquals(31123, CityInfo.getAndroidCityNoFromIOS(21123));
    }

    private static Activity openOtherCity(AppRun aRun, ListView aCities) {
        // The last row is Other city; it is clicked by position, with 0 as the id.
        aCities.performItemClick(null, aCities.getCount() - 1, 0);
        aRun.idle(1000);
        Activity city = aRun.front();
        assertEquals(CityActivity.class, city.getClass());
        return city;
    }

    /** Done on the city setting screen: the watch gets the city, its zone and its DST; the result goes back. */
    private void setOnWatch(AppRun aRun, String aCode, int aZone, int aFlag, String aTimeZone) {
        // Fails unless the city setting screen is in front.
        Activity setting = aRun.front();
        assertEquals(CitySettingActivity.class, setting.getClass());
        setting.findViewById(R.id.button_done).performClick();
        aRun.idle(1000);
        // The latest DST flag write carries the city code in bytes 0 to 2 as ASCII, the zone in
        // byte 3 and bit aFlag of byte 4 for the current DST. The dialog is confirmed afterwards.
        byte[] flag = mWatch.lastWritten(GattUuid.CASIO_DST_FLAG.getUuid());
        assertEquals(aCode, new String(flag, 0, 3, StandardCharsets.US_ASCII));
        assertEquals(aZone, flag[3]);
        assertEquals(dstNow(aTimeZone), (flag[4] & (1 << aFlag)) != 0);
        aRun.confirmDialog();
    }

    /** The world clock's head shows the city, its UTC offset now and whether it is on DST. */
    private static void assertClock(Activity aWorld, String aCity, String aTimeZone) {
        assertEquals(aCity, ((TextView) aWorld.findViewById(R.id.text_city)).getText().toString());
        // The offset in minutes right now, so DST is included; Tokyo, for example, gives 540,
        // formatted the way the app does it.
        int offset = (int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(aTimeZone).getOffset(System.currentTimeMillis()));
        assertEquals(GshockplusUtil.getTimeZone(offset), ((TextView) aWorld.findViewById(R.id.text_utc_value)).getText().toString());
        // The DST icon is INVISIBLE rather than GONE when the zone is off DST.
        assertEquals(dstNow(aTimeZone) ? View.VISIBLE : View.INVISIBLE, aWorld.findViewById(R.id.image_dst).getVisibility());
    }

    private static String rows(ListView aList) {
        StringBuilder sb = new StringBuilder();
        // Only laid-out children count, so only the rows on screen are joined.
        for (int i = 0; i < aList.getChildCount(); i++) {
            sb.append(i == 0 ? "" : "|").append(((TextView) aList.getChildAt(i).findViewById(R.id.text_city)).getText());
        }
        return sb.toString();
    }

    private static boolean dstNow(String aTimeZone) {
        // Uses the real current date, so tests compare against it rather than fixing true or
        // false.
        return TimeZone.getTimeZone(aTimeZone).inDaylightTime(new Date());
    }
}
