/*
 * Drives GamesEngine through sign-in, scores, leaderboards and achievements inside a Robolectric
 * activity, and compares each engine's calls list with the expected entries in order. Screens an
 * engine starts for a result are answered by answer(), which idles before and after so that the
 * screen exists and its result has been handled. Engines signed in to different accounts in one
 * test share the same boards. After every test the long-score flag is cleared and the Google
 * client signs out.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.StandInGameServer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GamesTest
{
    /**
     * The engine takes a time scope as the enum constant's ordinal, so reordering ADGPGSTimeScope
     * changes which scope each test asks for.
     */
    private static final int WEEK = ADGooglePlayGameServices.ADGPGSTimeScope.APGameServicesTimeScope_Week.ordinal();
    private static final int ALL_TIME = ADGooglePlayGameServices.ADGPGSTimeScope.APGameServicesTimeScope_AllTime.ordinal();

    private final EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();

    @After
    public void signOut()
    {
        // The flag is static and one test turns it on, so it is cleared here to keep it from
        // changing later tests' scores.
        ADMainActivity.OO_DEBUG_LONG_SCORES = false;
        GoogleSignIn.getClient(activity, null).signOut();
    }

    /** The screen the code started for a result, answered with the result given. */
    private ShadowActivity.IntentForResult answer(int resultCode, Intent data)
    {
        // Idling first lets the engine actually start its screen; reading the shadow earlier could
        // find no screen or an older one.
        GamesEngine.idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        activity.onActivityResult(started.requestCode, resultCode, data);
        GamesEngine.idle();
        return started;
    }

    @Test
    public void signsInSilentlyOrThroughTheScreenAndLogsOut()
    {
        GamesEngine games = new GamesEngine();
        games.setGameServicesDeputy(1);
        // The silent sign-in from onStart finds no account and gives the first failure entry;
        // login() then opens the sign-in screen, and cancelling it gives the second.
        games.onStart(true);
        GamesEngine.idle();
        games.login();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, answer(Activity.RESULT_CANCELED, null).intent.getAction());
        assertFalse(games.playerLoggedIn());

        games.login();
        answer(Activity.RESULT_OK, new Intent().putExtra("authAccount", "ann@example.com"));
        assertTrue(games.playerLoggedIn());
        assertEquals("ann", games.playerName());
        String id = games.playerId();

        // Resuming while signed in signs in again silently, adding the resume and login entries,
        // and the player id stays the same.
        games.onResume(true);
        GamesEngine.idle();
        assertEquals(id, games.playerId());
        games.logout();
        GamesEngine.idle();
        assertFalse(games.playerLoggedIn());
        assertNull(games.playerId());

        // Offline, the player does not load: one failed login, and the next resume signs in again.
        StandInGameServer.setReachable(false);
        try {
            games.onActivityResult(ADGooglePlayGameServices.AD_GPGS_RC_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("authAccount", "ann@example.com"));
            // At most five main-looper tasks are run, so a sign-in that kept retrying fails the
            // idle assertion below instead of looping forever.
            for (int i = 0; i < 5 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
            assertFalse(games.playerLoggedIn());
        } finally {
            StandInGameServer.setReachable(true);
        }
        games.onResume(true);
        GamesEngine.idle();
        assertTrue(games.playerLoggedIn());

        // In order: onStart's silent failure, the cancelled screen, sign-in through the screen,
        // resume with its silent sign-in, logout, the offline failure, and the resume that signs
        // in again.
        assertEquals(Arrays.asList("login failed 0", "login failed 0", "login", "resume", "login", "logout",
                "login failed 0", "resume", "login"), games.calls);
    }

    @Test
    public void scoresAreSentRankedAndLoadedInPages()
    {
        GamesEngine ann = new GamesEngine().signIn("ann@example.com");
        ann.sendScore("peaks", 500);
        GamesEngine bob = new GamesEngine().signIn("bob@example.com");
        bob.sendScore("peaks", 900);
        // A plain sendScore records -1 for the placement, and so does asking for it with 300,
        // below this player's 900; 1000 tops the board and gives rank 1.
        bob.sendScoreAndLoadPlacement("peaks", 300, ALL_TIME);
        bob.sendScoreAndLoadPlacement("peaks", 1000, ALL_TIME);
        GamesEngine.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("login", "score peaks 900 -1", "score peaks 300 -1", "score peaks 1000 1"), bob.calls);

        bob.calls.clear();
        // Each of the first two requests gives one row, rank 1 and then rank 2, even the one
        // asking for 0; the weekly request from rank 1 gives both rows.
        bob.loadLeaderboardData("peaks", ALL_TIME, 1, 0);
        GamesEngine.idle();
        bob.loadLeaderboardData("peaks", ALL_TIME, 2, 1);
        GamesEngine.idle();
        bob.loadLeaderboardData("peaks", WEEK, 1, 25);
        // The player's own score comes with its rank: 500 at rank 2 here, and score 0 at rank 0 on
        // a board the player never played.
        ann.loadPlayerScore("peaks", WEEK);
        ann.loadPlayerScore("unplayed", ALL_TIME);
        GamesEngine.idle();
        ADMainActivity.OO_DEBUG_LONG_SCORES = true;
        ann.sendScore("long", 5000000);
        GamesEngine.idle();
        ann.loadPlayerScore("long", ALL_TIME);
        GamesEngine.idle();

        assertEquals(Arrays.asList("row peaks 1 1000 bob false", "row peaks 2 500 ann false",
                "row peaks 1 1000 bob true", "row peaks 2 500 ann false"), bob.calls);
        assertEquals(Arrays.asList("login", "score peaks 500 -1", "player score peaks 500 2", "player score unplayed 0 0",
                "score long 5 -1", "player score long 5000000 1"), ann.calls);
    }

    @Test
    public void moreRowsKeepTheRangeAndAReportedScoreNeedsNoneOnTheBoard()
    {
        GamesEngine last = null;
        // Player i scores i, so with 28 players rank r holds score 29 - r: rank 26 holds 3 and
        // rank 27 holds 2.
        for (int i = 1; i <= 28; i++) {
            last = new GamesEngine().signIn("p" + i + "@example.com");
            last.sendScore("big", i);
        }
        GamesEngine.idle();
        last.calls.clear();
        last.loadLeaderboardData("big", ALL_TIME, 1, 1);
        GamesEngine.idle();
        // One row from the first request plus 25 from this one, ranks 2 to 26, though 40 were
        // asked for: 26 entries, the last at rank 26 with score 3.
        last.loadLeaderboardData("big", ALL_TIME, 2, 40);
        GamesEngine.idle();
        assertEquals(26, last.calls.size());
        assertEquals("row big 26 3 p3 false", last.calls.get(25));
        last.loadLeaderboardData("big", ALL_TIME, 27, 0);
        // The given score, 10, comes back with rank 0 although nothing was ever sent to that
        // board.
        last.loadReportedPlayerScore("unplayed", ALL_TIME, 10);
        GamesEngine.idle();
        assertEquals(Arrays.asList("row big 27 2 p2 false", "score unplayed 10 0"), last.calls.subList(26, 28));
    }

    @Test
    public void showsLeaderboardsAndHearsTheirDismissal()
    {
        GamesEngine dee = new GamesEngine().signIn("dee@example.com");
        dee.showLeaderboards();
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, answer(Activity.RESULT_CANCELED, null).intent.getAction());
        dee.showLeaderboard("peaks", WEEK);
        Intent one = answer(Activity.RESULT_CANCELED, null).intent;
        assertEquals("peaks", one.getStringExtra("leaderboard_id"));
        assertEquals(LeaderboardVariant.TIME_SPAN_WEEKLY, one.getIntExtra("time_span", -1));
        assertEquals(Arrays.asList("login", "leaderboard dismissed", "leaderboard dismissed"), dee.calls);
    }

    @Test
    public void unlocksRevealsLoadsAndShowsAchievements()
    {
        GamesEngine games = new GamesEngine();
        games.setGameServicesDeputy(1);
        // Before sign-in the unlock fails with the first entry; after sign-in it succeeds.
        games.unlockAchievement("first-peak");
        games.signIn("cy@example.com");
        games.unlockAchievement("first-peak");
        games.revealAchievement("all-peaks");
        GamesEngine.idle();
        // Loading lists each achievement with a flag, true for the unlocked one and false for the
        // one only revealed.
        games.loadAchievementsData();
        GamesEngine.idle();
        games.showAchievements();
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, answer(Activity.RESULT_OK, null).intent.getAction());

        assertEquals(Arrays.asList("unlock failed first-peak 1", "login", "unlocked first-peak",
                "achievement first-peak true", "achievement all-peaks false", "achievements dismissed"), games.calls);
    }
}
