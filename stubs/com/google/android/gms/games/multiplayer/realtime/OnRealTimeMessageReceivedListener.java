/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 */
package com.google.android.gms.games.multiplayer.realtime;

public interface OnRealTimeMessageReceivedListener
{
    void onRealTimeMessageReceived(RealTimeMessage message);
}
