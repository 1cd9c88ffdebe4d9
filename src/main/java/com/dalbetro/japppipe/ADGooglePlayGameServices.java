package com.dalbetro.japppipe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Every RoomConfig built by newRoomConfigBuilder registers this instance as its message listener,
 * so data from any room arrives in onRealTimeMessageReceived.
 */
public class ADGooglePlayGameServices implements OnRealTimeMessageReceivedListener {

    // Request codes for activities started for a result
    public static final int AD_GPGS_RC_SIGN_IN               = 9001;
    /**
     * RESOLVE is the only request code skipped by the reconnect check at the end of
     * onActivityResult; the waiting-room, player-selection and inbox codes return before they
     * reach that check.
     */
    public static final int AD_GPGS_RC_RESOLVE               = 9002;
    public static final int AD_GPGS_RC_UNUSED                = 9003;
    /**
     * Used for both the list of all leaderboards and a single leaderboard; onActivityResult only
     * reports a dismissal for it, whatever the result code.
     */
    public static final int AD_GPGS_RC_SHOW_LEADERBOARD      = 9004;
    /**
     * Its result is only reported as a dismissal of the achievements UI, whatever the result code.
     */
    public static final int AD_GPGS_RC_SHOW_ACHIEVEMENTS     = 9005;
    /**
     * A non-OK result for this code leaves the current room after reporting a find-match failure.
     */
    public static final int AD_GPGS_RC_WAITING_ROOM          = 9006;
    /**
     * An OK result for this code builds and creates a room from the chosen invitees and auto-match
     * counts.
     */
    public static final int AD_GPGS_RC_SELECT_PLAYERS        = 9007;
    /**
     * An OK result for this code accepts the invitation picked in the inbox.
     */
    public static final int AD_GPGS_RC_SEE_INVITATIONS       = 9008;
    // Client used to interact with Google APIs
    private GamesClient                 _gamesClient;

    // Time scopes as passed in by ordinal
    public static enum ADGPGSTimeScope {
        /**
         * Callers compare the int they receive with these ordinals: 0 selects the daily span and 1
         * the weekly one. 2, or any other value, falls back to all-time.
         */
        APGameServicesTimeScope_Today,
        APGameServicesTimeScope_Week,
        APGameServicesTimeScope_AllTime;
    }


    // Error codes reported to native code by ordinal
    public static enum ADGooglePlayGameServicesError {
        /**
         * This class reports GENERIC (ordinal 0) for service failures, and NETWORK (ordinal 1)
         * only from unlockAchievement when no achievements client exists.
         */
        GENERIC,
        NETWORK,
        LOGIN_REQUIRED,
        INTERNAL,
        HANDLED;
    }

    /**
     * A method that must leave an old room first sets this just before leaveRoom. onLeftRoom reads
     * it to rerun that method, and resets it to NONE before the rerun so the rerun happens once.
     */
    public static enum ADGPGSOnLeftRoomAction {
        ADPGPGSOnLeftRoom_NONE,
        ADPGPGSOnLeftRoom_HOSTMATCH,
        ADPGPGSOnLeftRoom_INVITE,
        ADPGPGSOnLeftRoom_ACCEPTINVITATION,
        ADPGPGSOnLeftRoom_SEEINVITATIONS,
    }


    // Pointer to the deputy object in native code
    protected long  _googlePlayGSDeputy = 0;

    /**
     * Invoked for messages from any room built by newRoomConfigBuilder; native code receives the
     * same byte array as the payload, with no framing and no sender id.
     */
    @Override
    public void onRealTimeMessageReceived(RealTimeMessage realTimeMessage) {

        // The String is decoded with the platform default charset and exists only for this log
        // line.
        ADLog.i(this, "asapppipe","onRealTimeMessageReceived with data " +
                        new String(realTimeMessage.getMessageData()) );

        byte[] receivedData = realTimeMessage.getMessageData();

        nativeGPGSDidReceiveDataFromOpponent(_googlePlayGSDeputy, receivedData);
    }

    // Native methods

    public native void nativeGPGSDidLoadAchievementData(
            long dep, String identifier,
            String title, String unachievedDescription,
            boolean hidden);
    /**
     * Called with the same achievement id that was passed to unlockAchievement.
     */
    public native void nativeAchievementDidUnlock(long dep, String identifier);
    /**
     * errorCode is an ADGooglePlayGameServicesError ordinal: GENERIC when the service call fails,
     * NETWORK when there is no achievements client.
     */
    public native void nativeAchievementUnlockDidFail(long dep, String identifier,
                                               int errorCode);
    public native void nativeGPGSDidLoadPlayerSmallPhoto(long dep, Bitmap image);
    public native void nativeGPGSDidLoadOpponentSmallPhoto(long dep, Bitmap image);
    public native void nativeGPGSDidLoadPlayerNormalPhoto(long dep, Bitmap image);
    public native void nativeGPGSDidLoadOpponentNormalPhoto(long dep, Bitmap image);
    public native void nativePlayerDidLogin(long dep);
    public native void nativePlayerDidLogout(long dep);
    /**
     * Every caller in this class passes the GENERIC ordinal here, whether the silent sign-in, the
     * interactive sign-in or the player load failed.
     */
    public native void nativePlayerLoginDidFail(long dep, int errorCode);
    /**
     * placement is the rank. loadPlayerScore passes 0 when the loaded score is missing or belongs
     * to someone else, and -1 when the service reports no data.
     */
    public native void nativePlayerScoreDidLoad(long dep, String lId, long score,
                                         long placement);
    /**
     * Takes no leaderboard id; it is sent for every failure of loadPlayerScore except the no-data
     * status.
     */
    public native void nativePlayerScoreDidFailToLoad(long dep);
    /**
     * Called once per loaded row. rid receives the rank, score the raw score and uniqueName the
     * player id or null; hasNext is false only for the last row of a batch.
     */
    public native void nativeGPGSDidLoadLeaderboardData(long dep,
                                                 String lId, long rid,
                                                 long score, String name, String uniqueName,
                                                 boolean hasNext);
    public native void nativeGPGSDidFailToLoadLeaderboardData(long dep);
    /**
     * placement is -1 whenever the rank is unknown: after sendScore, after a failed reload, or
     * when the reloaded score differs from the submitted one.
     */
    public native void nativeScoreDidUpdate(long dep, String lId, long score,
                                     long placement);
    /**
     * errorCode is the GENERIC ordinal whenever a score submission fails.
     */
    public native void nativeScoreUpdateDidFail(long dep, int errorCode);
    public native void nativeAchievementsDidDismiss(long dep);
    public native void nativeLeaderboardDidDismiss(long dep);
    public native void nativeGPGSWaitingRoomWillShow(long dep);
    public native void nativeGPGSWaitingRoomDidDismiss(long dep);
    /**
     * isHost comes from determineHost and is true only for the participant with the highest id.
     */
    public native void nativeGPGSMatchDidStart(long dep, boolean isHost);
    public native void nativeGPGSMatchDidFail(long dep);
    public native void nativeGPGSDidPause(long dep);
    public native void nativeGPGSDidResume(long dep);
    /**
     * Sent when the room connects, before the check that may start the match.
     */
    public native void nativeGPGSDidFindMatch(long dep);
    public native void nativeGPGSDidFailDuringFindMatch(long dep);
    public native void nativeGPGSDidAcceptInvitation(long dep);
    public native void nativeGPGSDidReceiveInvitation(long dep, String inviterName);
    /**
     * Receives the message payload byte array exactly as the room delivered it.
     */
    public native void nativeGPGSDidReceiveDataFromOpponent(long dep, byte[] data);
    public native void nativeGPGSOpponentDidDisconnect(long dep);
    public native void nativeGPGSSendDataDidFail(long dep);

    // Implementation

