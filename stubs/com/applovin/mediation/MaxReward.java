// Stand-in for AppLovin MAX's reward: no member of it is called.
package com.applovin.mediation;

public interface MaxReward {
}
