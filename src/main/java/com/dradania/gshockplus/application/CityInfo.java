/*
 * Holds one immutable city record (names, number, UTC offset in minutes, summer-time offset and
 * rule, coordinates, icon, time-zone ID, plus per-watch overrides) and answers per-device
 * questions by choosing between the generic values and the Type-B or GBA-400 columns. Records come
 * from the nested Builder, which parses CSV text fields, or from the static dummy factories, and
 * they cross process boundaries through Parcel. The nested Loader reads four asset CSV lists in a
 * fixed order into one list, can overlay values from downloaded Azure files, and requires a city
 * numbered 0. Static checkers validate those downloaded files against header checksums.
 */
package com.dradania.gshockplus.application;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dradania.gshockplus.azure.AzureConfig;
import com.dradania.gshockplus.azure.AzureConfig.CheckFileResult;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * 都市情報のクラスです.
 */
@SuppressWarnings("SameParameterValue")
public final class CityInfo implements Parcelable, Comparable<CityInfo> {
    /**
     * Returned by getCode whenever isExtra holds, and also the Builder's default code when a row
     * supplies no code or only the no-data marker.
     */
    public static final String CODE_EXTRA = "APP";

    /**
     * The city number that isUtc matches; loadCityList requires at least one loaded city with this
     * number, and compareTo sorts such cities ahead of all others.
     */
    private static final int NO_UTC = 0;
    /**
     * Marks a Type-B or GBA-400 offset that was never given; getTimeZone then falls back to
     * mTimeZone, and isExtra for GBA-400 sees it as differing from a real offset.
     */
    private static final int TIME_ZONE_UNSET = Integer.MIN_VALUE;
    /**
     * Shared sentinel: as a per-device DST flag it makes isExtra true, and as mDstRule getDstRule
     * turns it into 25 on Type-B-family watches and 0 elsewhere. The Builder and the dummy
     * factories default both flags to it.
     */
    private static final int DST_FLAG_EXTRA = 101;

    /**
     * isEnableWT rejects WT_APP numbers at or above this value, so numbers 9000 to 9999 can serve
     * as virtual cities without becoming C-APP targets.
     */
    private static final int VIRTUAL_CITY_START_NO = 9000;

    private static final String EMPTY_STR = "";

    /** 都市名. */
    private final String mCity;
    /** 国名. */
    private final String mCountry;
    /** 都市NO. */
    private final int mCityNo;
    /** 表示用都市名. */
    private final String mDisplayCity;
    /** タイムゾーン オフセット時間 単位は、分(-840 から 840). */
    private final int mTimeZone;
    /** サマータイム時間. */
    private final int mDstDiff;
    /** サマータイムルール. */
    private final int mDstRule;
    /** 緯線経線. */
    private final LatLng mLatLng;
    /** アイコンのファイル名. */
    private final String mIconFileName;
    /** グループ番号. */
    private final int mGroup;
    /** タイムゾーンID. */
    private final String mTimeZoneId;

    /** WT App 対象の都市か(Type-B/STB-1000向け). */
    private final boolean mIsCity100;
    /** WT App 対象の都市か(GBA-400向け). */
    private final boolean mIsCity309;
    /** タイムゾーン オフセット時間 Type-B専用 単位は、分(-840 から 840). */
    private final int mTimeZoneTypeB;
    /** タイムゾーン オフセット時間 GBA-400専用 単位は、分(-840 から 840). */
    private final int mTimeZoneGBA;
    /** 都市コード Type-B用.(無い場合、"APP") */
    private final String mCode;
    /** サマータイムフラグ Type-B用(無い場合、101) */
    private final int mDstFlagTypeB;
    /** サマータイムフラグ GBA-400用(無い場合、101) */
    private final int mDstFlagGBA;

    /**
     * Every creation path ends here. City and country are trimmed, and a null in any of the four
     * name fields becomes an empty string; time-zone ID, code and coordinates are stored as given,
     * so they may stay null, as in the dummy factories that pass null for code and coordinates.
     */
    private CityInfo(String city, String country, int cityNo, String displayCity, int timeZone, int dstDiff, int dstRule, LatLng latlng, String iconFileName, int group, String timeZoneId, boolean isCity100, boolean isCity309, int timeZoneTypeB, int timeZoneGBA, String code, int dstFlagTypeB, int dstFlagGBA) {
        mCity = city == null ? EMPTY_STR : city.trim();
        mCountry = country == null ? EMPTY_STR : country.trim();
        mCityNo = cityNo;
        mDisplayCity = displayCity == null ? EMPTY_STR : displayCity;
        mTimeZone = timeZone;
        mDstDiff = dstDiff;
        mDstRule = dstRule;
        mLatLng = latlng;
        mIconFileName = iconFileName == null ? EMPTY_STR : iconFileName;
        mGroup = group;
        mTimeZoneId = timeZoneId;
        mIsCity100 = isCity100;
        mIsCity309 = isCity309;
        mTimeZoneTypeB = timeZoneTypeB;
        mTimeZoneGBA = timeZoneGBA;
        mCode = code;
        mDstFlagTypeB = dstFlagTypeB;
        mDstFlagGBA = dstFlagGBA;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field has to be mirrored in both places, or every later value shifts into the wrong field.
     * Booleans travel as ints, with any nonzero value read back as true.
     */
    private CityInfo(Parcel in) {
        mCity = in.readString();
        mCountry = in.readString();
        mCityNo = in.readInt();
        mDisplayCity = in.readString();
        mTimeZone = in.readInt();
        mDstDiff = in.readInt();
        mDstRule = in.readInt();
        //noinspection ConstantConditions
        mLatLng = in.readParcelable(LatLng.class.getClassLoader());
        mIconFileName = in.readString();
        mGroup = in.readInt();
        mTimeZoneId = in.readString();
        mIsCity100 = in.readInt() != 0;
        mIsCity309 = in.readInt() != 0;
        mTimeZoneTypeB = in.readInt();
        mTimeZoneGBA = in.readInt();
        mCode = in.readString();
        mDstFlagTypeB = in.readInt();
        mDstFlagGBA = in.readInt();
    }

    /**
     * Writes all eighteen fields in constructor order; the Parcel constructor must read them back
     * in this same sequence.
     */
    @Override
    public void writeToParcel(Parcel dst, int flags) {
        dst.writeString(mCity);
        dst.writeString(mCountry);
        dst.writeInt(mCityNo);
        dst.writeString(mDisplayCity);
        dst.writeInt(mTimeZone);
        dst.writeInt(mDstDiff);
        dst.writeInt(mDstRule);
        dst.writeParcelable(mLatLng, flags);
        dst.writeString(mIconFileName);
        dst.writeInt(mGroup);
        dst.writeString(mTimeZoneId);
        dst.writeInt(mIsCity100 ? 1 : 0);
        dst.writeInt(mIsCity309 ? 1 : 0);
        dst.writeInt(mTimeZoneTypeB);
        dst.writeInt(mTimeZoneGBA);
        dst.writeString(mCode);
        dst.writeInt(mDstFlagTypeB);
        dst.writeInt(mDstFlagGBA);
    }

    /**
     * The Parcelable contract requires this public static field; Android uses it to rebuild single
     * CityInfo objects and arrays of them from a Parcel.
     */
    public static final Parcelable.Creator<CityInfo> CREATOR = new Parcelable.Creator<CityInfo>() {
        @Override
        public CityInfo createFromParcel(Parcel in) {
            return new CityInfo(in);
        }

        @Override
        public CityInfo[] newArray(int size) {
            return new CityInfo[size];
        }
    };

    /**
     * BASIC情報からダミーの2nd City情報を作成する.
     * @param basic BASIC情報
     * @return ダミー2nd City情報
     */
    public static CityInfo createDummyCityInfoFromBasic(byte[] basic) {
        // The BASIC bytes give the second city's offset and summer offset as counts that are
        // multiplied by 15 into minutes, so a count of 36 becomes 540. A summer offset of zero
        // sets the rule to 0, anything else to -1. The result has no names or coordinates, number
        // -1 and group -1, copies the offset into both per-device offsets, and sets both DST flags
        // to DST_FLAG_EXTRA, so isExtra holds for every watch type.
        int tz = RemoteCasioWatchFeaturesService.getBasic2ndCityTimeZone(basic) * 15;
        int dstDiff = RemoteCasioWatchFeaturesService.getBasic2ndCityDstOffset(basic) * 15;
        int dstRule = dstDiff == 0 ? 0 : -1;
        return new CityInfo(null, null, -1, null, tz, dstDiff, dstRule, null, null, -1, null, false, false, tz, tz, null, DST_FLAG_EXTRA, DST_FLAG_EXTRA);
    }

    /**
     * タイムゾーンからダミーの都市情報を作成する.
     * @param cityNo 都市NO
     * @param timeZone タイムゾーン
     * @param dstRule サマータイムルール
     * @return ダミー都市情報
     */
    public static CityInfo createDummyCityInfoFromTimeZone(int cityNo, TimeZone timeZone, int dstRule) {
        // getRawOffset is the standard offset in milliseconds, so a +9:00 zone gives 32,400,000
        // ms, which becomes 540 minutes; getDSTSavings is converted the same way, giving 60 for a
        // one-hour shift.
        int tz = (int) TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset());
        int dstDiff = (int) TimeUnit.MILLISECONDS.toMinutes(timeZone.getDSTSavings());
        // サマータイムが使用されていない場合はDST_DIFFは60を設定.
        // 参考)サマータイムが使用されない場合getDSTSavingsは0を返す.
        if(dstDiff == 0) {
            dstDiff = 60;
        }
        // With no city or country, toString on this dummy returns this display name, the offset
        // text that GshockplusUtil.getTimeZone builds from the minutes.
        String dispCity = GshockplusUtil.getTimeZone(tz);
        // Per-device offsets stay unset, so getTimeZone returns tz for every watch type, and both
        // DST flags are DST_FLAG_EXTRA, so getCode yields CODE_EXTRA even though no code is
        // stored. The zone's own ID is kept so isSummerTimeOnAndroidTimeZone can consult it.
        return new CityInfo(null, null, cityNo, dispCity, tz, dstDiff, dstRule, null, null, -1, timeZone.getID(), false, false, TIME_ZONE_UNSET, TIME_ZONE_UNSET, null, DST_FLAG_EXTRA, DST_FLAG_EXTRA);
    }

