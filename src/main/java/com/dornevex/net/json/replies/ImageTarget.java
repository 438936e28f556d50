package com.dornevex.net.json.replies;

/**
 * The download service keys targets by name and compares version numerically, fetching both URLs
 * only when the version is newer.
 */
public class ImageTarget {
    /**
     * Name of the image target.
     */
    private String name;

    /**
     * The version of the image target.
     */
    private int version;

    /**
     * URL for the XML for the image target.
     */
    private String xmlUrl;

    /**
     * URL for the dat file for the image target.
     */
    private String datUrl;

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }

    public String getDatUrl() {
        return datUrl;
    }
}
