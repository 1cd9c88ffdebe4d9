/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 * Every client works for the player of the account it is made with.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games
{
    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account)
    {
        return new GamesClient(activity);
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account)
    {
        return new AchievementsClient(StandInGameServer.player(account));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account)
    {
        return new LeaderboardsClient(StandInGameServer.player(account));
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account)
    {
        return new PlayersClient(StandInGameServer.player(account));
    }

    public static RealTimeMultiplayerClient getRealTimeMultiplayerClient(Activity activity, GoogleSignInAccount account)
    {
        return new RealTimeMultiplayerClient(StandInGameServer.player(account));
    }

    public static InvitationsClient getInvitationsClient(Activity activity, GoogleSignInAccount account)
    {
        return new InvitationsClient(StandInGameServer.player(account));
    }
}
