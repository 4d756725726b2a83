// Stand-in for the Google ads SDK's AdMob adapter; its class keys the request's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
