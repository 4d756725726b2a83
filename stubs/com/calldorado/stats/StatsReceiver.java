// Stand-in for the caller-ID SDK's stats sender; the events go nowhere.
package com.calldorado.stats;

import android.content.Context;

import com.calldorado.ad.data_models.AdProfileModel;

public class StatsReceiver {

    public static void c(Context context, AdProfileModel adProfileModel, String event, String provider,
                         String adUnit, String extra) {
    }
}
