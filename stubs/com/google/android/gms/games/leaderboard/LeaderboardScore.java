/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore
{
    private final long _rank;
    private final long _rawScore;
    private final Player _scoreHolder;

    public LeaderboardScore(long rank, long rawScore, Player scoreHolder)
    {
        _rank = rank;
        _rawScore = rawScore;
        _scoreHolder = scoreHolder;
    }

    public long getRank()
    {
        return _rank;
    }

    public long getRawScore()
    {
        return _rawScore;
    }

    public Player getScoreHolder()
    {
        return _scoreHolder;
    }

    /**
     * A null holder throws here; the real call gives an anonymous name instead.
     */
    public String getScoreHolderDisplayName()
    {
        return _scoreHolder.getDisplayName();
    }
}
