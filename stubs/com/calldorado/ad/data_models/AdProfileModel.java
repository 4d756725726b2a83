// Stand-in for the caller-ID SDK's ad profile: the ad unit id of one ad placement.
package com.calldorado.ad.data_models;

import android.content.Context;

public class AdProfileModel {
    private String adUnitId;

    /** The ad unit id. */
    public String I() {
        return adUnitId;
    }

    public void L(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The ad provider's extra info; none here. */
    public String H() {
        return "";
    }

    /** Whether test ads are asked for; never here. */
    public boolean k(Context context) {
        return false;
    }
}