    /**
     * 指定値からダミーの都市情報を作成する.
     * @param cityNo 都市NO
     * @param timeZone タイムゾーン
     * @param dstDiff summer選択時のサマータイムオフセット
     * @param dstRule サマータイムルール
     * @return ダミー都市情報
     */
    public static CityInfo createDummyCityInfoFrom(int cityNo, int timeZone, int dstDiff, int dstRule) {
        // Builds a fixed-offset zone ID by prefixing "GMT" to the offset text from
        // GshockplusUtil.getTimeZone and keeps only the resulting zone's ID; TimeZone.getTimeZone
        // falls back to the GMT zone when it cannot parse the ID.
        TimeZone zone = TimeZone.getTimeZone("GMT" + GshockplusUtil.getTimeZone(timeZone));
        // Unlike the TimeZone factory, this passes dstDiff through unchanged, so a zero stays
        // zero, and the display name is left empty.
        return new CityInfo(null, null, cityNo, null, timeZone, dstDiff, dstRule, null, null, -1, zone.getID(), false, false, TIME_ZONE_UNSET, TIME_ZONE_UNSET, null, DST_FLAG_EXTRA, DST_FLAG_EXTRA);
    }

    /**
     * 元の都市情報をもとに、都市NO・タイムゾーン・サマータイムを置き換えたダミーの都市情報を作成する.
     * @param cityNo 都市NO (仮想都市NO)
     * @param timeZone タイムゾーン
     * @param dstDiff summer選択時のサマータイムオフセット
     * @param dstRule サマータイムルール
     * @param cityInfo 元の都市情報
     */
    public static CityInfo createDummyCityInfoFrom(int cityNo, int timeZone, int dstDiff, int dstRule, CityInfo cityInfo) {
        // Copies every field of the given city except number, offset, summer offset and rule,
        // which are replaced; cityInfo must not be null. The per-device overrides are copied too,
        // so for a Type-B-family watch getTimeZone still returns the source's Type-B offset
        // instead of the new timeZone when the new number is below 10000 and that offset is set.
        return new CityInfo(cityInfo.mCity, cityInfo.mCountry, cityNo, cityInfo.mDisplayCity, timeZone, dstDiff, dstRule, cityInfo.mLatLng, cityInfo.mIconFileName, cityInfo.mGroup, cityInfo.mTimeZoneId, cityInfo.mIsCity100, cityInfo.mIsCity309, cityInfo.mTimeZoneTypeB, cityInfo.mTimeZoneGBA, cityInfo.mCode, cityInfo.mDstFlagTypeB, cityInfo.mDstFlagGBA);
    }

    /**
     * 都市のタイプ (定義ファイルの都市No種別) C-APPで使用.
     */
    public enum CityType {
        /** C-APP用. */
        WT_APP,
        /** TRIE選択用. */
        PRESET,
        /** iOS/Android共通. */
        IOS,
        /** Android独自. */
        ANDROID
    }

    /**
     * 都市名を取得する.
     * @return 都市名
     */
    @NonNull
    public String getCity() {
        return mCity;
    }

    /**
     * C-APPで表示する都市名を返す. ("_"を半角スペースに置き換え)
     * @return 表示都市名
     */
    @NonNull
    public String getDisplayCityForApp() {
        // Only IOS and ANDROID numbers (20000 to 39999) are rewritten, since their names can come
        // from time-zone ID segments via Builder.setTimeZoneId; "New_York" becomes "New York".
        // WT_APP, PRESET and unclassified numbers return the stored name unchanged.
        CityType cityType = getCityType();
        if(cityType == CityType.ANDROID || cityType == CityType.IOS) {
            return mCity.replaceAll("_", " ");
        }
        return mCity;
    }

    /**
     * 国名を取得する.
     * @return 国名
     */
    @NonNull
    public String getCountry() {
        return mCountry;
    }

    /**
     * C-APPで表示する国名を返す. (ANDROID/IOSの都市は"")
     * @return 表示国名
     */
    @NonNull
    public String getDisplayCountryForApp() {
        // Country is blanked for the same two number ranges that getDisplayCityForApp rewrites;
        // every other city returns the stored, trimmed country.
        CityType cityType = getCityType();
        if(cityType == CityType.ANDROID || cityType == CityType.IOS) {
            return EMPTY_STR;
        }
        return mCountry;
    }

    /**
     * 都市NOを返す.
     * @return 都市NO
     */
    public int getCityNo() {
        return mCityNo;
    }

    /**
     * 都市のタイプ (定義ファイルの都市No種別) を出力する.
     * @return 都市のタイプ (定義ファイルの都市No種別)
     */
    public CityType getCityType() {
        // Classifies by the ten-thousands digit: 0 to 9999 is WT_APP, 10000 to 19999 PRESET, 20000
        // to 29999 IOS, 30000 to 39999 ANDROID, so 30123 gives 3 and ANDROID. Any other quotient,
        // as for 40000 and above, leaves null. Integer division truncates toward zero, so negative
        // numbers above -10000, like the -1 of the dummy factories, count as WT_APP.
        CityType type = null;
        int tenThousandNum = getCityNo() / 10000;
        if(tenThousandNum == 0) {
            type = CityType.WT_APP;
        }
        else if(tenThousandNum == 1) {
            type = CityType.PRESET;
        }
        else if(tenThousandNum == 2) {
            type = CityType.IOS;
        }
        else if(tenThousandNum == 3) {
            type = CityType.ANDROID;
        }
        return type;
    }

    /**
     * iOSの都市NOをAndroidの都市NOに変換する.
     * @param cityNoFromIos iOSの都市NO
     * @return Androidの都市NO
     */
    public static int getAndroidCityNoFromIOS(int cityNoFromIos) {
        // Only numbers in the 20000 range are remapped, keeping their last four digits.
        // For example 20123 becomes 30123, and 21123 becomes 31123. Any other number is
        // returned unchanged.
        return cityNoFromIos / 10000 == 2 ? cityNoFromIos % 10000 + 30000 : cityNoFromIos;
    }

    /**
     * UTCの都市か.
     * @return true:UTC/false:UTC以外の都市
     */
    public boolean isUtc() {
        // Decided by number alone: any city numbered NO_UTC counts, whatever its name or offset.
        return this.mCityNo == NO_UTC;
    }

    /**
     * 時計が対応している場合でも、サマータイム・タイムゾーンは時計が持つ情報と異なる場合はtrue.
     * @param type 時計タイプ
     * @return true:都市情報がサマータイム・タイムゾーン等が異なる/false:都市情報をそのまま使用する
     */
    public boolean isExtra(DeviceType type) {
        // For GBA-400 a city is extra when its generic offset differs from the GBA offset or its
        // GBA flag is DST_FLAG_EXTRA; since mTimeZoneGBA defaults to TIME_ZONE_UNSET, a city
        // without a GBA offset counts as extra there. For every other type, including models
        // without per-device data, only the Type-B flag decides. Example: offset 540, GBA offset
        // 540, GBA flag 4 is not extra; GBA offset 600 would be.
        boolean isExtra = false;
        if(type == DeviceType.GMIX_GBA_400) {
            isExtra = mTimeZone != mTimeZoneGBA || mDstFlagGBA == DST_FLAG_EXTRA;
        }
        else {
            isExtra = mDstFlagTypeB == DST_FLAG_EXTRA;
        }
        return isExtra;
    }

    /**
     * C-APP対象の都市か.
     * @param type 時計タイプ
     * @return true:C-APP対象都市/false:C-APP対象都市以外(HT都市のみ利用)
     */
    public boolean isEnableWT(DeviceType type) {
        // Starts true so that device types other than the Type-B family and GBA-400 accept every
        // city passing the guard. The guard needs a WT_APP number below 9000: 8999 passes, while
        // 9000 and 10000 fail. Type-B 2-key, Type-B 3-key and STB-1000 then also need the City100
        // flag, and GBA-400 the City309 flag.
        boolean canWT = true;

        // C-APPの対象都市型のみが対象.
        if(getCityType() != CityType.WT_APP || getCityNo() >= VIRTUAL_CITY_START_NO) {
            return false;
        }
        // 機種毎のC-APP表示対象の都市リスト.
        if(type == DeviceType.GSHOCK_TYPE_B_2KEY || type == DeviceType.GSHOCK_TYPE_B_3KEY || type == DeviceType.CASIO_STB_1000) {
            canWT = mIsCity100;
        }
        else if(type == DeviceType.GMIX_GBA_400) {
            canWT = mIsCity309;
        }

        return canWT;
    }

    /**
     * [都市画面]表示用の都市名を取得する.
     * @return 都市名
     */
    @NonNull
    public String getDisplayCity() {
        return mDisplayCity;
    }

    /**
     * タイムゾーン オフセット時間を取得する.
     * @param type 時計タイプ
     * @return タイムゾーン オフセット時間 (単位:分)
     */
    public int getTimeZone(DeviceType type) {
        // Only Type-B 2-key, Type-B 3-key and STB-1000 watches with a WT_APP city and a set Type-B
        // offset get that offset; a generic 345 with Type-B 330 returns 330 on STB-1000 and 345
        // elsewhere. GBA-400 is outside this group, so this method never returns the GBA offset,
        // which only feeds isExtra.
        boolean isTypeBValid = type == DeviceType.GSHOCK_TYPE_B_2KEY || type == DeviceType.GSHOCK_TYPE_B_3KEY || type == DeviceType.CASIO_STB_1000;
        if(isTypeBValid && getCityType() == CityType.WT_APP && mTimeZoneTypeB != TIME_ZONE_UNSET) {
            return mTimeZoneTypeB;
        }
        return mTimeZone;
    }

