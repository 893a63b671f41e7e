// Stand-in for AppLovin MAX's ad description.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    double getRevenue();

    String getCreativeId();

    String getNetworkName();

    String getNetworkPlacement();

    String getRevenuePrecision();
}
