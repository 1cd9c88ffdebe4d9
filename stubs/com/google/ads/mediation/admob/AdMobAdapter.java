/*
 * Stand-in for the AdMob SDK's AdMob mediation adapter, which no registry serves here: only a
 * class that network extras are keyed by.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter
{
}