    /**
     * タイムゾーンオフセット文字列を取得する.
     * @param type 時計タイプ
     * @return タイムゾーンオフセット文字列
     */
    @NonNull
    public String getTimeZoneString(DeviceType type) {
        // Formats the device-specific value from getTimeZone, so a Type-B-family watch can show
        // different text than other types for the same city.
        return GshockplusUtil.getTimeZone(getTimeZone(type));
    }

    /**
     * 指定都市のサマータイムオフセットを取得する.
     * @param type 時計タイプ
     * @return サマータイムオフセット(単位は、分) summerのみ
     */
    public int getDstDiff(DeviceType type) {
        // For all four models with per-device data, WT_APP cities report a fixed 60 minutes
        // whatever is stored; a city with mDstDiff 30 gives 60 on GBA-400 but 30 on any other
        // type. Non-WT cities and other types return mDstDiff.
        boolean isTypeBValid = type == DeviceType.GSHOCK_TYPE_B_2KEY || type == DeviceType.GSHOCK_TYPE_B_3KEY || type == DeviceType.CASIO_STB_1000 || type == DeviceType.GMIX_GBA_400;
        if(isTypeBValid && getCityType() == CityType.WT_APP) {
            return 60;
        }
        return mDstDiff;
    }

    /**
     * 指定都市のサマータイムルールを取得する.
     * @param type 時計タイプ
     * @return サマータイムルール
     */
    public int getDstRule(DeviceType type) {
        // The two stored sentinel rules are resolved per device: 101 (DST_FLAG_EXTRA) gives 25 on
        // Type-B-family watches and 0 elsewhere, while 102 gives the reverse, 0 on Type-B-family
        // and 25 elsewhere, GBA-400 included. Every other stored rule, such as the -1 of
        // createDummyCityInfoFromBasic, passes through unchanged.
        final int summerDstRule = 0;
        final int dummyDstRule = 25;
        int dstRule;
        if(mDstRule == DST_FLAG_EXTRA) {
            boolean isTypeBValid = type == DeviceType.GSHOCK_TYPE_B_2KEY || type == DeviceType.GSHOCK_TYPE_B_3KEY || type == DeviceType.CASIO_STB_1000;
            dstRule = isTypeBValid ? dummyDstRule : summerDstRule;
        }
        else if(mDstRule == 102) {
            boolean isTypeBValid = type == DeviceType.GSHOCK_TYPE_B_2KEY || type == DeviceType.GSHOCK_TYPE_B_3KEY || type == DeviceType.CASIO_STB_1000;
            dstRule = isTypeBValid ? summerDstRule : dummyDstRule;
        }
        else {
            dstRule = mDstRule;
        }
        return dstRule;
    }

    /**
     * 緯度経度を取得する.
     * @return 緯度経度
     */
    public LatLng getLatLng() {
        // May be null: dummy cities, HT and preset rows, and rows whose coordinates were blank or
        // unparsable carry none.
        return mLatLng;
    }

    /**
     * アイコンファイル名を取得する.
     * @return アイコンファイル名
     */
    @NonNull
    public String getIconFileName() {
        // Already normalised by the Builder, with hyphens turned into underscores and the
        // extension removed; empty when no icon was given.
        return mIconFileName;
    }

    /**
     * グループNoを取得する.
     * @return グループNo
     */
    public int getGroup() {
        // Map-point rows get group 1, while rows without a parsable group and every dummy city
        // hold -1.
        return mGroup;
    }

    /**
     * タイムゾーンIDを取得する.[ex.Asia/Tokyo]
     * @return タイムゾーンID
     */
    public String getTimeZoneId() {
        // Can be null, as for BASIC-derived dummies and WT rows, which never set one; HT rows and
        // dummies built from a TimeZone carry a real zone ID.
        return mTimeZoneId;
    }

    /**
     * 都市NOを表す文字列を取得する.
     * @param type 時計タイプ
     * @return 都市NO
     */
    @NonNull
    public String getCode(DeviceType type) {
        // An extra city always reports CODE_EXTRA regardless of its stored code. Dummies from
        // three of the factories store a null code, but their DST flags make isExtra true, so the
        // @NonNull result still holds for them.
        return isExtra(type) ? CODE_EXTRA : mCode;
    }

    /**
     * サマータイムフラグ(都市No)を取得する.
     * @param type 時計タイプ
     * @return サマータイムフラグ(都市No)
     */
    public int getCityNoOnDstFlag(DeviceType type) {
        // Uses the same isExtra test as getCode, so code and flag agree: extra cities give
        // DST_FLAG_EXTRA, otherwise GBA-400 reads its GBA flag and every other type the Type-B
        // flag. Flags loaded by the Builder were already decremented by one.
        if(isExtra(type)) {
            return DST_FLAG_EXTRA;
        }
        else if(type == DeviceType.GMIX_GBA_400) {
            return mDstFlagGBA;
        }
        else {
            return mDstFlagTypeB;
        }
    }

    /**
     * C-APP連動可能な(Android独自設定ではない)現在の都市がサマータイムであるか.
     * @param context Application
     * @param type 時計タイプ
     * @return true:現在はサマータイム false:現在はサマータイムではない
     * @deprecated {@link #isSummerTime(Context, long, DeviceType)}を使用する.
     */
    @Deprecated
    public boolean isSummerTime(Context context, DeviceType type) {
        // The application context must be a GshockplusApplicationBase or the cast throws
        // ClassCastException; its DstRules answers without an explicit time being passed.
        GshockplusApplicationBase application = (GshockplusApplicationBase) context.getApplicationContext();
        DstRules dstRules = application.getDstRules();
        return dstRules.isSummerTime(this, type);
    }

    /**
     * C-APP連動可能な(Android独自設定ではない)現在の都市がサマータイムであるか.
     * @param context Application
     * @param now 現在日時
     * @param type 時計タイプ
     * @return true:現在はサマータイム false:現在はサマータイムではない
     */
    public boolean isSummerTime(Context context, long now, DeviceType type) {
        // Same lookup as the deprecated overload, but passes the caller's now, so one timestamp
        // can be used consistently across several cities.
        GshockplusApplicationBase application = (GshockplusApplicationBase) context.getApplicationContext();
        DstRules dstRules = application.getDstRules();
        return dstRules.isSummerTime(this, type, now);
    }

    /**
     * OS側の情報からサマータイムであるか.
     * @return true:サマータイム
     * @deprecated {@link #isSummerTimeOnAndroidTimeZone(long)}を使用する.
     */
    @Deprecated
    public boolean isSummerTimeOnAndroidTimeZone() {
        // Without a zone ID the answer is false; otherwise the calendar that TimeCorrectInfo
        // builds for the zone is read, and any nonzero DST_OFFSET means summer time.
        boolean isSummerTime = false;
        if(!TextUtils.isEmpty(mTimeZoneId)) {
            TimeZone zone = TimeCorrectInfo.getCommonTimeZone(mTimeZoneId);
            Calendar calendar = TimeCorrectInfo.getCommonCalendar(zone);
            if(calendar.get(Calendar.DST_OFFSET) != 0) {
                isSummerTime = true;
            }
        }
        return isSummerTime;
    }

    /**
     * OS側の情報からサマータイムであるか.
     * @param now 現在日時
     * @return true:サマータイムオフセットがあるならサマータイム. false:サマータイムオフセットがないならサマータイムではない.
     */
    public boolean isSummerTimeOnAndroidTimeZone(long now) {
        // Same check at the given instant: a null or empty ID yields false, else a nonzero
        // DST_OFFSET for that zone at now means summer time. No DstRules table is consulted, so
        // the answer follows the platform's zone data only.
        boolean isSummerTime = false;
        if(!TextUtils.isEmpty(mTimeZoneId)) {
            TimeZone zone = TimeCorrectInfo.getCommonTimeZone(mTimeZoneId);
            Calendar calendar = TimeCorrectInfo.getCommonCalendar(zone, now);
            if(calendar.get(Calendar.DST_OFFSET) != 0) {
                isSummerTime = true;
            }
        }
        return isSummerTime;
    }

    /**
     * 都市名でソートする.
     */
    @Override
    public int compareTo(@NonNull CityInfo another) {
        // Puts a UTC city ahead of everything else, then orders by String.compareTo on the trimmed
        // names, which is case-sensitive, so "Tokyo" sorts before "berlin". Empty names, as
        // map-point rows have, come before any non-empty name.
        String city = this.getCity();
        String anotherCity = another.getCity();
        int ret;
        if (city == null){
            ret = -1;
        }else if(anotherCity == null) {
            ret = 1;
        }else {
            if(this.isUtc()) {
                ret = -1;       // UTCは常に最上位.
            }
            else if(another.isUtc()) {
                ret = 1;
            }
            else {
                ret = city.compareTo(anotherCity);
            }
        }
        return ret;
    }

