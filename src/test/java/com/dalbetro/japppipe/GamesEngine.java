/*
 * Overrides the game-services class's engine callbacks, so tests can drive sign-in, achievements,
 * leaderboards and matches and read back each result as a string in calls. signIn sets the deputy
 * and feeds a successful sign-in result carrying the account name through onActivityResult. It
 * then idles the main looper so posted work finishes before the test goes on. Each instance keeps
 * its own calls list, so a test can sign in several players side by side and check each one
 * separately.
 */
package com.dalbetro.japppipe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.ArrayList;
import java.util.List;

/** Game services with the engine's side recorded in calls; each player signs in as its own account. */
public class GamesEngine extends ADGooglePlayGameServices
{
    public final List<String> calls = new ArrayList<String>();

    /** Signs in through the sign-in screen, answered with this account. */
    public GamesEngine signIn(String account)
    {
        // Deputy 1 is set before the result is delivered. The callbacks receive it as d but do not
        // record it.
        setGameServicesDeputy(1);
        // Delivers the sign-in screen's answer directly: the sign-in request code, RESULT_OK, and
        // an Intent holding the account name under EXTRA_ACCOUNT_NAME.
        onActivityResult(AD_GPGS_RC_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, account));
        idle();
        // Returns this so a test can build and sign in a player in one expression.
        return this;
    }

    /**
     * Public and static so tests can also flush the main looper after other game-service calls.
     */
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each callback records only the fields that tests compare. The deputy d is left out.
     */
    @Override public void nativeGPGSDidLoadAchievementData(long d, String id, String title, String description, boolean hidden) { calls.add("achievement " + id + " " + hidden); }
    @Override public void nativeAchievementDidUnlock(long d, String id) { calls.add("unlocked " + id); }
    @Override public void nativeAchievementUnlockDidFail(long d, String id, int error) { calls.add("unlock failed " + id + " " + error); }
    @Override public void nativePlayerDidLogin(long d) { calls.add("login"); }
    @Override public void nativePlayerDidLogout(long d) { calls.add("logout"); }
    @Override public void nativePlayerLoginDidFail(long d, int error) { calls.add("login failed " + error); }
    @Override public void nativePlayerScoreDidLoad(long d, String lId, long score, long placement) { calls.add("player score " + lId + " " + score + " " + placement); }
    @Override public void nativePlayerScoreDidFailToLoad(long d) { calls.add("player score failed"); }
    /**
     * Records the rank, score, name and whether more rows follow, but not uniqueName.
     */
    @Override public void nativeGPGSDidLoadLeaderboardData(long d, String lId, long rank, long score, String name, String uniqueName, boolean hasNext) {
        calls.add("row " + lId + " " + rank + " " + score + " " + name + " " + hasNext);
    }
    @Override public void nativeGPGSDidFailToLoadLeaderboardData(long d) { calls.add("rows failed"); }
    @Override public void nativeScoreDidUpdate(long d, String lId, long score, long placement) { calls.add("score " + lId + " " + score + " " + placement); }
    @Override public void nativeScoreUpdateDidFail(long d, int error) { calls.add("score failed " + error); }
    @Override public void nativeAchievementsDidDismiss(long d) { calls.add("achievements dismissed"); }
    @Override public void nativeLeaderboardDidDismiss(long d) { calls.add("leaderboard dismissed"); }
    @Override public void nativeGPGSWaitingRoomWillShow(long d) { calls.add("waiting room"); }
    @Override public void nativeGPGSWaitingRoomDidDismiss(long d) { calls.add("waiting room dismissed"); }
    @Override public void nativeGPGSMatchDidStart(long d, boolean isHost) { calls.add("match started " + isHost); }
    @Override public void nativeGPGSMatchDidFail(long d) { calls.add("match failed"); }
    @Override public void nativeGPGSDidPause(long d) { calls.add("pause"); }
    @Override public void nativeGPGSDidResume(long d) { calls.add("resume"); }
    @Override public void nativeGPGSDidFindMatch(long d) { calls.add("found match"); }
    @Override public void nativeGPGSDidFailDuringFindMatch(long d) { calls.add("find failed"); }
    @Override public void nativeGPGSDidAcceptInvitation(long d) { calls.add("accepted"); }
    @Override public void nativeGPGSDidReceiveInvitation(long d, String inviter) { calls.add("invited by " + inviter); }
    /**
     * Decodes the opponent's bytes with the platform's default charset.
     */
    @Override public void nativeGPGSDidReceiveDataFromOpponent(long d, byte[] data) { calls.add("data " + new String(data)); }
    @Override public void nativeGPGSOpponentDidDisconnect(long d) { calls.add("opponent left"); }
    @Override public void nativeGPGSSendDataDidFail(long d) { calls.add("send failed"); }
}
