/*
 * Immutable pair of a source name and a placement id, fixed at construction; the constructor
 * checks neither value.
 */
package com.zalrara.pluto.common;

/**
 * One ad source to try, such as "XM", "AM" or "FB", with its placement id (may be null).
 */
public class AdSource {
    private final String source;
    private final String placementId;

    public AdSource(String source, String placementId) {
        this.source = source;
        this.placementId = placementId;
    }

    public String getSource() {
        return source;
    }

    public String getPlacementId() {
        return placementId;
    }
}
