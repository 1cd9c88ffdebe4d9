/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 * The UI screens are plain intents whose results the host gives.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class LeaderboardsClient
{
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";

    private final Player _player;

    LeaderboardsClient(Player player)
    {
        _player = player;
    }

    public Task<Intent> getAllLeaderboardsIntent()
    {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan)
    {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboard_id", leaderboardId).putExtra("time_span", timeSpan));
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score)
    {
        return Tasks.forResult(StandInGameServer.submitScore(leaderboardId, _player, score));
    }

    /**
     * The player's row, or null data when the player has no score in that span.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection)
    {
        // The collection argument is ignored here, so a friends collection ranks every player,
        // whereas Play Games filters the ranking by collection.
        for (LeaderboardScore score : StandInGameServer.ranking(leaderboardId, timeSpan))
        {
            if (score.getScoreHolder() == _player)
            {
                return Tasks.forResult(new AnnotatedData<LeaderboardScore>(score));
            }
        }
        return Tasks.forResult(new AnnotatedData<LeaderboardScore>(null));
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int timeSpan, int collection, int maxResults)
    {
        return Tasks.forResult(new AnnotatedData<LeaderboardScores>(page(leaderboardId, timeSpan, 0, maxResults)));
    }

    /**
     * The page of rows that follows the given buffer's page; a released buffer has none.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection)
    {
        // pageDirection is ignored here, so paging only moves forward from the buffer's end; Play
        // Games can also page backwards.
        if (buffer.isClosed())
        {
            return Tasks.forException(new IllegalStateException("The buffer was released"));
        }
        return Tasks.forResult(new AnnotatedData<LeaderboardScores>(page(buffer.getLeaderboardId(), buffer.getTimeSpan(), buffer.getEnd(), maxResults)));
    }

    private static LeaderboardScores page(String leaderboardId, int timeSpan, int start, int maxResults)
    {
        List<LeaderboardScore> ranking = StandInGameServer.ranking(leaderboardId, timeSpan);
        int from = Math.min(start, ranking.size());
        int to = Math.min(from + Math.max(maxResults, 0), ranking.size());
        return new LeaderboardScores(new Leaderboard(leaderboardId),
                new LeaderboardScoreBuffer(ranking.subList(from, to), leaderboardId, timeSpan, to));
    }

    public static class LeaderboardScores
    {
        private final Leaderboard _leaderboard;
        private final LeaderboardScoreBuffer _scores;

        LeaderboardScores(Leaderboard leaderboard, LeaderboardScoreBuffer scores)
        {
            _leaderboard = leaderboard;
            _scores = scores;
        }

        public Leaderboard getLeaderboard()
        {
            return _leaderboard;
        }

        public LeaderboardScoreBuffer getScores()
        {
            return _scores;
        }
    }
}
