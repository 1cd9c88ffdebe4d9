/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 */
package com.google.android.gms.games.leaderboard;

public class Leaderboard
{
    private final String _leaderboardId;

    public Leaderboard(String leaderboardId)
    {
        _leaderboardId = leaderboardId;
    }

    public String getLeaderboardId()
    {
        return _leaderboardId;
    }
}
