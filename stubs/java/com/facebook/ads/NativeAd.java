// Stand-in for the ad network SDK's native ad, a plain local version with no ad server.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * A native ad for one placement. Loading needs no network here: a placement id loads an ad with
 * no content, a missing one fails. Answers come on the main Looper.
 */
public class NativeAd implements Ad {

    private final String placementId;
    private AdListener adListener;
    private boolean adLoaded;
    private boolean destroyed;

    /**
     * The context is ignored in this stub, unlike the Facebook SDK's NativeAd, which needs it to
     * load.
     */
    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                AdListener listener = adListener;
                if (TextUtils.isEmpty(placementId)) {
                    if (listener != null) {
                        listener.onError(NativeAd.this, new AdError("placement id is empty"));
                    }
                } else {
                    adLoaded = true;
                    if (listener != null) {
                        listener.onAdLoaded(NativeAd.this);
                    }
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public void destroy() {
        destroyed = true;
        adLoaded = false;
        adListener = null;
    }

    /** No content is served here, so this is null. */
    public Image getAdIcon() {
        return null;
    }

    /** No content is served here, so this is null. */
    public Image getAdCoverImage() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    /**
     * Always null here, even after a load, unlike the Facebook SDK, which gives the loaded ad's
     * title.
     */
    public String getAdTitle() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    /** An image of the ad, given by its URL. */
    public static class Image {

        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
