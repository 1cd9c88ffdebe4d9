/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 * A page of rows; it remembers where its page ends, so that a next page can follow it until it
 * is released.
 */
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardScoreBuffer
{
    private final List<LeaderboardScore> _scores;
    private final String _leaderboardId;
    private final int _timeSpan;
    private final int _end;
    private boolean _closed = false;

    public LeaderboardScoreBuffer(List<LeaderboardScore> scores, String leaderboardId, int timeSpan, int end)
    {
        _scores = new ArrayList<LeaderboardScore>(scores);
        _leaderboardId = leaderboardId;
        _timeSpan = timeSpan;
        _end = end;
    }

    public int getCount()
    {
        return _scores.size();
    }

    public LeaderboardScore get(int position)
    {
        return _scores.get(position);
    }

    public void release()
    {
        _scores.clear();
        _closed = true;
    }

    public boolean isClosed()
    {
        return _closed;
    }

    public String getLeaderboardId()
    {
        return _leaderboardId;
    }

    public int getTimeSpan()
    {
        return _timeSpan;
    }

    public int getEnd()
    {
        return _end;
    }
}
