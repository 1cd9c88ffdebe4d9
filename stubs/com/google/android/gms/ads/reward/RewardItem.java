/*
 * Stand-in for the AdMob SDK's reward description (an ad service cannot be had here).
 */
package com.google.android.gms.ads.reward;

/**
 * Empty in this stub, while AdMob's RewardItem gives getType and getAmount.
 */
public interface RewardItem
{
}
