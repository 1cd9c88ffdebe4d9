/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 */
package com.google.android.gms.games;

public class Player
{
    private final String _playerId;
    private final String _displayName;

    public Player(String playerId, String displayName)
    {
        _playerId = playerId;
        _displayName = displayName;
    }

    public String getPlayerId()
    {
        return _playerId;
    }

    public String getDisplayName()
    {
        return _displayName;
    }
}