    private GoogleSignInClient _googleSignInClient = null;
    /**
     * Each client is null until onConnected builds it, and null again after onDisconnected. Most
     * public methods check their client and otherwise do nothing, so calls made while signed out
     * produce no callback.
     */
    private AchievementsClient _achievementsClient = null;
    private LeaderboardsClient _leaderboardsClient = null;
    private PlayersClient _playersClient = null;
    private RealTimeMultiplayerClient _multiplayerClient = null;
    private InvitationsClient _invitationsClient = null;

    /**
     * Set when the current player loads and cleared by onDisconnected. playerLoggedIn needs it, so
     * the time between sign-in and player load counts as logged out.
     */
    private String _playerId = null;
    private String _playerDisplayName = null;
    /**
     * One instance for the object's whole lifetime, so unregisterInvitationCallback in
     * onDisconnected removes exactly the callback that onConnected registered.
     */
    private ADInvitationCallback _invitationCallback = new ADInvitationCallback();

    /**
     * ADMainActivity.getMainActivity() must already return the activity. The constructor only
     * builds the sign-in client with the default games options; no sign-in starts until onStart or
     * login.
     */
    public ADGooglePlayGameServices() {

        ADMainActivity mainActivity = ADMainActivity.getMainActivity();
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .build();

        _googleSignInClient = GoogleSignIn.getClient(mainActivity,
                gso);
    }

    /**
     * True as soon as Google Sign-In has a cached account, which can happen before loadPlayerData
     * has set _playerId.
     */
    private boolean playerSignedIn() {

        return (GoogleSignIn.getLastSignedInAccount(ADMainActivity.getMainActivity()) != null);
    }

    /**
     * Needs both the cached account and a loaded player id, so it stays false after a sign-in
     * whose player load failed, because that failure clears _playerId.
     */
    public boolean playerLoggedIn() {

        return (playerSignedIn() && (_playerId != null));
    }

    /**
     * Zero means no deputy, and only a non-zero pointer registers this instance with the main
     * activity. The native callbacks still pass whatever value is stored.
     */
    public void setGameServicesDeputy(long dep) {

        _googlePlayGSDeputy = dep;
        if (_googlePlayGSDeputy != 0) {
            ADMainActivity.getMainActivity().setGooglePlayGameServices(this);
        }
    }

    /**
     * Non-null while this player has a room: onRoomCreated and onJoinedRoom set it, and
     * clearRoomData clears it. hostMatch, invitePlayers and acceptInvitation leave the room first
     * while it is set.
     */
    private String _roomId = null;
    /**
     * Kept alongside _roomId because leaveRoom passes both to the service and skips the call if
     * either one is null.
     */
    RoomConfig _roomConfig = null;

    /**
     * hostMatch and invitePlayers reset this to NONE when they start fresh, so an earlier action
     * is not replayed by a later leave.
     */
    ADGPGSOnLeftRoomAction _onLeftRoomAction = ADGPGSOnLeftRoomAction.ADPGPGSOnLeftRoom_NONE;

    /**
     * Only meaningful after determineHost has returned true; it is false otherwise and after
     * clearRoomData.
     */
    boolean _hostPlayer = false;
    /**
     * Only checkAllPlayersConnected sets this. The disconnect callbacks report to native code only
     * while it is true, and acceptInvitation and the invitation callback treat a started match
     * differently from a waiting room.
     */
    boolean _matchStarted = false;

    /**
     * Set when acceptInvitation issues a join, and cleared along with the rest of the room state.
     */
    boolean _invitationReceived = false;

    /**
     * This player's id inside the room, taken from onConnectedToRoom. It tells this player's own
     * disconnects apart from an opponent's, decides the host, and is skipped when sending.
     */
    String _myParticipantId = null;
    ArrayList<Participant> _participants = null;
    /**
     * Passed to getWaitingRoomIntent as its minimum-player argument.
     */
    private final int MIN_ROOM_PLAYERS_FOR_UI = Integer.MAX_VALUE;
    /**
     * A match needs exactly this many participants: checkAllPlayersConnected compares the list
     * size with it, and determineHost reads that many entries.
     */
    private int MIN_PLAYERS = 2;

    /**
     * The one invitation being handled at a time. A newer invitation replaces it, and
     * acceptInvitation joins whatever id it holds.
     */
    String _invitationId = null;

    /**
     * Score buffer from the last successful leaderboard load, kept so that loadMoreScores can
     * continue from it. It is released only when a newer load replaces it.
     */
    LeaderboardScoreBuffer _loadedLdbDataBuffer = null;
    /**
     * Names the leaderboard the kept buffer belongs to; a load-more request for any other id is
     * ignored.
     */
    String _loadedLdbDataId = null;

