/*
 * Four NTP pool servers, each with a display label, host name and enabled flag. The two-argument
 * constructor marks every listed server as enabled.
 */
package com.dradania.gshockplus.gts;

/**
 * NTP server definition list.
 */
public enum NtpServer {

    GLOBAL0("Global0", "0.pool.ntp.org"),
    GLOBAL1("Global1", "1.pool.ntp.org"),
    GLOBAL2("Global2", "2.pool.ntp.org"),
    GLOBAL3("Global3", "3.pool.ntp.org"),

    ;

    private final String mString;
    private final String mUrl;
    private final boolean mIsEnable;

    private NtpServer(String string, String url) {
        this(string, url, true);
    }

    private NtpServer(String string, String url, boolean isEnable) {
        this.mString = string;
        this.mUrl = url;
        this.mIsEnable = isEnable;
    }

    public boolean isEnable() {
        return mIsEnable;
    }

    @Override
    public String toString() {
        // Returns the label, such as Global0, not the constant name.
        return this.mString;
    }

    /**
     * When the property is unset, the host passed to the constructor is returned.
     */
    public String getUrl() {
        // Runs and tests point every server at a local one with -Dgshockplus.ntp.host.
        return System.getProperty("gshockplus.ntp.host", mUrl);
    }
}
