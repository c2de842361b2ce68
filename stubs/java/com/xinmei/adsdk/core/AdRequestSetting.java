// Stand-in for the ad SDK's request settings, a plain local version.
package com.xinmei.adsdk.core;

/**
 * Holder for the ad request type.
 */
public class AdRequestSetting {

    /** One ad request: the slot (oid), the wanted source and optional size and placement. */
    public static class AdRequest {

        private final String oid;
        private final String adSource;
        private String packageName;
        private String adMethod;
        private String adSize;
        private String placementId;

        public AdRequest(String oid, String adSource) {
            this.oid = oid;
            this.adSource = adSource;
        }

        public String getOid() {
            return oid;
        }

        public String getAdSource() {
            return adSource;
        }

        /** Null: nothing here sets a package name. */
        public String getPackageName() {
            return packageName;
        }

        /** Null: nothing here sets an ad method. */
        public String getAdMethod() {
            return adMethod;
        }

        public String getAdSize() {
            return adSize;
        }

        public void setAdSize(String adSize) {
            this.adSize = adSize;
        }

        public String getPlacementId() {
            return placementId;
        }

        public void setPlacementId(String placementId) {
            this.placementId = placementId;
        }
    }
}