    /**
     * onResume also reaches this, so it runs on every resume. When ADMainActivity.AD_DEBUG is set
     * it returns at once. Otherwise, when connectAccount is set, it tries a silent sign-in whose
     * listener is tied to the main activity: success goes to onConnected, and failure reports a
     * GENERIC login failure.
     */
    public void onStart(boolean connectAccount) {
        if (ADMainActivity.AD_DEBUG)
            return;

        ADLog.i(this, "asapppipe","onStart called with account enabled " + connectAccount);

        if (connectAccount && (_googleSignInClient != null)) {
            ADLog.i(this, "asapppipe","onStart trying to signInSilently");
            _googleSignInClient.silentSignIn().addOnCompleteListener(
                    ADMainActivity.getMainActivity(),
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                ADLog.i(this, "asapppipe","signInSilently(): success");
                                onConnected(task.getResult());
                            } else {
                                ADLog.i(this, "asapppipe","signInSilently(): failure" + task.getException().
                                        getLocalizedMessage());
                                // Failure drops any clients left from an earlier session before
                                // native code hears about it.
                                onDisconnected();
                                nativePlayerLoginDidFail(_googlePlayGSDeputy, ADGooglePlayGameServicesError.GENERIC.ordinal());
                            }
                        }
                    });
        }
    }

    /**
     * All six clients are built from the same account. Login is reported to native code only
     * later, when loadPlayerData succeeds, and a failed player load undoes this through
     * onDisconnected.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        ADLog.i(this, "asapppipe","onConnected(): connected to Google APIs");

        _gamesClient = Games.getGamesClient(ADMainActivity.getMainActivity(), googleSignInAccount);
        _achievementsClient = Games.getAchievementsClient(ADMainActivity.getMainActivity(), googleSignInAccount);
        _leaderboardsClient = Games.getLeaderboardsClient(ADMainActivity.getMainActivity(), googleSignInAccount);
        _playersClient = Games.getPlayersClient(ADMainActivity.getMainActivity(), googleSignInAccount);
        _multiplayerClient = Games.getRealTimeMultiplayerClient(ADMainActivity.getMainActivity(), googleSignInAccount);
        _invitationsClient = Games.getInvitationsClient(ADMainActivity.getMainActivity(), googleSignInAccount);

        // Registered before the player loads, so an invitation can arrive while _playerId is still
        // null; acceptInvitation does nothing with it until playerLoggedIn is true.
        _invitationsClient.registerInvitationCallback(_invitationCallback);

        loadPlayerData();
    }

    /**
     * Called on both a failed sign-in and a logout; each caller then tells native code which of
     * the two it was.
     */
    private void onDisconnected() {
        _gamesClient = null;
        _achievementsClient = null;
        _leaderboardsClient = null;
        _playersClient = null;
        _multiplayerClient = null;
        // The guard matters after a failed first sign-in, when no invitations client was ever
        // built.
        if (_invitationsClient != null) {
            _invitationsClient.unregisterInvitationCallback(_invitationCallback);
        }
        _invitationsClient = null;
        _playerId = null;
        _playerDisplayName = null;
    }

    /**
     * On failure the clients are dropped and native code hears a failed login; the next silent
     * sign-in, on resume, tries again. On success it sets the player id that playerLoggedIn
     * needs, then checks for an invitation that launched the app.
     */
    private void loadPlayerData() {
        // Only onConnected calls this, and it has just set _playersClient.
        if (_playersClient != null) {
            _playersClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                @Override
                public void onSuccess(Player player) {
                    // The id and name are stored before nativePlayerDidLogin, so native code that
                    // calls playerLoggedIn, playerId or playerName from inside that callback sees
                    // them.
                    _playerId = player.getPlayerId();
                    _playerDisplayName = player.getDisplayName();
                    nativePlayerDidLogin(_googlePlayGSDeputy);
                    // Runs after login has been reported and with _playerId set, which
                    // acceptInvitation needs in order to join an invitation that launched the app.
                    checkForInvitation();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    ADLog.i(this, "asapppipe","failed to load player data");
                    onDisconnected();
                    nativePlayerLoginDidFail(_googlePlayGSDeputy, ADGooglePlayGameServicesError.GENERIC.ordinal());
                }
            });
        }
    }

    /**
     * Reports a failed match only while a room exists; it neither leaves the room nor clears its
     * state.
     */
    public void onStop(){

        ADLog.i(this, "asapppipe","onStop called");

        if (_roomId != null) {
            nativeGPGSMatchDidFail(_googlePlayGSDeputy);
        }
    }

    /**
     * Sent regardless of the sign-in or room state.
     */
    public void onPause(){
        ADLog.i(this, "asapppipe","onPause called");
        nativeGPGSDidPause(_googlePlayGSDeputy);
    }

    /**
     * This only starts the silent sign-in; its outcome arrives after nativeGPGSDidResume has
     * already been sent.
     */
    public void onResume(boolean connectAccount){

        ADLog.i(this, "asapppipe","onResume called");

        onStart(connectAccount);
        nativeGPGSDidResume(_googlePlayGSDeputy);
    }

    /**
     * The host activity must forward every result here. Sign-in results go to onConnected or to a
     * GENERIC failure, and the UI codes report a dismissal. Waiting-room, player-selection and
     * inbox results return early; every other code except RESOLVE goes on to the reconnect check
     * at the end.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        ADLog.i(this, "asapppipe","onActivityResult reqCode = " + requestCode +
                " and respCode = " + resultCode + " for Intent " + data);

        if (requestCode == AD_GPGS_RC_SIGN_IN) {
            // Any ApiException from sign-in goes through onDisconnected, which drops every client,
            // and is reported to native code as GENERIC.
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult throws the ApiException carried by a failed sign-in, which sends
                // control to the catch block.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
            } catch (ApiException apiException) {
                String message = apiException.getMessage();
                // The fallback text only feeds the log; native code gets the GENERIC ordinal
                // either way.
                if (message == null || message.isEmpty()) {
                    message = "Generic sign in error";
                }

                ADLog.i(this, "asapppipe","Sign in failed " + message);

                onDisconnected();
                nativePlayerLoginDidFail(_googlePlayGSDeputy, ADGooglePlayGameServicesError.GENERIC.ordinal());
            }
        } else if (requestCode == AD_GPGS_RC_SHOW_ACHIEVEMENTS) {
            nativeAchievementsDidDismiss(_googlePlayGSDeputy);
        } else if (requestCode == AD_GPGS_RC_SHOW_LEADERBOARD) {
            nativeLeaderboardDidDismiss(_googlePlayGSDeputy);
        } else if (requestCode == AD_GPGS_RC_WAITING_ROOM) {
            // The dismissal is reported first. For a non-OK result while a room exists, native
            // code then hears of the failure and leaveRoom starts the exit, whose onLeftRoom
            // clears the room. An OK result does nothing here, because the match start comes from
            // the room callbacks.
            nativeGPGSWaitingRoomDidDismiss(_googlePlayGSDeputy);
            if (resultCode != Activity.RESULT_OK) {
                if (_roomId != null) {
                    nativeGPGSDidFailDuringFindMatch(_googlePlayGSDeputy);
                    leaveRoom();
                }
            }
            return;
        } else if (requestCode == AD_GPGS_RC_SELECT_PLAYERS) {
            // Cancelling the picker counts as a find-match failure; no room was created, so
            // nothing else changes.
            if (resultCode != Activity.RESULT_OK) {
                nativeGPGSDidFailDuringFindMatch(_googlePlayGSDeputy);
                return;
            }

            // Get the invitee list
            if (_multiplayerClient != null) {
                final ArrayList<String> invitees = data.getStringArrayListExtra("players");

                // Get auto-match criteria
                int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
                int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);

                Bundle autoMatchCriteria = null;
                // A minimum of 0 sets no auto-match criteria, so the room holds only the chosen
                // invitees. For example, min 1 and max 1 also asks for one auto-matched player.
                if (minAutoMatchPlayers > 0) {
                    autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
                }
                RoomConfig.Builder builder = newRoomConfigBuilder(autoMatchCriteria);
                builder.addPlayersToInvite(invitees);
                // Only the config is stored here; _roomId is set later, when onRoomCreated reports
                // success.
                _roomConfig = builder.build();
                _multiplayerClient.create(_roomConfig);
            }
            return;
        } else if (requestCode == AD_GPGS_RC_SEE_INVITATIONS) {
            if (resultCode != Activity.RESULT_OK) {
                nativeGPGSDidFailDuringFindMatch(_googlePlayGSDeputy);
                return;
            }

            // Get the selected invitation
            Bundle extras = data.getExtras();
            // When the extra is missing, the previously stored _invitationId is kept, so
            // acceptInvitation joins that invitation, or does nothing if none is stored.
            Invitation invite = extras.getParcelable("invitation");

            // Accept it!
            if (invite != null)
                _invitationId = invite.getInvitationId();

            acceptInvitation();
            return;
        }

        // 10001: reconnect required
        if (requestCode != AD_GPGS_RC_RESOLVE &&
                resultCode == 10001) {
                disconnectClient();
        }
    }

    /**
     * Starts the interactive sign-in activity, whose result comes back through onActivityResult
     * under AD_GPGS_RC_SIGN_IN. Does nothing without a sign-in client.
     */
    public void login(){

        if (_googleSignInClient != null) {
            Intent intent = _googleSignInClient.getSignInIntent();
            ADMainActivity.getMainActivity().startActivityForResult(intent, AD_GPGS_RC_SIGN_IN);
        }
    }

    /**
     * Runs only when playerLoggedIn is true, so an account whose player never loaded is not signed
     * out here. On completion the clients are dropped and native code hears of the logout, whether
     * or not signOut succeeded.
     */
    public void logout(){

        if (playerLoggedIn() && (_googleSignInClient != null)) {
            _googleSignInClient.signOut().addOnCompleteListener(
                    ADMainActivity.getMainActivity(),
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            boolean successful = task.isSuccessful();

                            ADLog.i(this, "asapppipe", "Sign out " + (successful ? "successful" : "failed"));

                            onDisconnected();
                            nativePlayerDidLogout(_googlePlayGSDeputy);
                        }
                    });
        }
        else {
            ADLog.i(this, "asapppipe","Asked to signout but not signed in, nothing to do");
        }
    }

    /**
     * True from the moment acceptInvitation issues a join until the room state is cleared.
     */
    public boolean invitationReceived() {

        return _invitationReceived;
    }

    /**
     * Without a leaderboards client nothing happens and native code gets no callback. The
     * leaderboard-dismissed callback is sent only when the UI returns through onActivityResult.
     */
    public void showLeaderboards() {

        if (_leaderboardsClient != null) {
            _leaderboardsClient.getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            ADMainActivity.getMainActivity().startActivityForResult(intent, AD_GPGS_RC_SHOW_LEADERBOARD);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ADLog.e(this, "asapppipe", "showLeaderboards having exception " + e.getMessage());
                            disconnectClient();
                        }
                    });
        }
    }

    /**
     * Maps timeSpan the same way as the other leaderboard methods: 1 gives weekly, 0 gives daily,
     * and anything else, such as 2 or 7, gives all-time.
     */
    public void showLeaderboard(final String leaderboardId, int timeSpan) {

        if (_leaderboardsClient != null) {

            int finalTimeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;

            if (timeSpan == ADGPGSTimeScope.APGameServicesTimeScope_Week.ordinal()) {
                finalTimeSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
            } else if (timeSpan == ADGPGSTimeScope.APGameServicesTimeScope_Today.ordinal()) {
                finalTimeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
            }

            _leaderboardsClient.getLeaderboardIntent(leaderboardId, finalTimeSpan)
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            ADMainActivity.getMainActivity().startActivityForResult(intent, AD_GPGS_RC_SHOW_LEADERBOARD);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ADLog.e(this, "asapppipe", "showLeaderboard " + leaderboardId + " having exception " + e.getMessage());
                            disconnectClient();
                        }
                    });
        }
    }

    public void showAchievements() {

        if (_achievementsClient != null) {
            _achievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            ADMainActivity.getMainActivity().startActivityForResult(intent, AD_GPGS_RC_SHOW_ACHIEVEMENTS);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ADLog.e(this, "asapppipe", "showAchievements failed with exception " + e.getMessage());
                            disconnectClient();
                        }
                    });
        }
    }

    /**
     * Null until the current player has loaded, and again after any logout or failed sign-in.
     */
    public String playerId(){

        return _playerId;
    }

    /**
     * Has the same lifetime as playerId and holds the player's display name.
     */
    public String playerName(){

        return _playerDisplayName;
    }

    public void loadPlayerSmallPhoto(){

    }

    public void loadOpponentSmallPhoto(){

    }

    public void loadPlayerNormalPhoto(){

    }

    public void loadOpponentNormalPhoto(){

    }

    /**
     * Loads the current player's public score for one span and reports it, with its rank, through
     * nativePlayerScoreDidLoad. Failures other than the no-data status produce
     * nativePlayerScoreDidFailToLoad. Does nothing without a leaderboards client.
     */
    public void loadPlayerScore(final String leaderboardId, int timeScope){

        if (_leaderboardsClient != null) {
            int finalTimeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;

            ADLog.i(this, "asapppipe", "loadPlayerScore called with leaderboardId " +
                                            leaderboardId + " timeScope " + timeScope);

            if (timeScope == ADGPGSTimeScope.APGameServicesTimeScope_Week.ordinal()) {
                finalTimeSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
            } else if (timeScope == ADGPGSTimeScope.APGameServicesTimeScope_Today.ordinal()) {
                finalTimeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
            }

            _leaderboardsClient
                    .loadCurrentPlayerLeaderboardScore(leaderboardId, finalTimeSpan,
                                                       LeaderboardVariant.COLLECTION_PUBLIC)
                    .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                        @Override
                        public void onSuccess(AnnotatedData<LeaderboardScore> scoreData) {
                            LeaderboardScore score = scoreData.get();
                            long rawScore = 0, rank = 0;

                            ADLog.i(this, "asapppipe", "_leaderboardsClient.loadCurrentPlayerLeaderboardScore onSuccess");

                            // A missing score, or one held by another player, is reported as score
                            // 0 with rank 0, unlike the no-data failure below, which reports rank
                            // -1.
                            if ((score != null) && score.getScoreHolder().getPlayerId().
                                    equals(playerId())) {
                                rawScore = score.getRawScore();
                                rank = score.getRank();
                            }

                            // Reverses the scaling that sendScore applies. With a multiplier of
                            // 100, a native 1234 is submitted as 12 and read back as 1200, so the
                            // remainder lost to integer division does not come back.
                            if (ADMainActivity.OO_DEBUG_LONG_SCORES) {
                                rawScore *= ADMainActivity.OO_LONGSCORE_MULTIPLIER;
                            }

                            nativePlayerScoreDidLoad(_googlePlayGSDeputy, leaderboardId, rawScore, rank);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                            // 26504: no data available
                            if ((e instanceof ApiException) &&
                                    ((ApiException)e).getStatusCode() == 26504) {

                                ADLog.i(this, "asapppipe", "_leaderboardsClient.loadCurrentPlayerLeaderboardScore with leaderboardId " +
                                        leaderboardId + " receiving onFailure with status NETWORK_ERROR_NO_DATA");

                                // There is no score at all, report score 0 with rank -1
                                nativePlayerScoreDidLoad(_googlePlayGSDeputy, leaderboardId, 0, -1);

                            } else {

                                // Any other failure, including an exception that is not an
                                // ApiException, is reported as a load failure without a
                                // leaderboard id.
                                ADLog.i(this, "asapppipe", "_leaderboardsClient.loadCurrentPlayerLeaderboardScore with leaderboardId " +
                                        leaderboardId + " receiving onFailure");

                                nativePlayerScoreDidFailToLoad(_googlePlayGSDeputy);
                            }
                        }
                    });
        }
    }

    /**
     * Reloads the player's score after a submission and reports reportedScore, not the loaded
     * value, through nativeScoreDidUpdate. For example, submitted 500 and loaded 500 at rank 3
     * gives placement 3, while a loaded 650 gives -1. A missing score leaves placement at 0, and a
     * failed load gives -1.
     */
    public void loadReportedPlayerScore(final String leaderboardId,
                                           int timeScope, final long reportedScore){

        if (_leaderboardsClient != null) {
            int finalTimeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;

            ADLog.i(this, "asapppipe", "loadReportedPlayerScore called with leaderboardId " +
                    leaderboardId + " timeScope " + timeScope);

            if (timeScope == ADGPGSTimeScope.APGameServicesTimeScope_Week.ordinal()) {
                finalTimeSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
            } else if (timeScope == ADGPGSTimeScope.APGameServicesTimeScope_Today.ordinal()) {
                finalTimeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
            }

            _leaderboardsClient
                    .loadCurrentPlayerLeaderboardScore(leaderboardId, finalTimeSpan,
                                                       LeaderboardVariant.COLLECTION_PUBLIC)
                    .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                        @Override
                        public void onSuccess(AnnotatedData<LeaderboardScore> scoreData) {

                            LeaderboardScore score = scoreData.get();
                            long placement = 0;

                            ADLog.i(this, "asapppipe", "_leaderboardsClient.loadCurrentPlayerLeaderboardScore onSuccess");

                            if (score != null && score.getScoreHolder().getPlayerId().equals(playerId())) {

                                long receivedRawScore = score.getRawScore();
                                placement = score.getRank();

                                ADLog.i(this, "asapppipe", "LoadReportedPlayerCenteredScoresCallback receiving " +
                                        "rawScore " + receivedRawScore + " and placement " + placement +
                                        " reportedScore " + reportedScore);

                                // Only report the placement when the loaded score is the one
                                // just submitted; otherwise mark the placement as unavailable.
                                if (receivedRawScore != reportedScore) {
                                    placement = -1;
                                }
                            }

                            ADLog.i(this, "asapppipe", "LoadReportedPlayerCenteredScoresCallback notifying " +
                                    " score " + reportedScore + " and placement " + placement);
                            nativeScoreDidUpdate(_googlePlayGSDeputy, leaderboardId, reportedScore, placement);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                                ADLog.i(this, "asapppipe", "LoadReportedPlayerCenteredScoresCallback with leaderboardId " +
                                        leaderboardId + " receiving onFailure");

                                // Notify the placement as unavailable
                                nativeScoreDidUpdate(_googlePlayGSDeputy, leaderboardId, reportedScore, -1);
                        }
                    });
        }
    }

    /**
     * range is clamped to 1..25 for both the first page and more rows. Only fromPlace == 1 starts
     * a fresh load; any other start reuses the buffer kept from the last load of the same
     * leaderboard, and otherwise no callback fires at all.
     */
    public  void loadLeaderboardData(String leaderboardId, int timeScope, int fromPlace, int range){

        if (_leaderboardsClient != null) {
            int finalTimeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
            int finalRange = 0;

            ADLog.i(this, "asapppipe", "loadLeaderboardData called with leaderboardId "
                    + leaderboardId + " timeScope " + timeScope + " start " + fromPlace +
                    " length " + range);

            if (timeScope == ADGPGSTimeScope.APGameServicesTimeScope_Week.ordinal()) {
                finalTimeSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
            } else if (timeScope == ADGPGSTimeScope.APGameServicesTimeScope_Today.ordinal()) {
                finalTimeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
            }

            if (range < 1) {
                finalRange = 1;
            } else if (range > 25) {
                finalRange = 25;
            } else {
                finalRange = range;
            }

            // For example, range 40 asks for the top 25 rows and range 0 for one row; the ranks
            // come from the service, not from fromPlace.
            if (fromPlace == 1) {
                _leaderboardsClient
                        .loadTopScores(leaderboardId, finalTimeSpan,
                                        LeaderboardVariant.COLLECTION_PUBLIC, finalRange)
                        .addOnSuccessListener(new ADLoadLeaderboardDataOnSuccessListener())
                        .addOnFailureListener(new ADLoadLeaderboardDataOnFailureListener());
            } else if (_loadedLdbDataBuffer != null && _loadedLdbDataId != null &&
                    _loadedLdbDataId.equals(leaderboardId)){
                // fromPlace is only compared with 1 and never passed on. The kept buffer is handed
                // to loadMoreScores, and on success the listener stores the new buffer and
                // releases this one.
                _leaderboardsClient
                        .loadMoreScores(_loadedLdbDataBuffer, finalRange, 0)
                        .addOnSuccessListener(new ADLoadLeaderboardDataOnSuccessListener())
                        .addOnFailureListener(new ADLoadLeaderboardDataOnFailureListener());
            }
        }
    }

    /**
     * Shared by the top-scores and more-scores requests. Native code hears of the failure without
     * a leaderboard id, and the kept buffer stays as it was.
     */
    private class ADLoadLeaderboardDataOnFailureListener implements OnFailureListener {

        @Override
        public void onFailure(@NonNull Exception exception) {

            ADLog.i(this, "asapppipe", "_leaderboardsClient.loadTopScores receiving onFailure");

            nativeGPGSDidFailToLoadLeaderboardData(_googlePlayGSDeputy);

        }
    }

    /**
     * Emits one native row per score, and every row but the last has hasNext set to true.
     * Arguments are passed as (rank, score), which matches the native order (rid, score).
     */
    private class ADLoadLeaderboardDataOnSuccessListener
            implements OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>> {

        /**
         * The leaderboard id comes from the result, not from the request, and the kept id and
         * buffer are swapped before any row is reported.
         */
        @Override
        public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> scoresData) {

            ADLog.i(this, "asapppipe", "_leaderboardsClient.loadTopScores receiving onSuccess");

            LeaderboardsClient.LeaderboardScores leaderboardScores = scoresData.get();
            String lId = leaderboardScores.getLeaderboard().getLeaderboardId();

            // Keep the buffer for later "load more scores" requests
            _loadedLdbDataId = lId;
            // The buffer is kept for loadMoreScores; the one it replaces is released.
            if (_loadedLdbDataBuffer != null) {
                _loadedLdbDataBuffer.release();
            }
            _loadedLdbDataBuffer = leaderboardScores.getScores();

            // Run the received scores
            int lCount = leaderboardScores.getScores().getCount();
            // Zero rows sends no native call at all, so native code hears neither rows nor a
            // failure; three rows send hasNext as true, true, false.
            if (lCount > 0) {
                for (int i=0; i < lCount; i++) {

                    LeaderboardScore leaderboardScore = _loadedLdbDataBuffer.get(i);
                    long rScore = leaderboardScore.getRawScore();
                    long placement = leaderboardScore.getRank();
                    String name = leaderboardScore.getScoreHolderDisplayName();
                    String uniqueName = null;

                    Player scoreHolder = leaderboardScore.getScoreHolder();
                    // uniqueName stays null when the holder has no player id, and native code then
                    // receives null.
                    if (scoreHolder.getPlayerId() != null) {
                        uniqueName = scoreHolder.getPlayerId();
                    }

                    ADLog.i(this, "asapppipe", "calling nativeGPGSDidLoadLeaderboardData for player " +
                            name + " playerId " + uniqueName + " with score " + rScore + " and placement " + placement);

                    nativeGPGSDidLoadLeaderboardData(_googlePlayGSDeputy, _loadedLdbDataId,
                                                     placement, rScore, name, uniqueName, (i < lCount - 1));
                }
            }
        }
    }

    /**
     * Submits the score and reports through nativeScoreDidUpdate with placement -1, using the
     * leaderboard id and the all-time raw score from the submission result. With long-score
     * debugging on, the score is divided first, so with a multiplier of 100 a native 1234 is
     * submitted as 12.
     */
    public void sendScore(String leaderboardId, long score){

        if (_leaderboardsClient != null) {

            long finalScore = score;

            if (ADMainActivity.OO_DEBUG_LONG_SCORES) {
                finalScore /= ADMainActivity.OO_LONGSCORE_MULTIPLIER;
            }

            _leaderboardsClient.submitScoreImmediate(leaderboardId, finalScore)
                    .addOnSuccessListener(new OnSuccessListener<ScoreSubmissionData>() {
                        @Override
                        public void onSuccess(ScoreSubmissionData scoreSubmissionData) {
                            ScoreSubmissionData.Result scoreResult =
                                    scoreSubmissionData.getScoreResult(
                                                            LeaderboardVariant.TIME_SPAN_ALL_TIME);

                            // We report the raw score; placement is a different API call
                            nativeScoreDidUpdate(_googlePlayGSDeputy,
                                    scoreSubmissionData.getLeaderboardId(),
                                    scoreResult.rawScore, -1);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ADLog.i(this, "asapppipe", "_leaderboardsClient.submitScoreImmediate receiving onFailure");
                            nativeScoreUpdateDidFail(_googlePlayGSDeputy,
                                                     ADGooglePlayGameServicesError.GENERIC.ordinal());
                        }
                    });
        }
    }

    /**
     * Submits like sendScore but sends no success callback itself. 500 ms later, on the main
     * thread, loadReportedPlayerScore reloads the rank for timeScope and reports the submission's
     * all-time raw score. If the leaderboards client is gone by then, native code hears nothing.
     */
    public void sendScoreAndLoadPlacement(String leaderboardId, long score,
                                             final int timeScope) {

        if (_leaderboardsClient != null) {
            long finalScore = score;

            if (ADMainActivity.OO_DEBUG_LONG_SCORES) {
                finalScore /= ADMainActivity.OO_LONGSCORE_MULTIPLIER;
            }

            _leaderboardsClient.submitScoreImmediate(leaderboardId, finalScore)
                    .addOnSuccessListener(new OnSuccessListener<ScoreSubmissionData>() {
                        @Override
                        public void onSuccess(ScoreSubmissionData scoreSubmissionData) {
                            ScoreSubmissionData.Result scoreResult =
                                    scoreSubmissionData.getScoreResult(
                                            LeaderboardVariant.TIME_SPAN_ALL_TIME);

                            // We report the raw score; placement is a different API call
                            final long reportedScore = scoreResult.rawScore;
                            final String ldbId = scoreSubmissionData.getLeaderboardId();

                            // Fetch the placement after a short delay
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadReportedPlayerScore(ldbId, timeScope, reportedScore);
                                }
                            }, 500);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ADLog.i(this, "asapppipe", "_leaderboardsClient.submitScoreImmediate receiving onFailure");
                            nativeScoreUpdateDidFail(_googlePlayGSDeputy,
                                                     ADGooglePlayGameServicesError.GENERIC.ordinal());
                        }
                    });
        }
    }

    /**
     * Requests the achievements with a forced reload and reports each one. A failure is only
     * logged, so native code gets no callback.
     */
    public void loadAchievementsData() {

        if (_achievementsClient != null) {

            _achievementsClient.load(true)
                    .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                        @Override
                        public void onSuccess(AnnotatedData<AchievementBuffer> achievementsData) {
                            AchievementBuffer achievementBuffer = achievementsData.get();
                            int n = achievementBuffer.getCount();

                            for (int i = 0; i < n; i++) {
                                Achievement achievement = achievementBuffer.get(i);

                                String achievementId = achievement.getAchievementId();

                                boolean unlocked = achievement.getState() ==
                                        Achievement.STATE_UNLOCKED;
                                boolean incremental = achievement.getType() ==
                                        Achievement.TYPE_INCREMENTAL;

                                if (incremental) {
                                    achievement.getCurrentSteps();
                                }

                                // The only place that checks the deputy: with no deputy set the
                                // loop still runs but reports nothing. The last argument passed is
                                // the unlocked state.
                                if (_googlePlayGSDeputy != 0) {
                                    nativeGPGSDidLoadAchievementData(
                                            _googlePlayGSDeputy, achievementId,
                                            achievement.getName(), achievement.getDescription(),
                                            unlocked
                                    );
                                }
                            }

                            // Released after the loop; none of the Achievement objects read from
                            // it are used past this point.
                            achievementBuffer.release();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ADLog.i(this, "asapppipe", "Loading achievements failed with exception " +
                                    e.getLocalizedMessage());
                        }
                    });
        }
    }

    /**
     * Success and service failure are both reported with the same achievement id. Without a client
     * the failure is reported at once and carries NETWORK instead of GENERIC.
     */
    public void unlockAchievement(final String achievementId){

        if (_achievementsClient != null) {

            _achievementsClient.unlockImmediate(achievementId)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            nativeAchievementDidUnlock(_googlePlayGSDeputy, achievementId);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            nativeAchievementUnlockDidFail(_googlePlayGSDeputy, achievementId,
                                    ADGooglePlayGameServicesError.GENERIC.ordinal());
                        }
                    });
        }
        else {
            nativeAchievementUnlockDidFail(_googlePlayGSDeputy, achievementId,
                    ADGooglePlayGameServicesError.NETWORK.ordinal());
        }
    }

    /**
     * The task result is not observed and native code is told nothing, whether the reveal works or
     * not.
     */
    public void revealAchievement(final String achievementId){

        if (_achievementsClient != null) {
            _achievementsClient.revealImmediate(achievementId);
        }
    }

    /**
     * With a room already open, the method records itself as the pending action, starts the leave
     * and reports a failure right away. onLeftRoom later clears the room and calls hostMatch
     * again, which then takes the fresh path below. Without a multiplayer client nothing happens.
     */
    public void hostMatch(){

        if (_multiplayerClient != null) {
            if (_roomId != null) {
                ADLog.i(this, "asapppipe", "hostMatch leaving old room first");
                _onLeftRoomAction = ADGPGSOnLeftRoomAction.ADPGPGSOnLeftRoom_HOSTMATCH;
                leaveRoom();

                nativeGPGSDidFailDuringFindMatch(_googlePlayGSDeputy);
                return;
            }

            // No room yet: create an auto-match room for one opponent
            _onLeftRoomAction = ADGPGSOnLeftRoomAction.ADPGPGSOnLeftRoom_NONE;
            clearRoomData();

            // One to one auto-matched opponent makes a room of two, which is the count MIN_PLAYERS
            // needs for the match to start.
            int minAutoMatchPlayers = 1;
            int maxAutoMatchPlayers = 1;

            Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
            _roomConfig = newRoomConfigBuilder(autoMatchCriteria).build();

            _multiplayerClient.create(_roomConfig);
        }
    }

    /**
     * Follows the same leave-first pattern as hostMatch. Here, though, the room check and
     * clearRoomData run before the client check, so room state is cleared even without a
     * multiplayer client.
     */
    public void invitePlayers() {

        ADLog.i(this, "asapppipe", "invitePlayers()");

        if (_roomId != null) {
            ADLog.i(this, "asapppipe", "invitePlayers leaving old room first");
            _onLeftRoomAction = ADGPGSOnLeftRoomAction.ADPGPGSOnLeftRoom_INVITE;
            leaveRoom();

            nativeGPGSDidFailDuringFindMatch(_googlePlayGSDeputy);
            return;
        }

        _onLeftRoomAction = ADGPGSOnLeftRoomAction.ADPGPGSOnLeftRoom_NONE;
        clearRoomData();

        if(_multiplayerClient != null) {

            // The picker allows exactly one opponent, and its result returns as
            // AD_GPGS_RC_SELECT_PLAYERS. A failure to get the intent is not observed.
            _multiplayerClient.getSelectOpponentsIntent(1, 1).
                    addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            ADMainActivity.getMainActivity().startActivityForResult(intent,
                                                                         AD_GPGS_RC_SELECT_PLAYERS);
                        }
                    });
        }
    }

    /**
     * The activation hint holds an invitation when the app was opened from one. That invitation is
     * joined straight away and replaces any stored invitation.
     */
    private void checkForInvitation() {

        if (_gamesClient != null) {

            _gamesClient.getActivationHint().addOnSuccessListener(new OnSuccessListener<Bundle>() {
                @Override
                public void onSuccess(Bundle bundle) {
                    if (bundle != null) {
                        Invitation invite = bundle.getParcelable("invitation");

                        if (invite != null) {

                            clearInvitationData();

                            _invitationId = invite.getInvitationId();

                            acceptInvitation();
                        }
                    }
                }
            });
        }
    }

    /**
     * The inbox result returns to onActivityResult under AD_GPGS_RC_SEE_INVITATIONS, which accepts
     * the invitation the player picked.
     */
    public void seeInvitations() {

        ADLog.i(this, "asapppipe", "seeInvitations()");

        if (_invitationsClient != null) {

            _invitationsClient.getInvitationInboxIntent().
                    addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            ADMainActivity.getMainActivity().startActivityForResult(intent,
                                                                        AD_GPGS_RC_SEE_INVITATIONS);
                        }
                    });
        }
    }

    /**
     * Joins the invitation stored in _invitationId, and does nothing unless playerLoggedIn is
     * true. If a room exists and its match has not started, the room is left first, native code
     * hears of a failure now, and the accept is replayed from onLeftRoom.
     */
    public void acceptInvitation() {

        ADLog.i(this, "asapppipe","acceptInvitation with id " + _invitationId);

        if (playerLoggedIn()) {

            if (_roomId != null) {
                if (!_matchStarted) {
                    ADLog.i(this, "asapppipe", "acceptInvitation leaving old room first");
                    _onLeftRoomAction = ADGPGSOnLeftRoomAction.ADPGPGSOnLeftRoom_ACCEPTINVITATION;
                    leaveRoom();

                    nativeGPGSDidFailDuringFindMatch(_googlePlayGSDeputy);
                    return;
                }
                else {
                    // During a started match the stored invitation is dropped: dismissInvitation
                    // clears it because the ids match, so the null check below skips the join.
                    dismissInvitation(_invitationId);
                    clearInvitationData();
                }
            }

            if (_invitationId != null) {
                if(_multiplayerClient != null) {

                    RoomConfig.Builder builder = newRoomConfigBuilder(null);
                    builder.setInvitationIdToAccept(_invitationId);
                    _roomConfig = builder.build();
                    _multiplayerClient.join(_roomConfig);

                    // The flag and the accepted notice are sent as soon as the join is requested;
                    // whether the join worked arrives later in onJoinedRoom.
                    _invitationReceived = true;

                    nativeGPGSDidAcceptInvitation(_googlePlayGSDeputy);
                }
            }
        }
    }

    /**
     * Only forgets the stored id locally, and only while playerLoggedIn is true; nothing is sent
     * to the service here.
     */
    public void declineInvitation() {

        ADLog.i(this, "asapppipe","declineInvitation with id " + _invitationId);

        if (playerLoggedIn()) {

            if (_invitationId != null) {
                clearInvitationData();
            }
        }
    }

    /**
     * Registered in onConnected and unregistered in onDisconnected.
     */
    private class ADInvitationCallback extends InvitationCallback {

        @Override
        public void onInvitationReceived(@NonNull Invitation invitation) {

            ADLog.i(this, "asapppipe","onInvitationReceived");

            if (invitation != null) {
                // With no room, or a room still waiting, the new invitation replaces the stored
                // one and native code hears the inviter's name. During a started match the
                // invitation goes to dismissInvitation, which leaves any other stored invitation
                // alone.
                if ((_roomId == null) || !_matchStarted) {
                    clearInvitationData();

                    _invitationId = invitation.getInvitationId();
                    if (_invitationId != null) {
                        nativeGPGSDidReceiveInvitation(_googlePlayGSDeputy,
                                                       invitation.getInviter().getDisplayName());
                    }
                }
                else {
                    dismissInvitation(invitation.getInvitationId());
                }
            }
        }

        @Override
        public void onInvitationRemoved(@NonNull String invitationId) {

            ADLog.i(this, "asapppipe","onInvitationRemoved");

            // Clears the stored id no matter which invitation was removed.
            clearInvitationData();
        }
    }

    public void dismissInvitation(String invitationId) {

        ADLog.i(this, "asapppipe","dismissInvitation with id " + invitationId);

        // Only the stored invitation is cleared; another id leaves it pending.
        if (playerLoggedIn() && TextUtils.equals(invitationId, _invitationId)) {

            clearInvitationData();
        }
    }

    /**
     * No pending action is set here, so onLeftRoom replays whatever _onLeftRoomAction already
     * holds, which is normally NONE.
     */
    public void disconnectMatch() {

        ADLog.i(this, "asapppipe", "disconnectMatch()");

        leaveRoom();
    }

    /**
     * A new instance goes with each message. Only failures reach native code, and they carry
     * neither the token nor the recipient.
     */
    private class ADSentMessagecallback implements RealTimeMultiplayerClient.ReliableMessageSentCallback {

        @Override
        public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientId) {

            if (statusCode != GamesStatusCodes.STATUS_OK) {
                ADLog.i(this, "asapppipe", "onRealTimeMessageSent failed");
                nativeGPGSSendDataDidFail(_googlePlayGSDeputy);
            }
            else {
                ADLog.i(this, "asapppipe", "onRealTimeMessageSent succeeded");
            }
        }
    };

    /**
     * Each RoomConfig from newRoomConfigBuilder gets a fresh instance, and all four methods update
     * the shared room fields.
     */
    private class ADRoomUpdateCallback extends RoomUpdateCallback {

        @Override
        public void onJoinedRoom(int statusCode, @Nullable Room room) {

            ADLog.i(this, "asapppipe","onJoinedRoom() with status code " + statusCode);

            // A failed join clears the room state, including the config, before native code hears
            // of the failure.
            if ((statusCode != GamesStatusCodes.STATUS_OK) || (room == null)) {
                clearRoomData();
                nativeGPGSDidFailDuringFindMatch(_googlePlayGSDeputy);
            } else {
                // _roomId is stored before the waiting room shows, so a cancel from the waiting
                // room can leave the room.
                _roomId = room.getRoomId();

                launchWaitingRoomUI(room);
            }
        }

        @Override
        public void onLeftRoom(int statusCode, @NonNull String roomId) {

            ADLog.i(this, "asapppipe","onLeftRoom() " + roomId);

            // Clearing before the switch makes the replayed method see no room and take its fresh
            // path. Each case resets the action to NONE first, so the replay runs only once. NONE
            // matches no case and does nothing.
            clearRoomData();

            switch (_onLeftRoomAction) {
                case ADPGPGSOnLeftRoom_HOSTMATCH:
                {
                    ADLog.i(this, "asapppipe", "onLeftRoom asking to host match as saved " + roomId);
                    _onLeftRoomAction = ADGPGSOnLeftRoomAction.ADPGPGSOnLeftRoom_NONE;
                    hostMatch();
                }
                break;

                case ADPGPGSOnLeftRoom_INVITE:
                {
                    ADLog.i(this, "asapppipe", "onLeftRoom asking to invite players as saved " + roomId);
                    _onLeftRoomAction = ADGPGSOnLeftRoomAction.ADPGPGSOnLeftRoom_NONE;
                    invitePlayers();
                }
                break;

                case ADPGPGSOnLeftRoom_ACCEPTINVITATION:
                {
                    ADLog.i(this, "asapppipe", "onLeftRoom asking to accept invitation as saved " + roomId);
                    _onLeftRoomAction = ADGPGSOnLeftRoomAction.ADPGPGSOnLeftRoom_NONE;
                    acceptInvitation();
                }
                break;

                case ADPGPGSOnLeftRoom_SEEINVITATIONS:
                {
                    ADLog.i(this, "asapppipe", "onLeftRoom asking to see invitations as saved " + roomId);
                    _onLeftRoomAction = ADGPGSOnLeftRoomAction.ADPGPGSOnLeftRoom_NONE;
                    seeInvitations();
                }
                break;
            }
        }

        @Override
        public void onRoomConnected(int statusCode, @Nullable Room room) {

            ADLog.i(this, "asapppipe","onRoomConnected() with status code " + statusCode);

            // leaveRoom runs while _roomId and _roomConfig are still set, so the service is asked
            // to leave the half-made room.
            if ((statusCode != GamesStatusCodes.STATUS_OK) || (room == null)) {
                leaveRoom();
                nativeGPGSDidFailDuringFindMatch(_googlePlayGSDeputy);
            } else {
                // This is the only call to checkAllPlayersConnected, so the decision to start the
                // match rests on the participant list taken here.
                _participants = room.getParticipants();

                nativeGPGSDidFindMatch(_googlePlayGSDeputy);

                checkAllPlayersConnected();
            }
        }

        @Override
        public void onRoomCreated(int statusCode, @Nullable Room room) {

            ADLog.i(this, "asapppipe","onRoomCreated() with status code " + statusCode);

            if ((statusCode != GamesStatusCodes.STATUS_OK) || (room == null)) {
                clearRoomData();
                nativeGPGSDidFailDuringFindMatch(_googlePlayGSDeputy);

            } else {
                // As in onJoinedRoom, the id is stored before the waiting room shows.
                _roomId = room.getRoomId();

                launchWaitingRoomUI(room);
            }
        }
    };

    /**
     * Each RoomConfig gets a fresh instance. Peer-loss callbacks report only after the match has
     * started; before that, only a decline is reported.
     */
    private class ADRoomStatusUpdateCallback extends RoomStatusUpdateCallback {

        @Override
        public void onConnectedToRoom(@Nullable Room room) {

            ADLog.i(this, "asapppipe","ADGooglePlayGamesServices.onConnectedToRoom()");

            //get my participant ID:
            if(room != null) {
                // Looks up this player's id in the room, so _playerId must already be loaded. Host
                // choice, disconnect handling and sending all need the result.
                _myParticipantId = room.getParticipantId(playerId());
            }
        }

        @Override
        public void onDisconnectedFromRoom(@Nullable Room room) {

            ADLog.i(this, "asapppipe","onDisconnectedFromRoom");

            if (_matchStarted) {
                nativeGPGSMatchDidFail(_googlePlayGSDeputy);
            }
        }

        @Override
        public void onP2PConnected(@NonNull String s) {

            ADLog.i(this, "asapppipe","onP2PConnected");
        }

        @Override
        public void onP2PDisconnected(@NonNull String s) {

            ADLog.i(this, "asapppipe","onP2PDisconnected");

            if (_matchStarted) {
                // s is the participant whose peer link dropped. Another id means the opponent
                // left; this player's own id means the match failed. When _myParticipantId is
                // null, every drop counts as the opponent's.
                if (!TextUtils.equals(s, _myParticipantId)) {
                    nativeGPGSOpponentDidDisconnect(_googlePlayGSDeputy);
                }
                else {
                    nativeGPGSMatchDidFail(_googlePlayGSDeputy);
                }
            }
        }

        @Override
        public void onPeerDeclined(@Nullable Room room, @NonNull List<String> list) {

            ADLog.i(this, "asapppipe","onPeerDeclined");

            // A peer can decline only before the match starts.
            if (!_matchStarted) {
                nativeGPGSDidFailDuringFindMatch(_googlePlayGSDeputy);
            }
        }

        @Override
        public void onPeerInvitedToRoom(@Nullable Room room, @NonNull List<String> list) {

            ADLog.i(this, "asapppipe","onPeerInvitedToRoom");
        }

        @Override
        public void onPeerJoined(@Nullable Room room, @NonNull List<String> list) {

            ADLog.i(this, "asapppipe","onPeerJoined");
        }

        @Override
        public void onPeerLeft(@Nullable Room room, @NonNull List<String> list) {

            ADLog.i(this, "asapppipe","onPeerLeft");

            if (_matchStarted) {
                // A list holding this player's own id means this side lost the room, so the whole
                // match fails; otherwise only the opponent left.
                if (!list.contains(_myParticipantId)) {
                    nativeGPGSOpponentDidDisconnect(_googlePlayGSDeputy);
                }
                else {
                    nativeGPGSMatchDidFail(_googlePlayGSDeputy);
                }
            }
        }

        @Override
        public void onPeersConnected(@Nullable Room room, @NonNull List<String> list) {

            ADLog.i(this, "asapppipe","onPeersConnected");
        }

        @Override
        public void onPeersDisconnected(@Nullable Room room, @NonNull List<String> list) {

            ADLog.i(this, "asapppipe","onPeersDisconnected");

            if (_matchStarted) {
                // Applies the same rule as onPeerLeft, here for peers whose connection dropped.
                if (!list.contains(_myParticipantId)) {
                    nativeGPGSOpponentDidDisconnect(_googlePlayGSDeputy);
                }
                else {
                    nativeGPGSMatchDidFail(_googlePlayGSDeputy);
                }
            }
        }

        @Override
        public void onRoomAutoMatching(@Nullable Room room) {

            ADLog.i(this, "asapppipe","onRoomAutoMatching");
        }

        @Override
        public void onRoomConnecting(@Nullable Room room) {

            ADLog.i(this, "asapppipe","onRoomConnecting");
        }
    };

    /**
     * Each builder gets new update and status callback instances, with this object as message
     * listener. Null criteria, used for invitee-only rooms and invitation joins, leaves auto-match
     * off.
     */
    private RoomConfig.Builder newRoomConfigBuilder(Bundle autoMatchCriteria) {

        RoomConfig.Builder builder = RoomConfig.builder(new ADRoomUpdateCallback());
        builder.setOnMessageReceivedListener(this);
        builder.setRoomStatusUpdateCallback(new ADRoomStatusUpdateCallback());
        if (autoMatchCriteria != null) {
            builder.setAutoMatchCriteria(autoMatchCriteria);
        }

        return builder;
    }

    private void leaveRoom() {

        ADLog.i(this, "asapppipe", "leaveRoom()");
        // If any of the three is missing, the service is not called and no onLeftRoom follows, so
        // a pending _onLeftRoomAction is not replayed.
        if (_multiplayerClient != null && _roomId != null && _roomConfig != null) {
            // leave() may throw, e.g. when called more than once for the same room
            try {
                _multiplayerClient.leave(_roomConfig, _roomId);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves _invitationId and _onLeftRoomAction untouched; callers that need those reset do it
     * themselves.
     */
    private void clearRoomData() {

        _invitationReceived = false;

        _roomId = null;
        _hostPlayer = false;
        _matchStarted = false;

        _participants = null;
        _myParticipantId = null;

        _roomConfig = null;
    }

    /**
     * Starts the match and returns true only when exactly MIN_PLAYERS participants are present and
     * all are connected. With 3 participants, or with one still connecting, it returns false and
     * nothing is sent.
     */
    private boolean checkAllPlayersConnected() {

        ADLog.i(this, "asapppipe","checkAllPlayersConnected() called");

        // No point of continuing if it's not the minimal number of players required
        if (_participants == null || _participants.size() != MIN_PLAYERS) {
            return false;
        }

        boolean determinedHost = determineHost();

        if(determinedHost) {

            ADLog.i(this, "asapppipe","checkAllPlayersConnected determined host. HostPlayer: " +
                            _hostPlayer);

            _matchStarted = true;
            nativeGPGSMatchDidStart(_googlePlayGSDeputy, _hostPlayer);

            return true;
        }

        return false;
    }

    /**
     * Scans the first MIN_PLAYERS participants, relying on its caller's size check, and picks the
     * highest participant id by String.compareTo. With ids p_1 and p_2, the player whose own id is
     * p_2 hosts, and every device scanning the same ids picks the same host. Returns false,
     * leaving _hostPlayer unchanged, if any participant is not connected.
     */
    private boolean determineHost() {

        if(_participants == null) return false;

        String highestId = null;
        //determine host
        for(int i = 0; i < MIN_PLAYERS; i++) {
            if(!_participants.get(i).isConnectedToRoom()) {
                return false;
            }
            if(highestId == null) {
                highestId = _participants.get(i).getParticipantId();
            }
            else if(_participants.get(i).getParticipantId().compareTo(highestId) > 0) {
                highestId = _participants.get(i).getParticipantId();
            }
        }

        // All connected; determine host
        if(highestId != null && _myParticipantId != null &&
                highestId.compareTo(_myParticipantId) == 0) {
            _hostPlayer = true;
        }
        else {
            //note: if for some reason host is null, for instance if i am not connected,
            // this will default to false
            _hostPlayer = false;
        }

        return true;
    }

    /**
     * Native code is told the waiting room is about to show before the intent is even requested;
     * if getting the intent fails, no dismissal follows.
     */
    private void launchWaitingRoomUI(Room room) {

        if (_multiplayerClient != null) {
            nativeGPGSWaitingRoomWillShow(_googlePlayGSDeputy);

            _multiplayerClient.getWaitingRoomIntent(room, MIN_ROOM_PLAYERS_FOR_UI)
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent result) {

                            ADMainActivity.getMainActivity().startActivityForResult(result, AD_GPGS_RC_WAITING_ROOM);
                        }
                    });
        }
    }

    private void clearInvitationData() {

        _invitationId = null;
    }

    /**
     * Moves game popups to the bottom centre. This works only once signed in, because the games
     * client exists only then.
     */
    public void setPopupBottom(){
        if (_gamesClient != null) {
            _gamesClient.setGravityForPopups(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * Sends the same payload reliably to every room participant except this player. Each delivery
     * gets its own callback, and only failures reach native code. Does nothing without a
     * multiplayer client or a room.
     */
    public void sendDataToAllPlayers(byte []messageData) {
        //send the message to all the peers
        boolean connected = playerLoggedIn();


        ADLog.i(this, "asapppipe","sendDataToAllPlayers() called with data " +
                        messageData + " and connected " +
                        connected + " from participant " + _myParticipantId);

        if (_multiplayerClient != null && _roomId != null) {
            // Sends one message per opponent, so a two-player match sends exactly one.
            for (Participant p : _participants) {
                if (!p.getParticipantId().equals(_myParticipantId)) {

                    ADLog.i(this, "asapppipe","sendDataToAllPlayers() actually sending data to " +
                                    "participant " + p.getParticipantId());

                    _multiplayerClient.sendReliableMessage(messageData,
                            _roomId, p.getParticipantId(),
                            new ADSentMessagecallback());
                }
            }
        }
    }

    private void disconnectClient() {
    }
}
