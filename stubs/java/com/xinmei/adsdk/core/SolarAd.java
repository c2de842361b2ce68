// Stand-in for the ad SDK's ad object, a plain local version.
package com.xinmei.adsdk.core;

import java.util.Map;

/**
 * One ad from any source. Compared by identity, as it is used as a map key.
 */
public class SolarAd {

    private String iconUrl;
    private String description;
    private String title;
    private String adSource;
    private String callToAction;
    private String oid;
    private Map<String, String> coverImages;
    private Map<String, String> extras;

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAdSource(String adSource) {
        this.adSource = adSource;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public void setCoverImages(Map<String, String> coverImages) {
        this.coverImages = coverImages;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }
}
