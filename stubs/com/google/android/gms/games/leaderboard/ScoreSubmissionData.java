/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 * The result of a submission, per time span: the score submitted and whether it is the player's
 * new best there.
 */
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData
{
    private final String _leaderboardId;
    private final Result[] _results;

    public ScoreSubmissionData(String leaderboardId, Result[] resultsByTimeSpan)
    {
        _leaderboardId = leaderboardId;
        _results = resultsByTimeSpan;
    }

    public String getLeaderboardId()
    {
        return _leaderboardId;
    }

    public Result getScoreResult(int timeSpan)
    {
        return _results[timeSpan];
    }

    public static final class Result
    {
        public final long rawScore;
        public final boolean newBest;

        public Result(long rawScore, boolean newBest)
        {
            this.rawScore = rawScore;
            this.newBest = newBest;
        }
    }
}