    /**
     * 都市名表示.
     * @return City or Timezone or Country or City, Country
     */
    @Override
    public String toString() {
        // Picks the most specific text available: with neither city nor country the display name,
        // such as the offset text of a TimeZone dummy; with only one of them, that one; with both,
        // "City, Country".
        if(mCountry.isEmpty() && mCity.isEmpty()) {
            return mDisplayCity;
        }
        else if(mCountry.isEmpty()) {
            return mCity;
        }
        else if(mCity.isEmpty()) {
            return mCountry;
        }
        else {
            return mCity + ", " + mCountry;
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * 都市情報のビルダーです.
     */
    public final static class Builder {
        /** NULL表記. */
        private static final String NO_DATA_STR = "\u00d7";
        /** 都市NO初期状態. */
        private static final int UNSET_CITY_NO = Integer.MIN_VALUE;

        /**
         * Left null rather than empty so setTimeZoneId can tell no city was set and derive one;
         * the CityInfo constructor turns any remaining null into an empty string.
         */
        private String mCity = null;
        private String mCountry = null;
        /**
         * build refuses to run while this sentinel remains, so a city can only be made after a
         * parsable number was set.
         */
        private int mCityNo = UNSET_CITY_NO;
        private String mDisplayCity = null;
        /**
         * Offsets, summer offset and rule default to zero, and each setter keeps the previous
         * value when the text is blank or unparsable.
         */
        private int mTimeZone = 0;
        private int mDstDiff = 0;
        private int mDstRule = 0;
        private LatLng mLatLng = null;
        private String mIconFileName = null;
        /**
         * Group for rows without one; map-point rows set 1 instead.
         */
        private int mGroup = -1;
        private String mTimeZoneId = null;
        private boolean mIsCity100 = false;
        private boolean mIsCity309 = false;
        /**
         * Per-device offsets default to the CityInfo sentinel, so a row that leaves them blank or
         * marked with NO_DATA_STR yields a city that getTimeZone treats as having no Type-B
         * override and isExtra treats as extra on GBA-400.
         */
        private int mTimeZoneTypeB = TIME_ZONE_UNSET;
        private int mTimeZoneGBA = TIME_ZONE_UNSET;
        /**
         * Code and both flags default to the values that make getCode and getCityNoOnDstFlag
         * report an extra city when the row supplies nothing.
         */
        private String mCode = CODE_EXTRA;
        private int mDstFlagTypeB = DST_FLAG_EXTRA;
        private int mDstFlagGBA = DST_FLAG_EXTRA;

        /**
         * 都市情報を作成する.
         * @return 都市情報
         */
        public CityInfo build() {
            // The number is the only mandatory field; loadMapPointList catches this
            // IllegalStateException to skip a bad row. Every other field goes to the CityInfo
            // constructor as it is, where nulls in the name fields become empty strings.
            if(mCityNo == UNSET_CITY_NO) {
                throw new IllegalStateException("Unset CityNo.");
            }
            return new CityInfo(mCity, mCountry, mCityNo, mDisplayCity, mTimeZone, mDstDiff, mDstRule, mLatLng, mIconFileName,
                    mGroup, mTimeZoneId, mIsCity100, mIsCity309, mTimeZoneTypeB, mTimeZoneGBA, mCode, mDstFlagTypeB, mDstFlagGBA);
        }

        /**
         * 都市を設定する.
         * @param city 都市
         * @return ビルダー
         */
        public Builder setCity(String city) {
            // Stored untrimmed; trimming happens in the CityInfo constructor. A non-null value
            // here stops setTimeZoneId from deriving a name.
            mCity = city;
            return this;
        }

        /**
         * 国を設定する.
         * @param country 国
         * @return ビルダー
         */
        public Builder setCountry(String country) {
            mCountry = country;
            return this;
        }

        /**
         * 都市NOを取得する.
         * @return 取得した都市NO (UNSET_CITY_NO時も例外を飛ばさない)
         */
        public int getCityNo() {
            // Loaders compare this value between builders to merge overlay rows; it returns
            // UNSET_CITY_NO, Integer.MIN_VALUE, when no number has parsed yet.
            return mCityNo;
        }

        /**
         * 都市NOを設定する.
         * @param cityNo 都市NO
         * @return ビルダー
         */
        public Builder setCityNo(String cityNo) {
            // Null or empty text leaves the number unchanged; text that is not a plain integer,
            // like "12.0" or " 5", is logged and ignored as well, so build later fails if no valid
            // number was ever set.
            if(!TextUtils.isEmpty(cityNo)) {
                int wkCityNo = -1;
                try {
                    wkCityNo = Integer.parseInt(cityNo);
                    mCityNo = wkCityNo;
                }
                catch(NumberFormatException nfe) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + cityNo, nfe);
                }
            }
            return this;
        }

        /**
         * 表示用都市名を設定する.
         * @param displayCity 表示用都市名
         * @return ビルダー
         */
        public Builder setDisplayCity(String displayCity) {
            mDisplayCity = displayCity;
            return this;
        }

        /**
         * タイムゾーンを設定する.
         * @param timeZone タイムゾーン (時間)
         * @return ビルダー
         */
        public Builder setTimeZone(String timeZone) {
            // The column holds hours, possibly fractional, converted to minutes by
            // parseHourToMinite, so "5.5" becomes 330 and "-3.5" becomes -210. Blank or unparsable
            // text keeps the previous value, 0 by default.
            if(!TextUtils.isEmpty(timeZone)) {
                try {
                    mTimeZone = parseHourToMinite(timeZone);
                }
                catch(NumberFormatException nfe) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + timeZone, nfe);
                }
            }
            return this;
        }

        /**
         * 該当都市のサマータイム時間を設定する.
         * @param dstDiff サマータイム時間 (時間)
         * @return ビルダー
         */
        public Builder setDstDiff(String dstDiff) {
            // Same hour-to-minute conversion as setTimeZone: "1" becomes 60 and "0.5" becomes 30.
            if(!TextUtils.isEmpty(dstDiff)) {
                try {
                    mDstDiff = parseHourToMinite(dstDiff);
                }
                catch(NumberFormatException nfe) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + dstDiff, nfe);
                }
            }
            return this;
        }

        /**
         * 該当都市のサマータイムルールを設定する.
         * @param dstRule サマータイムルール
         * @return ビルダー
         */
        public Builder setDstRule(String dstRule) {
            // The rule is a plain integer, not hours; the sentinel values 101 and 102 pass through
            // here and are resolved later by CityInfo.getDstRule.
            if(!TextUtils.isEmpty(dstRule)) {
                try {
                    mDstRule = Integer.parseInt(dstRule);
                }
                catch(NumberFormatException nfe) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + dstRule, nfe);
                }
            }
            return this;
        }

        /**
         * 緯度・経度を設定する.
         * @param latitude   緯度
         * @param longitude  経度
         * @return ビルダー
         */
        public Builder setLatLng(String latitude, String longitude) {
            // Both parts must be non-empty, and if either fails to parse nothing is stored, so
            // coordinates are set as a pair or not at all. Loaders pass the latitude column first,
            // though their files list longitude before it.
            if(!TextUtils.isEmpty(latitude)
                    && !TextUtils.isEmpty(longitude)) {
                try {
                    mLatLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                }
                catch(NumberFormatException nfe) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + latitude + ", " + longitude, nfe);
                }
            }
            return this;
        }

        /**
         * アイコンファイル名を設定する.
         * @param iconFileName アイコンファイル名
         * @return ビルダー
         */
        public Builder setIconFileName(String iconFileName) {
            // Normalises to a resource-style name: hyphens become underscores and everything from
            // the last dot on is dropped, so "new-york.png" becomes "new_york". A name whose only
            // dot is at position 0 is kept whole, and blank text leaves the icon unset.
            if(!TextUtils.isEmpty(iconFileName)) {
                String fileName = iconFileName.replace('-', '_');
                final int pos = fileName.lastIndexOf(".");
                if(pos > 0) {
                    fileName = fileName.substring(0, pos);
                }
                mIconFileName = fileName;
            }
            return this;
        }

        /**
         * グループ番号を設定する.
         * @param group グループ番号
         * @return ビルダー
         */
        public Builder setGroup(String group) {
            // A non-numeric group is logged and leaves the previous value, -1 by default.
            if(!TextUtils.isEmpty(group)) {
                try {
                    mGroup = Integer.parseInt(group);
                }
                catch(NumberFormatException nfe) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + group, nfe);
                }
            }
            return this;
        }

        /**
         * タイムゾーンIDを設定する.
         * @param timeZoneId タイムゾーンID
         * @return ビルダー
         */
        public Builder setTimeZoneId(String timeZoneId) {
            // Stores the ID and, only while no city name is set, takes the text after the last
            // slash as the name: "America/Argentina/Buenos_Aires" gives "Buenos_Aires", which
            // getDisplayCityForApp later shows with a space. An ID without a slash becomes the
            // name whole, and a name derived here also blocks later calls from replacing it.
            mTimeZoneId = timeZoneId;
            if(mCity == null) {
                // "Asia/Tokyo"から、City:"Tokyo" を(toString()用に)推測するために作成.
                String[] splits = timeZoneId.split("/");
                if(splits != null && splits.length > 0) {
                    mCity = splits[splits.length - 1];
                }
            }
            return this;
        }

        /**
         * City100に含まれる都市か設定する.
         * @param isCity100 City100に含まれる都市か
         * @return ビルダー
         */
        public Builder setIsCity100(boolean isCity100) {
            // Loaders set this true when the WT row's City100 column holds any text; isEnableWT
            // reads it for Type-B-family and STB-1000 watches.
            mIsCity100 = isCity100;
            return this;
        }

        /**
         * City309に含まれる都市を設定する.
         * @param isCity309 City309に含まれる都市か
         * @return ビルダー
         */
        public Builder setIsCity309(boolean isCity309) {
            // The GBA-400 counterpart, read by isEnableWT for that model only.
            mIsCity309 = isCity309;
            return this;
        }

        /**
         * Type-B用のタイムゾーンを設定する.
         * @param timeZoneTypeB Type-B 用のタイムゾーン
         * @return ビルダー
         */
        public Builder setTimeZoneTypeB(String timeZoneTypeB) {
            // Blank text or the NO_DATA_STR marker keeps TIME_ZONE_UNSET, which getTimeZone treats
            // as no Type-B override; other text is hours converted to minutes.
            if(!TextUtils.isEmpty(timeZoneTypeB) && !NO_DATA_STR.equals(timeZoneTypeB)) {
                try {
                    mTimeZoneTypeB = parseHourToMinite(timeZoneTypeB);
                }
                catch(NumberFormatException nfe) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + timeZoneTypeB, nfe);
                }
            }
            return this;
        }

        /**
         * GBA-400用のタイムゾーンを設定する.
         * @param timeZoneGBA GBA-400 用のタイムゾーン
         * @return ビルダー
         */
        public Builder setTimeZoneGBA(String timeZoneGBA) {
            // Same handling for GBA-400; a value left unset here makes isExtra report the city as
            // extra on that model, because it differs from the generic offset.
            if(!TextUtils.isEmpty(timeZoneGBA) && !NO_DATA_STR.equals(timeZoneGBA)) {
                try {
                    mTimeZoneGBA = parseHourToMinite(timeZoneGBA);
                }
                catch(NumberFormatException nfe) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + timeZoneGBA, nfe);
                }
            }
            return this;
        }

        /**
         * Type-B用の都市NOを表す文字列を設定する.
         * @param code Type-B用の都市NOを表す文字列
         * @return ビルダー
         */
        public Builder setCode(String code) {
            // Blank text or the marker keeps CODE_EXTRA; any other text is stored verbatim,
            // without trimming.
            if(!TextUtils.isEmpty(code) && !NO_DATA_STR.equals(code)) {
                mCode = code;
            }
            return this;
        }

        /**
         * Type-B用のサマータイムフラグ(都市No)を設定する.
         * @param dstFlag Type-B用のサマータイムフラグ
         * @return ビルダー
         */
        public Builder setDstFlagTypeB(String dstFlag) {
            // The file number is decremented by one before storing, so "1" becomes 0 and "12"
            // becomes 11; a file value of 102 therefore stores 101, equal to DST_FLAG_EXTRA, and
            // makes isExtra true. Blank, marker or non-integer text keeps DST_FLAG_EXTRA.
            if(!TextUtils.isEmpty(dstFlag) && !NO_DATA_STR.equals(dstFlag)) {
                try {
                    mDstFlagTypeB = Integer.parseInt(dstFlag)  - 1;
                }
                catch(NumberFormatException nfe) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + dstFlag, nfe);
                }
            }
            return this;
        }

        /**
         * GBA-400用のサマータイムフラグ(都市No)を設定する.
         * @param dstFlag GBA-400用のサマータイムフラグ
         * @return ビルダー
         */
        public Builder setDstFlagGBA(String dstFlag) {
            // Same one-off decrement for the GBA-400 flag, so "3" becomes 2; missing data keeps
            // DST_FLAG_EXTRA.
            if(!TextUtils.isEmpty(dstFlag) && !NO_DATA_STR.equals(dstFlag)) {
                try {
                    mDstFlagGBA = Integer.parseInt(dstFlag) - 1;
                }
                catch(NumberFormatException nfe) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + dstFlag, nfe);
                }
            }
            return this;
        }
    }

    /**
     * 都市情報の読み込み用クラスです.
     */
    public final static class Loader {
        /**
         * Supplies asset access, the configured list paths and the Azure file locations.
         */
        private final GshockplusApplicationBase mApplication;
        /**
         * Filled by loadCityList and returned as is by getCityInfoList, so a later reload clears
         * and refills the same instance that callers already hold.
         */
        private final List<CityInfo> mCityList = new ArrayList<>();
        private CityInfo mUtcCityInfo = null;
        /**
         * Read once in the constructor; a later change to the application's DST version setting
         * does not affect this Loader.
         */
        private final boolean mUseAzure;

        public Loader(GshockplusApplicationBase application) {
            mApplication = application;
            mUseAzure = application.getDstVersion().isUseAzure();
        }

        /**
         * 都市一覧を読み込む.
         */
        public void loadCityList() {
            // Clearing first lets the same Loader reload from scratch and look up UTC again. The
            // order WT, map point, preset, HT fixes list order, and the first city numbered 0 in
            // that order becomes the UTC entry. A source with no configured path is skipped, but
            // if no source yields number 0 the RuntimeException leaves the list filled and
            // mUtcCityInfo null.
            mCityList.clear();
            mUtcCityInfo = null;

            loadWTCityList();
            loadMapPointList();
            loadPresetList();
            loadHTCityList();

            for(CityInfo info : mCityList) {
                if(info.isUtc()) {
                    mUtcCityInfo = info;
                    break;
                }
            }

            if(mUtcCityInfo == null) {
                throw new RuntimeException("No UTC city data.");
            }
        }

        /**
         * 都市一覧を取得する.
         * @return 都市一覧
         */
        public List<CityInfo> getCityInfoList() {
            // Returns the internal list itself, so changes made by a caller are seen by every
            // other holder of this Loader's list.
            return mCityList;
        }

        /**
         * UTCの都市情報を取得する.
         * @return UTCの都市情報
         */
        public CityInfo getUtcCityInfo() {
            // Null until loadCityList has finished without throwing.
            return mUtcCityInfo;
        }

        private void loadHTCityList() {
            // Builds HT cities in three passes over one list of builders: the bundled CSV (number,
            // offset, summer offset, rule, zone ID, display name), then the Azure HT file that
            // updates or adds number and DST values, then the Azure add file that fills zone IDs
            // and display names. Builders become cities only at the end, so each pass can still
            // change them; a null path skips the whole method.
            final String filePath = mApplication.getConfig().mHTCityListFilePath;
            if(filePath == null) {
                return;
            }

            List<CityInfo.Builder> items = new ArrayList<>();
            FileReader reader = null;

            try {
                // The first line of each CSV is a header and is skipped whatever it holds.
                boolean isSkippedHeader = true;
                String line;

                reader = FileReader.createFromAssets(mApplication, filePath);

                while(true) {
                    line = reader.readLine();
                    if(line == null) {
                        break;
                    }

                    // ヘッダー行を読み飛ばす処理
                    if(isSkippedHeader) {
                        isSkippedHeader = false;
                        continue;
                    }

                    // String.split drops trailing empty fields, so a row whose last columns are
                    // blank counts fewer than MIN_LENGTH values and is skipped.
                    final String[] values = line.split(",");
                    if(values.length < IndexHTCity.MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        continue;
                    }

                    final String cityNo = values[IndexHTCity.CITY_NO];
                    final String timeZone = values[IndexHTCity.TIMEZONE];
                    final String dstDiff = values[IndexHTCity.DST_DIFF];
                    final String dstRule = values[IndexHTCity.DST_RULE];
                    final String timeZoneId = values[IndexHTCity.TIMEZONE_ID];
                    final String displayCity = values[IndexHTCity.DISPLAY_CITY];

                    try {
                        // [都市データ読み込み]
                        final CityInfo.Builder item = new CityInfo.Builder();
                        // No city name is set here, so setTimeZoneId on the next line derives one
                        // from the zone ID's last segment.
                        item.setCityNo(cityNo).setTimeZone(timeZone).setDstDiff(dstDiff).setDstRule(dstRule);
                        item.setTimeZoneId(timeZoneId).setDisplayCity(displayCity);
                        items.add(item);
                    }
                    catch(IllegalStateException ise) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line, ise);
                    }
                }
            }
            catch(IOException ioe) {
                // An I/O failure ends this file but keeps the rows read so far, and the Azure
                // passes still run.
                Log.w(Log.Tag.OTHER, "catch:", ioe);
            }
            finally {
                if(reader != null) {
                    reader.close();
                }
            }

            // AZURE定義ファイルへの反映.
            if(mUseAzure) {
                // Azure HT rows need only four columns. A number matching a builder updates its
                // offset, summer offset and rule while keeping its names and zone ID; an unmatched
                // number appends a new builder holding only those four values, so that city has no
                // zone ID and an empty name unless the add file supplies one.
                File dstCityFile = AzureConfig.DstFile.CITY_HT.getFile(mApplication);
                if(dstCityFile.exists()) {
                    reader = null;
                    try {
                        boolean isSkippedHeader = true;
                        String line;

                        reader = FileReader.createFromFile(dstCityFile);

                        while(true) {
                            line = reader.readLine();
                            if(line == null) {
                                break;
                            }

                            // ヘッダー行を読み飛ばす処理
                            if(isSkippedHeader) {
                                isSkippedHeader = false;
                                continue;
                            }

                            final String[] values = line.split(",");
                            if(values.length < IndexHTCity.AZURE_MIN_LENGTH) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                                continue;
                            }

                            final String cityNo = values[IndexHTCity.CITY_NO];
                            final String timeZone = values[IndexHTCity.TIMEZONE];
                            final String dstDiff = values[IndexHTCity.DST_DIFF];
                            final String dstRule = values[IndexHTCity.DST_RULE];
                            try {
                                CityInfo.Builder item = new CityInfo.Builder();
                                item.setCityNo(cityNo);

                                boolean exist = false;
                                for(CityInfo.Builder builder : items) {
                                    if(builder.getCityNo() == item.getCityNo()) {
                                        exist = true;
                                        // 内部データがあったら反映、無かったら新規作成.
                                        // 他情報(都市名、タイムゾーンIDなど)は内部から取る.
                                        item = builder;
                                        break;
                                    }
                                }

                                // Runs on the matched builder or on the new one; for an unmatched
                                // row these values are all the new city gets from this file.
                                item.setTimeZone(timeZone).setDstDiff(dstDiff).setDstRule(dstRule);
                                if(!exist) {
                                    // 内部データ無しの新規データ.
                                    items.add(item);
                                }
                            }
                            catch(IllegalStateException ise) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + line, ise);
                            }
                        }
                    }
                    catch(IOException ioe) {
                        Log.w(Log.Tag.OTHER, "catch:", ioe);
                    }
                    finally {
                        if(reader != null) {
                            reader.close();
                        }
                    }
                }

                // AZURE追加定義ファイルへの反映.
                dstCityFile = AzureConfig.DstFile.CITY_HTADD.getFile(mApplication);
                // The add file, with columns zone ID, display name and number, only fills existing
                // builders, including ones the previous pass appended; unmatched numbers are
                // dropped. Because setTimeZoneId derives a city only while none is set, an asset
                // row keeps its earlier name and only its ID and display name change, whereas a
                // builder created by the Azure HT pass gets its name here.
                if(dstCityFile.exists()) {
                    reader = null;
                    try {
                        boolean isSkippedHeader = true;
                        String line;

                        reader = FileReader.createFromFile(dstCityFile);

                        while(true) {
                            line = reader.readLine();
                            if(line == null) {
                                break;
                            }

                            // ヘッダー行を読み飛ばす処理
                            if(isSkippedHeader) {
                                isSkippedHeader = false;
                                continue;
                            }

                            final String[] values = line.split(",");
                            if(values.length < IndexHTCityAdd.AZURE_MIN_LENGTH) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                                continue;
                            }

                            final String timeZoneId = values[IndexHTCityAdd.TIMEZONE_ID];
                            final String displayCity = values[IndexHTCityAdd.DISPLAY_CITY];
                            final String cityNo = values[IndexHTCityAdd.CITY_NO];

                            try {
                                final CityInfo.Builder item = new CityInfo.Builder();
                                item.setCityNo(cityNo);

                                for(CityInfo.Builder builder : items) {
                                    if(builder.getCityNo() == item.getCityNo()) {
                                        builder.setTimeZoneId(timeZoneId).setDisplayCity(displayCity);
                                        break;
                                    }
                                }
                            }
                            catch(IllegalStateException ise) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + line, ise);
                            }
                        }
                    }
                    catch(IOException ioe) {
                        Log.w(Log.Tag.OTHER, "catch:", ioe);
                    }
                    finally {
                        if(reader != null) {
                            reader.close();
                        }
                    }
                }
            }

            // Each builder is converted only now, after every overlay, in the order its number was
            // first seen.
            for(CityInfo.Builder item : items) {
                mCityList.add(item.build());
            }
        }

        /**
         * HT都市定義ファイルの検証.
         * @param file HT都市定義ファイル
         * @return true:検証OK(問題なし)/false:検証NG
         */
        public static boolean checkCityHtFile(File file) {
            // Validates a downloaded HT file: the first line holds the expected column totals
            // (number, offset and summer offset in minutes, rule), and every later line must
            // continue a number sequence starting at 30000, keep the offset within plus or minus
            // 840 minutes, use a summer offset of 0, 30, 60 or 120 minutes and a rule from 0 to
            // 45. The file is accepted only when all rows pass and the totals match.
            if(!file.exists()) {
                Log.w(Log.Tag.OTHER, "checkCityHtFile() file is not found.");
                return false;
            }

            CheckFileResult result = CheckFileResult.NO_DATA;
            boolean isSkippedHeader = true;
            String line = null;

            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);

                // ヘッダー行(各列の合計値)との照合用
                final int[] checkSize = new int[4];
                final int[] checkCount = new int[4];
                // -1 in the first slot records that no header was read, which leaves an empty file
                // at NO_DATA.
                Arrays.fill(checkSize, -1);
                Arrays.fill(checkCount, 0);

                // Seeded one below 30000, so the first data row must be numbered exactly 30000 and
                // each following row one higher; 30000, 30001, 30003 fails at 30003.
                int beforeCityNo = 30000 - 1;

                while(true) {
                    line = reader.readLine();
                    if(line == null) {
                        break;
                    }

                    final String[] values = line.split(",");
                    // Unlike the loaders, a short row here, the header included, fails the whole
                    // file instead of being skipped.
                    if(values.length < IndexHTCity.AZURE_MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    if(isSkippedHeader) {
                        isSkippedHeader = false;
                        // Header totals use the same hour-to-minute conversion as the rows, so a
                        // header offset total of "12.5" expects row offsets summing to 750
                        // minutes.
                        checkSize[0] = Integer.parseInt(values[0]);
                        checkSize[1] = parseHourToMinite(values[1]);
                        checkSize[2] = parseHourToMinite(values[2]);
                        checkSize[3] = Integer.parseInt(values[3]);
                        continue;
                    }

                    final int cityNo = Integer.parseInt(values[0]);
                    final int timeZone = parseHourToMinite(values[1]);
                    final int dstDiff = parseHourToMinite(values[2]);
                    final int dstRule = Integer.parseInt(values[3]);

                    // Sums are added before the range checks, but any failure breaks out with
                    // FORMAT_ERR, so totals are compared only when every row passed.
                    checkCount[0] += cityNo;
                    checkCount[1] += timeZone;
                    checkCount[2] += dstDiff;
                    checkCount[3] += dstRule;

                    if(beforeCityNo + 1 != cityNo) {
                        Log.w(Log.Tag.OTHER, "invalid city no:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    beforeCityNo = cityNo;

                    if(timeZone < -840 || 840 < timeZone) {
                        Log.w(Log.Tag.OTHER, "invalid timezone:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    // Summer offsets must be exact minute values after rounding: "0.5" gives 30
                    // and passes, "1.5" gives 90 and fails.
                    if(dstDiff != 0 && dstDiff != 30 && dstDiff != 60 && dstDiff != 120) {
                        Log.w(Log.Tag.OTHER, "invalid dst-diff:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    // HT files allow only rules 0 to 45; the 101 and 102 sentinels that WT files
                    // may use are rejected here.
                    if((0 > dstRule || 45 < dstRule)) {
                        Log.w(Log.Tag.OTHER, "invalid dst-rule:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                }

                // Totals are compared only when a header was read and no row failed. Two rows
                // 30000,9,0,0 and 30001,-5,1,12 need the header 60001,4,1,12: offsets 540 and -300
                // sum to 240, which is "4" hours, and summer offsets 0 and 60 sum to "1" hour.
                if(checkSize[0] != -1 && result != CheckFileResult.FORMAT_ERR) {
                    boolean isSizeOk = true;
                    for(int i = 0; i < 4; i++) {
                        isSizeOk &= (checkSize[i] == checkCount[i]);
                    }

                    if(isSizeOk) {
                        result = CheckFileResult.SUCCESS;
                    }
                    else {
                        result = CheckFileResult.SIZE_CHECK_ERR;
                    }

                    if(!isSizeOk) {
                        Log.w(Log.Tag.OTHER, "checkDstVersionFile size=" + Arrays.toString(checkSize) + ", count=" + Arrays.toString(checkCount));
                    }
                }
            }
            catch(NumberFormatException nfe) {
                // Any non-numeric field, in the header or a row, ends the check with FORMAT_ERR,
                // and the offending line is logged.
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, nfe);
                result = CheckFileResult.FORMAT_ERR;
            }
            catch(IOException ioe) {
                // A read failure happens before any FORMAT_ERR break and before the totals step,
                // so the result stays NO_DATA and the file is rejected.
                Log.w(Log.Tag.OTHER, "catch:", ioe);
            }
            finally {
                if(reader != null) {
                    reader.close();
                }
            }

            // Only SUCCESS counts; NO_DATA, FORMAT_ERR and SIZE_CHECK_ERR all return false.
            boolean ret = result == CheckFileResult.SUCCESS;
            Log.d(Log.Tag.OTHER, "checkDstVersionFile() ret=" + ret);
            Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
            return ret;
        }

        /**
         * HT都市追加定義ファイルの検証.
         * @param file HT都市追加定義ファイル
         * @return true:検証OK(問題なし)/false:検証NG
         */
        public static boolean checkCityHtAddFile(File file) {
            // Validates the HT add file: its header holds three plain-integer totals, the summed
            // lengths of all zone IDs, the summed lengths of all display names and the sum of city
            // numbers. Rows must have consecutive numbers starting from whatever the first row
            // uses, and every display name must be unchanged by GshockplusUtil.toUpperCase.
            if(!file.exists()) {
                Log.w(Log.Tag.OTHER, "checkCityHtAddFile() file is not found.");
                return false;
            }

            CheckFileResult result = CheckFileResult.NO_DATA;
            boolean isSkippedHeader = true;
            String line = null;

            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);

                // ヘッダー行(各列の合計値)との照合用
                final int[] checkSize = new int[3];
                final int[] checkCount = new int[3];
                Arrays.fill(checkSize, -1);
                Arrays.fill(checkCount, 0);

                // -1 means no row seen yet, so any first number is accepted; from then on each
                // must be exactly one higher.
                int beforeCityNo = -1;

                while(true) {
                    line = reader.readLine();
                    if(line == null) {
                        break;
                    }

                    final String[] values = line.split(",");
                    if(values.length < IndexHTCityAdd.AZURE_MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    if(isSkippedHeader) {
                        isSkippedHeader = false;
                        checkSize[0] = Integer.parseInt(values[0]);
                        checkSize[1] = Integer.parseInt(values[1]);
                        checkSize[2] = Integer.parseInt(values[2]);
                        continue;
                    }

                    final String timeZoneId = values[IndexHTCityAdd.TIMEZONE_ID];
                    final String name = values[IndexHTCityAdd.DISPLAY_CITY];
                    final int cityNo = Integer.parseInt(values[IndexHTCityAdd.CITY_NO]);

                    // Lengths count Java chars, so the ID "Asia/Tokyo" adds 10 and the name
                    // "TOKYO" adds 5.
                    checkCount[0] += timeZoneId.length();
                    checkCount[1] += name.length();
                    checkCount[2] += cityNo;

                    if(beforeCityNo != -1 && beforeCityNo + 1 != cityNo) {
                        Log.w(Log.Tag.OTHER, "invalid city no:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    beforeCityNo = cityNo;

                    final String upperName = GshockplusUtil.toUpperCase(name);
                    if(!upperName.equals(name)) {
                        Log.w(Log.Tag.OTHER, "invalid city name:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                }

                // Same acceptance rule as the HT check: a header was read, no row failed, and all
                // three totals match.
                if(checkSize[0] != -1 && result != CheckFileResult.FORMAT_ERR) {
                    boolean isSizeOk = true;
                    for(int i = 0; i < 3; i++) {
                        isSizeOk &= (checkSize[i] == checkCount[i]);
                    }

                    if(isSizeOk) {
                        result = CheckFileResult.SUCCESS;
                    }
                    else {
                        result = CheckFileResult.SIZE_CHECK_ERR;
                    }

                    if(!isSizeOk) {
                        Log.w(Log.Tag.OTHER, "checkCityHtAddFile size=" + Arrays.toString(checkSize) + ", count=" + Arrays.toString(checkCount));
                    }
                }
            }
            catch(NumberFormatException nfe) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, nfe);
                result = CheckFileResult.FORMAT_ERR;
            }
            catch(IOException ioe) {
                Log.w(Log.Tag.OTHER, "catch:", ioe);
            }
            finally {
                if(reader != null) {
                    reader.close();
                }
            }

            boolean ret = result == CheckFileResult.SUCCESS;
            Log.d(Log.Tag.OTHER, "checkCityHtAddFile() ret=" + ret);
            Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
            return ret;
        }

        private void loadWTCityList() {
            // WT cities come from the asset CSV with all eighteen columns, per-device offsets,
            // codes and flags included; the Azure WT file can only update offset, summer offset
            // and rule of numbers already present and never adds a city.
            final String filePath = mApplication.getConfig().mWTCityListFilePath;
            if(filePath == null) {
                return;
            }

            final List<CityInfo.Builder> items = new ArrayList<>();
            FileReader reader = null;

            try {
                boolean isSkippedHeader = true;
                String line;

                reader = FileReader.createFromAssets(mApplication, filePath);

                while(true) {
                    line = reader.readLine();
                    if(line == null) {
                        break;
                    }

                    // ヘッダー行を読み飛ばす処理
                    if(isSkippedHeader) {
                        isSkippedHeader = false;
                        continue;
                    }

                    final String[] values = line.split(",");
                    if(values.length < IndexWTCity.MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        continue;
                    }

                    final String cityNo = values[IndexWTCity.CITY_NO];
                    final String timeZone = values[IndexWTCity.TIMEZONE];
                    final String dstDiff = values[IndexWTCity.DST_DIFF];
                    final String dstRule = values[IndexWTCity.DST_RULE];
                    final String city = values[IndexWTCity.CITY];
                    final String displayCity = values[IndexWTCity.DISPLAY_CITY];
                    final String country = values[IndexWTCity.COUNTRY];
                    final String iconFileName = values[IndexWTCity.ICON_FILE_NAME];
                    final String longitude = values[IndexWTCity.LONGITUDE];
                    final String latitude = values[IndexWTCity.LATITUDE];
                    final String group = values[IndexWTCity.GROUP];
                    // A City100 or City309 column counts as set when it holds any text at all,
                    // even "0".
                    final boolean isCity100 = !TextUtils.isEmpty(values[IndexWTCity.IS_CITY100]);
                    final boolean isCity309 = !TextUtils.isEmpty(values[IndexWTCity.IS_CITY309]);
                    final String timeZoneTypeB = values[IndexWTCity.TIMEZONE_TYPE_B];
                    final String timeZoneGBA = values[IndexWTCity.TIMEZONE_GBA];
                    final String code = values[IndexWTCity.CODE];
                    final String dstFlagTypeB = values[IndexWTCity.DST_FLAG_TYPE_B];
                    final String dstFlagGBA = values[IndexWTCity.DST_FLAG_GBA];

                    try {
                        // [都市データ読み込み]
                        final CityInfo.Builder item = new CityInfo.Builder();
                        item.setCityNo(cityNo).setTimeZone(timeZone).setDstDiff(dstDiff).setDstRule(dstRule);
                        item.setCity(city).setDisplayCity(displayCity).setCountry(country).setIconFileName(iconFileName);
                        // The latitude column is passed before the longitude column to match
                        // setLatLng's parameter order.
                        item.setLatLng(latitude, longitude).setGroup(group);
                        item.setIsCity100(isCity100).setIsCity309(isCity309).setTimeZoneTypeB(timeZoneTypeB).setTimeZoneGBA(timeZoneGBA);
                        item.setCode(code).setDstFlagTypeB(dstFlagTypeB).setDstFlagGBA(dstFlagGBA);
                        items.add(item);
                    }
                    catch(IllegalStateException ise) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line, ise);
                    }
                }
            }
            catch(IOException ioe) {
                Log.w(Log.Tag.OTHER, "catch:", ioe);
            }
            finally {
                if(reader != null) {
                    reader.close();
                }
            }

            // AZURE定義ファイルへの反映.
            if(mUseAzure) {
                final File dstCityFile = AzureConfig.DstFile.CITY_WT.getFile(mApplication);
                if(dstCityFile.exists()) {
                    reader = null;
                    try {
                        boolean isSkippedHeader = true;
                        String line;

                        reader = FileReader.createFromFile(dstCityFile);

                        while(true) {
                            line = reader.readLine();
                            if(line == null) {
                                break;
                            }

                            // ヘッダー行を読み飛ばす処理
                            if(isSkippedHeader) {
                                isSkippedHeader = false;
                                continue;
                            }

                            final String[] values = line.split(",");
                            // Azure WT rows need only number, offset, summer offset and rule.
                            if(values.length < IndexWTCity.AZURE_MIN_LENGTH) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                                continue;
                            }

                            final String cityNo = values[IndexWTCity.CITY_NO];
                            final String timeZone = values[IndexWTCity.TIMEZONE];
                            final String dstDiff = values[IndexWTCity.DST_DIFF];
                            final String dstRule = values[IndexWTCity.DST_RULE];
                            try {
                                final CityInfo.Builder item = new CityInfo.Builder();
                                item.setCityNo(cityNo);

                                for(CityInfo.Builder builder : items) {
                                    if(builder.getCityNo() == item.getCityNo()) {
                                        // 内部データがあったら反映.
                                        builder.setTimeZone(timeZone).setDstDiff(dstDiff).setDstRule(dstRule);
                                        break;
                                    }
                                }

                                // 新規データは作らない.
                            }
                            catch(IllegalStateException ise) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + line, ise);
                            }
                        }
                    }
                    catch(IOException ioe) {
                        Log.w(Log.Tag.OTHER, "catch:", ioe);
                    }
                    finally {
                        if(reader != null) {
                            reader.close();
                        }
                    }
                }
            }

            for(CityInfo.Builder builder : items) {
                mCityList.add(builder.build());
            }
        }

        /**
         * WT都市一覧ファイルの検証.
         * @param file WT都市一覧ファイル
         * @return true:検証OK(問題なし)/false:検証NG
         */
        public static boolean checkCityWtFile(File file) {
            // Same structure and checksum rules as checkCityHtFile, with two differences:
            // numbering must start at 0 instead of 30000, and the rules 101 and 102 are accepted
            // besides 0 to 45.
            if(!file.exists()) {
                Log.w(Log.Tag.OTHER, "checkCityWtFile() file is not found.");
                return false;
            }

            CheckFileResult result = CheckFileResult.NO_DATA;
            boolean isSkippedHeader = true;
            String line = null;

            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);

                // ヘッダー行(各列の合計値)との照合用
                final int[] checkSize = new int[4];
                final int[] checkCount = new int[4];
                Arrays.fill(checkSize, -1);
                Arrays.fill(checkCount, 0);

                // Seeded at -1 so the first data row must be numbered 0, the same number
                // loadCityList needs for its UTC entry.
                int beforeCityNo = -1;

                while(true) {
                    line = reader.readLine();
                    if(line == null) {
                        break;
                    }

                    final String[] values = line.split(",");
                    if(values.length < IndexWTCity.AZURE_MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    if(isSkippedHeader) {
                        isSkippedHeader = false;
                        checkSize[0] = Integer.parseInt(values[0]);
                        checkSize[1] = parseHourToMinite(values[1]);
                        checkSize[2] = parseHourToMinite(values[2]);
                        checkSize[3] = Integer.parseInt(values[3]);
                        continue;
                    }

                    final int cityNo = Integer.parseInt(values[0]);
                    final int timeZone = parseHourToMinite(values[1]);
                    final int dstDiff = parseHourToMinite(values[2]);
                    final int dstRule = Integer.parseInt(values[3]);

                    checkCount[0] += cityNo;
                    checkCount[1] += timeZone;
                    checkCount[2] += dstDiff;
                    checkCount[3] += dstRule;

                    if(beforeCityNo + 1 != cityNo) {
                        Log.w(Log.Tag.OTHER, "invalid city no:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    beforeCityNo = cityNo;

                    if(timeZone < -840 || 840 < timeZone) {
                        Log.w(Log.Tag.OTHER, "invalid timezone:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    if(dstDiff != 0 && dstDiff != 30 && dstDiff != 60 && dstDiff != 120) {
                        Log.w(Log.Tag.OTHER, "invalid dst-diff:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    // Rules 101 and 102 are the sentinels that CityInfo.getDstRule resolves per
                    // device, so WT files may carry them.
                    if((0 > dstRule || 45 < dstRule) && dstRule != 101 && dstRule != 102) {
                        Log.w(Log.Tag.OTHER, "invalid dst-rule:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                }

                if(checkSize[0] != -1 && result != CheckFileResult.FORMAT_ERR) {
                    boolean isSizeOk = true;
                    for(int i = 0; i < 4; i++) {
                        isSizeOk &= (checkSize[i] == checkCount[i]);
                    }

                    if(isSizeOk) {
                        result = CheckFileResult.SUCCESS;
                    }
                    else {
                        result = CheckFileResult.SIZE_CHECK_ERR;
                    }

                    if(!isSizeOk) {
                        Log.w(Log.Tag.OTHER, "checkCityWtFile size=" + Arrays.toString(checkSize) + ", count=" + Arrays.toString(checkCount));
                    }
                }
            }
            catch(NumberFormatException nfe) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, nfe);
                result = CheckFileResult.FORMAT_ERR;
            }
            catch(IOException ioe) {
                Log.w(Log.Tag.OTHER, "catch:", ioe);
            }
            finally {
                if(reader != null) {
                    reader.close();
                }
            }

            boolean ret = result == CheckFileResult.SUCCESS;
            Log.d(Log.Tag.OTHER, "checkCityWtFile() ret=" + ret);
            Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
            return ret;
        }

        /**
         * 世界の都市定義ファイル(mappointデータ)を読み込む.
         */
        private void loadMapPointList() {
            // Map-point rows give only number, offset, longitude and latitude; they get group 1,
            // no names and no summer data. Each row is built at once, so a row whose number does
            // not parse throws IllegalStateException from build, and the catch skips just that
            // row. This list has no Azure overlay.
            final String filePath = mApplication.getConfig().mMapPointListFilePath;
            if(filePath == null) {
                return;
            }

            FileReader reader = null;

            try {
                boolean isSkippedHeader = true;
                String line;

                reader = FileReader.createFromAssets(mApplication, filePath);

                while(true) {
                    line = reader.readLine();
                    if(line == null) {
                        break;
                    }

                    // ヘッダー行を読み飛ばす処理
                    if(isSkippedHeader) {
                        isSkippedHeader = false;
                        continue;
                    }

                    final String[] values = line.split(",");
                    if(values.length < IndexMapPoint.MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        continue;
                    }

                    final String cityNo = values[IndexMapPoint.CITY_NO];
                    final String timezone = values[IndexMapPoint.TIMEZONE];
                    final String longitude = values[IndexMapPoint.LONGITUDE];
                    final String latitude = values[IndexMapPoint.LATITUDE];

                    try {
                        // [都市データ読み込み]
                        final CityInfo.Builder item = new CityInfo.Builder();
                        item.setCityNo(cityNo).setTimeZone(timezone);
                        // Every map point gets group 1, setting it apart from the -1 default of
                        // the other sources.
                        item.setLatLng(latitude, longitude).setGroup("1");
                        mCityList.add(item.build());
                    }
                    catch(IllegalStateException ise) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line, ise);
                    }
                }
            }
            catch(IOException ioe) {
                Log.w(Log.Tag.OTHER, "catch:", ioe);
            }
            finally {
                if(reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * 都市選択ファイルを読み込む.
         */
        private void loadPresetList() {
            // Preset builders gather offset, summer data, number, city and display name from the
            // asset file, then the optional Azure selection file overrides the DST values, and
            // only at the end are they turned into cities.
            final String filePath = mApplication.getConfig().mDstSelectionFilePath;
            if(filePath == null) {
                return;
            }

            final List<Builder> items = new ArrayList<>();
            FileReader reader = null;

            try {
                boolean isSkippedHeader = true;
                String line;

                reader = FileReader.createFromAssets(mApplication, filePath);

                while(true) {
                    line = reader.readLine();
                    if(line == null) {
                        break;
                    }

                    // ヘッダー行を読み飛ばす処理
                    if(isSkippedHeader) {
                        isSkippedHeader = false;
                        continue;
                    }

                    final String[] values = line.split(",");
                    if(values.length < IndexPreset.MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        continue;
                    }

                    final String timeZone = values[IndexPreset.TIMEZONE];
                    final String dstDiff = values[IndexPreset.DST_DIFF];
                    final String dstRule = values[IndexPreset.DST_RULE];
                    final String cityNo = values[IndexPreset.CITY_NO];
                    final String city = values[IndexPreset.CITY];
                    final String displayCity = values[IndexPreset.DISPLAY_CITY];

                    try {
                        // [都市データ読み込み]
                        final CityInfo.Builder item = new CityInfo.Builder();
                        item.setCityNo(cityNo).setTimeZone(timeZone).setDstDiff(dstDiff).setDstRule(dstRule);
                        item.setCity(city).setDisplayCity(displayCity);
                        items.add(item);
                    }
                    catch(IllegalStateException ise) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line, ise);
                    }
                }
            }
            catch(IOException ioe) {
                Log.w(Log.Tag.OTHER, "catch:", ioe);
            }
            finally {
                if(reader != null) {
                    reader.close();
                }
            }

            // AZURE定義ファイルへの反映.
            if(mUseAzure) {
                File dstCityFile = AzureConfig.DstFile.SELECTION.getFile(mApplication);
                if(dstCityFile.exists()) {
                    reader = null;
                    try {
                        boolean isSkippedHeader = true;
                        String line;

                        reader = FileReader.createFromFile(dstCityFile);

                        while(true) {
                            line = reader.readLine();
                            if(line == null) {
                                break;
                            }

                            // ヘッダー行を読み飛ばす処理
                            if(isSkippedHeader) {
                                isSkippedHeader = false;
                                continue;
                            }

                            final String[] values = line.split(",");
                            // Needs four columns: selection number, offset, summer offset and
                            // rule.
                            if(values.length < 4) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                                continue;
                            }

                            // * Azureに定義されたデータから、NO/TZ/DSTDIFF/DSTRULEを取得.
                            final String no = values[0];
                            final String timeZone = values[1];
                            final String dstDiff = values[2];
                            final String dstRule = values[3];

                            try {
                                // NOに10000を加算してPRESETの都市NOへ変換.
                                int realNo = Integer.parseInt(no) + 10000;

                                // A selection number of 5 therefore updates preset city 10005;
                                // unmatched numbers are ignored and no city is added.
                                for(Builder builder : items) {
                                    if(builder.getCityNo() == realNo) {
                                        // Azureにデータがあった場合は、データを上書き.
                                        builder.setTimeZone(timeZone).setDstDiff(dstDiff).setDstRule(dstRule);
                                        break;
                                    }
                                }
                            }
                            catch(IllegalStateException ise) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + line, ise);
                            }
                        }
                    }
                    catch(IOException ioe) {
                        Log.w(Log.Tag.OTHER, "catch:", ioe);
                    }
                    finally {
                        if(reader != null) {
                            reader.close();
                        }
                    }
                }
            }

            for(Builder item : items) {
                mCityList.add(item.build());
            }
        }

        /**
         * Column positions in HT rows; asset rows need all six, Azure rows only the first four.
         */
        private static class IndexHTCity {
            public static final int MIN_LENGTH = 6;
            public static final int AZURE_MIN_LENGTH = 4;
            public static final int CITY_NO = 0;
            public static final int TIMEZONE = 1;
            public static final int DST_DIFF = 2;
            public static final int DST_RULE = 3;
            public static final int TIMEZONE_ID = 4;
            public static final int DISPLAY_CITY = 5;
        }

        /**
         * Columns of the HT add file, where the number comes last.
         */
        private static class IndexHTCityAdd {
            public static final int AZURE_MIN_LENGTH = 3;
            public static final int TIMEZONE_ID = 0;
            public static final int DISPLAY_CITY = 1;
            public static final int CITY_NO = 2;
        }

        /**
         * WT asset rows need all eighteen columns, Azure WT rows only number, offset, summer
         * offset and rule; longitude precedes latitude in the file.
         */
        private static class IndexWTCity {
            public static final int MIN_LENGTH = 18;
            public static final int AZURE_MIN_LENGTH = 4;
            public static final int CITY_NO = 0;
            public static final int TIMEZONE = 1;
            public static final int DST_DIFF = 2;
            public static final int DST_RULE = 3;
            public static final int CITY = 4;
            public static final int DISPLAY_CITY = 5;
            public static final int COUNTRY = 6;
            public static final int ICON_FILE_NAME = 7;
            public static final int LONGITUDE = 8;
            public static final int LATITUDE = 9;
            public static final int GROUP = 10;
            public static final int IS_CITY100 = 11;
            public static final int IS_CITY309 = 12;
            public static final int TIMEZONE_TYPE_B = 13;
            public static final int TIMEZONE_GBA = 14;
            public static final int CODE = 15;
            public static final int DST_FLAG_TYPE_B = 16;
            public static final int DST_FLAG_GBA = 17;
        }

        /**
         * Map-point columns, with longitude before latitude.
         */
        private static class IndexMapPoint {
            public static final int MIN_LENGTH = 4;
            public static final int CITY_NO = 0;
            public static final int TIMEZONE = 1;
            public static final int LONGITUDE = 2;
            public static final int LATITUDE = 3;
        }

        /**
         * Preset asset columns; rows need seven, and the city number is read from column 4 rather
         * than column 0.
         */
        private static class IndexPreset {
            public static final int MIN_LENGTH = 7;
            public static final int NO = 0;
            public static final int TIMEZONE = 1;
            public static final int DST_DIFF = 2;
            public static final int DST_RULE = 3;
            /** 都市NO */
            public static final int CITY_NO = 4;
            /** 都市名(例　TOKYO) */
            public static final int CITY = 5;
            /** 表示都市名 */
            public static final int DISPLAY_CITY = 6;
        }
    }

    /**
     * 時間(小数可)の文字列を分へ変換する.
     * @param val 時間文字列
     * @return 変換した分
     * @exception NumberFormatException 時間フォーマット不正 時
     */
    private static int parseHourToMinite(String val) throws NumberFormatException {
        // Parses hours as a float and rounds the minutes to the nearest integer: "5.75" gives 345,
        // "-9.5" gives -570, and "0.33" gives 19.8, rounded to 20. Non-numeric text throws
        // NumberFormatException, which each caller catches, either per setter in the Builder or
        // for the whole file in the checkers.
        return Math.round(Float.parseFloat(val) * 60);
    }
}
