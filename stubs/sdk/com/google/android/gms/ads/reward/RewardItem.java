/*
 * Stand-in for AdMob's reward: its type and amount.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
