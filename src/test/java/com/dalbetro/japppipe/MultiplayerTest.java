/*
 * Checks real-time matches between GamesEngine instances signed in to different accounts in one
 * test: auto-matching, data between players, a peer leaving, invitations and where popups go. One
 * engine's action shows up in another engine's calls list, and each list is compared with its
 * expected entries in order. Screens are read from the test activity's shadow, and answer() hands
 * each result to the engine it names rather than to the activity. The Google client signs out
 * after each test.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.multiplayer.Invitation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest
{
    private final EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();

    @After
    public void signOut()
    {
        GoogleSignIn.getClient(activity, null).signOut();
    }

    /** Answers, for this player, the screen the code started last. */
    private Intent answer(GamesEngine player, int resultCode, Intent data)
    {
        GamesEngine.idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The result goes to the named engine's own handler, so each engine answers the screen it
        // started even though all screens are read from one activity.
        player.onActivityResult(started.requestCode, resultCode, data);
        GamesEngine.idle();
        return started.intent;
    }

    /** Both players have hosted: an auto-matched room whose greater participant id hosts. */
    private GamesEngine[] matched(String first, String second)
    {
        GamesEngine a = new GamesEngine().signIn(first + "@example.com");
        GamesEngine b = new GamesEngine().signIn(second + "@example.com");
        // Idling after each host call lets the first search be in place before the second begins,
        // so the second call is matched with it.
        a.hostMatch();
        GamesEngine.idle();
        b.hostMatch();
        GamesEngine.idle();
        return new GamesEngine[] { a, b };
    }

    @Test
    public void hostingOnBothSidesStartsAMatchWithOneHost()
    {
        GamesEngine[] players = matched("ann", "bob");
        // Both sides log the waiting room, the found match and the start; only the second player's
        // start flag is true.
        assertEquals(Arrays.asList("login", "waiting room", "found match", "match started false"), players[0].calls);
        assertEquals(Arrays.asList("login", "waiting room", "found match", "match started true"), players[1].calls);
        players[0].disconnectMatch();
        GamesEngine.idle();
    }

    @Test
    public void dataReachesTheOtherPlayerAndALeavingPeerIsADisconnect()
    {
        GamesEngine[] players = matched("cat", "dan");
        GamesEngine cat = players[0], dan = players[1];
        cat.calls.clear();
        dan.calls.clear();

        // The receiver's list ends up holding only this data entry; the sender logs nothing for a
        // send that succeeds.
        cat.sendDataToAllPlayers("deal".getBytes());
        GamesEngine.idle();
        // The peer leaving shows up twice in the other list as opponent left, and the send that
        // follows fails.
        dan.disconnectMatch();
        GamesEngine.idle();
        cat.sendDataToAllPlayers("gone".getBytes());
        GamesEngine.idle();
        // After the failed send, stopping and hosting again add match failed, find failed and
        // waiting room to the list.
        cat.onStop();
        // Hosting again leaves the old room first, then hosts from onLeftRoom.
        cat.hostMatch();
        GamesEngine.idle();
        dan.onStop();

        assertEquals(Arrays.asList("data deal"), dan.calls);
        assertEquals(Arrays.asList("opponent left", "opponent left", "send failed", "match failed", "find failed", "waiting room"), cat.calls);

        // The waiting room is cancelled: the search fails and the room is left.
        cat.calls.clear();
        // Cancelling the waiting room gives the dismissed and find-failed entries; the stop after
        // it adds none.
        answer(cat, Activity.RESULT_CANCELED, null);
        cat.onStop();
        assertEquals(Arrays.asList("waiting room dismissed", "find failed"), cat.calls);
    }

    @Test
    public void invitationsArriveAndAreAcceptedFromTheCallbackOrTheInbox()
    {
        GamesEngine eve = new GamesEngine().signIn("eve@example.com");
        GamesEngine fay = new GamesEngine().signIn("fay@example.com");
        eve.invitePlayers();
        // The opponent picker is answered with the invitee's player id in the players extra, after
        // which the invitee hears the invitation.
        Intent select = answer(eve, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList(fay.playerId()))));
        assertEquals(RealTimeMultiplayerClient.ACTION_SELECT_OPPONENTS, select.getAction());
        // Accepting from the invitation callback starts the match, and the invitee's start flag is
        // true.
        fay.acceptInvitation();
        GamesEngine.idle();

        assertEquals(Arrays.asList("login", "waiting room", "found match", "match started false"), eve.calls);
        assertEquals(Arrays.asList("login", "invited by eve", "accepted", "waiting room", "found match", "match started true"), fay.calls);
        eve.disconnectMatch();
        fay.disconnectMatch();
        GamesEngine.idle();

        // Again, declined, dismissed, then taken from the inbox.
        fay.calls.clear();
        eve.invitePlayers();
        answer(eve, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList(fay.playerId()))));
        fay.declineInvitation();
        fay.acceptInvitation();
        fay.dismissInvitation(null);
        fay.seeInvitations();
        GamesEngine.idle();
        ShadowActivity.IntentForResult inbox = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InvitationsClient.ACTION_SHOW_INVITATIONS, inbox.intent.getAction());
        ArrayList<Invitation> pending = inbox.intent.getParcelableArrayListExtra("invitations");
        // The chosen invitation goes back in the invitation extra under the inbox's request code.
        // The single accepted entry comes from this, so the decline, accept and dismiss calls
        // before it add no entries.
        fay.onActivityResult(inbox.requestCode, Activity.RESULT_OK, new Intent().putExtra("invitation", pending.get(0)));
        GamesEngine.idle();

        assertEquals(Arrays.asList("invited by eve", "accepted", "waiting room", "found match", "match started true"), fay.calls);
        eve.disconnectMatch();
        GamesEngine.idle();
    }

    @Test
    public void invitationsAreHeardOnceAfterAResumeAndNotAfterLogout()
    {
        GamesEngine amy = new GamesEngine().signIn("amy@example.com");
        GamesEngine ben = new GamesEngine().signIn("ben@example.com");
        ben.onPause();
        ben.onResume(true);
        // In the first round the invitee hears the invitation once despite the pause and resume;
        // in the second, after logout, nothing is heard and the repeated logout adds no entry.
        for (int i = 0; i < 2; i++) {
            amy.invitePlayers();
            answer(amy, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList(ben.playerId()))));
            ben.logout();
            GamesEngine.idle();
        }
        assertEquals(Arrays.asList("login", "pause", "resume", "login", "invited by amy", "logout"), ben.calls);
        amy.disconnectMatch();
        GamesEngine.idle();
    }

    @Test
    public void popupsGoToTheBottom()
    {
        GamesEngine gus = new GamesEngine().signIn("gus@example.com");
        gus.setPopupBottom();
        // Private fields are read by name through reflection, so renaming _gamesClient or
        // _gravityForPopups breaks this test.
        Object client = ReflectionHelpers.getField(gus, "_gamesClient");
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, (int) ReflectionHelpers.<Integer>getField(client, "_gravityForPopups"));
        assertFalse(gus.invitationReceived());
    }
}
