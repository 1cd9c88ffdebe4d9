/*
 * Stand-in for the Google Play Games servers, which cannot be had here: one plain in-memory
 * server for every client in the process.
 * - A player per signed-in account: its id is given in order of first sign-in, its display name
 *   is the account name before any "@".
 * - Leaderboards keep every submission; a time span ranks each player's best score within the
 *   last day, the last week or all time, highest first.
 * - Achievements are kept per player with their state; a reveal never hides an unlocked one.
 * - Real-time rooms match players of this process: an auto-match create joins a waiting
 *   auto-match room of another player or opens one; a create with invitees sends each an
 *   Invitation, which a join accepts. Once a room holds everyone, each side hears
 *   onConnectedToRoom, onRoomConnected and onPeersConnected. Reliable messages go to the other
 *   participant's listener. Leaving gives the leaver onLeftRoom and the others onPeerLeft and
 *   onPeersDisconnected.
 * Room and message events reach their callbacks on the main thread.
 * While setReachable(false) holds, as offline, loading the current player fails with a network
 * error.
 */
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInGameServer
{
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final Handler _main = new Handler(Looper.getMainLooper());
    private static final Map<String, Player> _players = new HashMap<String, Player>();
    private static final Map<String, List<Submission>> _leaderboards = new HashMap<String, List<Submission>>();
    private static final Map<Player, Map<String, Integer>> _achievements = new HashMap<Player, Map<String, Integer>>();
    private static final Map<Player, Set<InvitationCallback>> _invitationCallbacks = new HashMap<Player, Set<InvitationCallback>>();
    private static final Map<String, Invitation> _invitations = new LinkedHashMap<String, Invitation>();
    private static final Map<String, Player> _invitees = new HashMap<String, Player>();
    private static final Map<String, ServerRoom> _invitationRooms = new HashMap<String, ServerRoom>();
    private static final Map<String, ServerRoom> _rooms = new LinkedHashMap<String, ServerRoom>();
    private static int _lastId = 0;
    private static boolean _reachable = true;

    private StandInGameServer()
    {
    }

    private static String nextId(String prefix)
    {
        return String.format("%s%06d", prefix, ++_lastId);
    }

    static synchronized Player player(GoogleSignInAccount account)
    {
        Player player = _players.get(account.getEmail());
        if (player == null)
        {
            String name = account.getEmail();
            // Here ids come from the shared counter, and names are the account name up to any "@";
            // Play Games assigns its own player ids and names.
            player = new Player(nextId("g"), name.contains("@") ? name.substring(0, name.indexOf('@')) : name);
            _players.put(name, player);
        }
        return player;
    }

    public static synchronized void setReachable(boolean reachable)
    {
        _reachable = reachable;
    }

    static synchronized boolean reachable()
    {
        return _reachable;
    }

    // Leaderboards

    private static final class Submission
    {
        final Player player;
        final long score;
        final long time;

        Submission(Player player, long score)
        {
            this.player = player;
            this.score = score;
            this.time = System.currentTimeMillis();
        }
    }

    private static long spanStart(int timeSpan)
    {
        long now = System.currentTimeMillis();
        // Daily and weekly spans here are rolling windows of 24 hours and 7 days counted back from
        // now, whereas Play Games resets them at fixed times.
        if (timeSpan == LeaderboardVariant.TIME_SPAN_DAILY)
        {
            return now - DAY_MILLIS;
        }
        return (timeSpan == LeaderboardVariant.TIME_SPAN_WEEKLY) ? now - 7 * DAY_MILLIS : Long.MIN_VALUE;
    }

    static synchronized ScoreSubmissionData submitScore(String leaderboardId, Player player, long score)
    {
        ScoreSubmissionData.Result[] results = new ScoreSubmissionData.Result[3];
        for (int span = 0; span < results.length; span++)
        {
            Long best = bestScores(leaderboardId, span).get(player);
            results[span] = new ScoreSubmissionData.Result(score, best == null || score > best);
        }
        List<Submission> submissions = _leaderboards.get(leaderboardId);
        if (submissions == null)
        {
            submissions = new ArrayList<Submission>();
            _leaderboards.put(leaderboardId, submissions);
        }
        submissions.add(new Submission(player, score));
        return new ScoreSubmissionData(leaderboardId, results);
    }

    private static Map<Player, Long> bestScores(String leaderboardId, int timeSpan)
    {
        Map<Player, Long> best = new LinkedHashMap<Player, Long>();
        List<Submission> submissions = _leaderboards.get(leaderboardId);
        long start = spanStart(timeSpan);
        for (Submission submission : (submissions != null) ? submissions : Collections.<Submission>emptyList())
        {
            Long current = best.get(submission.player);
            if (submission.time >= start && (current == null || submission.score > current))
            {
                best.put(submission.player, submission.score);
            }
        }
        return best;
    }

    /**
     * Every player's best score in the span, highest first, ranked from 1.
     */
    static synchronized List<LeaderboardScore> ranking(String leaderboardId, int timeSpan)
    {
        List<Map.Entry<Player, Long>> entries = new ArrayList<Map.Entry<Player, Long>>(bestScores(leaderboardId, timeSpan).entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Player, Long>>() {
            @Override
            public int compare(Map.Entry<Player, Long> a, Map.Entry<Player, Long> b) {
                return Long.compare(b.getValue(), a.getValue());
            }
        });
        List<LeaderboardScore> ranking = new ArrayList<LeaderboardScore>();
        for (Map.Entry<Player, Long> entry : entries)
        {
            ranking.add(new LeaderboardScore(ranking.size() + 1, entry.getValue(), entry.getKey()));
        }
        return ranking;
    }

    // Achievements

    private static Map<String, Integer> achievementStates(Player player)
    {
        Map<String, Integer> states = _achievements.get(player);
        if (states == null)
        {
            states = new LinkedHashMap<String, Integer>();
            _achievements.put(player, states);
        }
        return states;
    }

    static synchronized List<Achievement> achievements(Player player)
    {
        List<Achievement> achievements = new ArrayList<Achievement>();
        for (Map.Entry<String, Integer> entry : achievementStates(player).entrySet())
        {
            achievements.add(new Achievement(entry.getKey(), entry.getValue()));
        }
        return achievements;
    }

    static synchronized void unlock(Player player, String achievementId)
    {
        // Any id is stored as unlocked here, even one the game never defined; Play Games fails for
        // ids that are not set up for the game.
        achievementStates(player).put(achievementId, Achievement.STATE_UNLOCKED);
    }

    static synchronized void reveal(Player player, String achievementId)
    {
        Map<String, Integer> states = achievementStates(player);
        if (!states.containsKey(achievementId) || states.get(achievementId) == Achievement.STATE_HIDDEN)
        {
            states.put(achievementId, Achievement.STATE_REVEALED);
        }
    }

    // Invitations

    static synchronized boolean registerInvitationCallback(Player player, InvitationCallback callback, boolean register)
    {
        Set<InvitationCallback> callbacks = _invitationCallbacks.get(player);
        if (callbacks == null)
        {
            // a set: registering a callback again changes nothing
            callbacks = new LinkedHashSet<InvitationCallback>();
            _invitationCallbacks.put(player, callbacks);
        }
        return register ? callbacks.add(callback) : callbacks.remove(callback);
    }

    static synchronized ArrayList<Invitation> pendingInvitations(Player player)
    {
        ArrayList<Invitation> pending = new ArrayList<Invitation>();
        for (Invitation invitation : _invitations.values())
        {
            if (_invitees.get(invitation.getInvitationId()) == player)
            {
                pending.add(invitation);
            }
        }
        return pending;
    }

    // Rooms

    private static final class Member
    {
        final Player player;
        final RoomConfig config;
        final String participantId = nextId("p_");
        boolean connected = false;

        Member(Player player, RoomConfig config)
        {
            this.player = player;
            this.config = config;
        }

        Participant participant()
        {
            return new Participant(participantId, player.getPlayerId(), player.getDisplayName(), connected);
        }
    }

    private static final class ServerRoom
    {
        final String roomId = nextId("room_");
        final int size;
        final boolean autoMatching;
        final List<Member> members = new ArrayList<Member>();
        boolean closed = false;

        ServerRoom(int size, boolean autoMatching)
        {
            this.size = size;
            this.autoMatching = autoMatching;
        }

        Room snapshot()
        {
            ArrayList<Participant> participants = new ArrayList<Participant>();
            for (Member member : members)
            {
                participants.add(member.participant());
            }
            return new Room(roomId, participants);
        }

        Member member(Player player, String participantId, RoomConfig config)
        {
            for (Member member : members)
            {
                if (member.player == player || member.participantId.equals(participantId) || member.config == config)
                {
                    return member;
                }
            }
            return null;
        }

        boolean open()
        {
            return !closed && members.size() < size;
        }
    }

    static synchronized void create(Player player, RoomConfig config)
    {
        ArrayList<String> invited = config.getInvitedPlayerIds();
        ServerRoom room = null;
        if (invited.isEmpty() && config.getAutoMatchCriteria() != null)
        {
            for (ServerRoom waiting : _rooms.values())
            {
                if (waiting.autoMatching && waiting.open() && waiting.member(player, null, null) == null)
                {
                    room = waiting;
                    break;
                }
            }
        }
        if (room == null)
        {
            int autoMatched = (config.getAutoMatchCriteria() != null) ? config.getAutoMatchCriteria().getInt(RoomConfig.EXTRA_MAX_AUTOMATCH_PLAYERS) : 0;
            room = new ServerRoom(1 + invited.size() + autoMatched, invited.isEmpty());
            _rooms.put(room.roomId, room);
        }
        Member creator = new Member(player, config);
        room.members.add(creator);
        postRoomCreated(config, room.snapshot(), true);

        for (String playerId : invited)
        {
            for (Player invitee : _players.values())
            {
                if (invitee.getPlayerId().equals(playerId))
                {
                    invite(room, creator, invitee);
                }
            }
        }
        connectIfFull(room);
    }

    private static void invite(ServerRoom room, Member inviter, Player invitee)
    {
        final Invitation invitation = new Invitation(nextId("inv_"), inviter.participant());
        _invitations.put(invitation.getInvitationId(), invitation);
        _invitees.put(invitation.getInvitationId(), invitee);
        _invitationRooms.put(invitation.getInvitationId(), room);
        Set<InvitationCallback> callbacks = _invitationCallbacks.get(invitee);
        for (final InvitationCallback callback : (callbacks != null) ? new ArrayList<InvitationCallback>(callbacks) : Collections.<InvitationCallback>emptyList())
        {
            _main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onInvitationReceived(invitation);
                }
            });
        }
    }

    static synchronized void join(Player player, RoomConfig config)
    {
        String invitationId = config.getInvitationId();
        ServerRoom room = _invitationRooms.remove(invitationId);
        _invitations.remove(invitationId);
        _invitees.remove(invitationId);
        if (room == null || !room.open())
        {
            postRoomCreated(config, null, false);
            return;
        }
        room.members.add(new Member(player, config));
        postRoomCreated(config, room.snapshot(), false);
        connectIfFull(room);
    }

    private static void postRoomCreated(final RoomConfig config, final Room room, final boolean created)
    {
        final int status = (room != null) ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID;
        _main.post(new Runnable() {
            @Override
            public void run() {
                if (created)
                {
                    config.getRoomUpdateCallback().onRoomCreated(status, room);
                }
                else
                {
                    config.getRoomUpdateCallback().onJoinedRoom(status, room);
                }
            }
        });
    }

    private static void connectIfFull(ServerRoom room)
    {
        if (room.members.size() < room.size)
        {
            return;
        }
        for (Member member : room.members)
        {
            member.connected = true;
        }
        final Room snapshot = room.snapshot();
        for (final Member member : room.members)
        {
            final List<String> peers = new ArrayList<String>();
            for (Member other : room.members)
            {
                if (other != member)
                {
                    peers.add(other.participantId);
                }
            }
            _main.post(new Runnable() {
                @Override
                public void run() {
                    if (member.config.getRoomStatusUpdateCallback() != null)
                    {
                        member.config.getRoomStatusUpdateCallback().onConnectedToRoom(snapshot);
                    }
                    member.config.getRoomUpdateCallback().onRoomConnected(GamesStatusCodes.STATUS_OK, snapshot);
                    if (member.config.getRoomStatusUpdateCallback() != null)
                    {
                        member.config.getRoomStatusUpdateCallback().onPeersConnected(snapshot, peers);
                    }
                }
            });
        }
    }

    static synchronized void leave(RoomConfig config, final String roomId)
    {
        ServerRoom room = _rooms.get(roomId);
        final Member leaver = (room != null) ? room.member(null, null, config) : null;
        if (leaver == null)
        {
            throw new IllegalStateException("Not in room " + roomId);
        }
        room.members.remove(leaver);
        room.closed |= leaver.connected;
        if (room.members.isEmpty())
        {
            _rooms.remove(roomId);
        }
        _main.post(new Runnable() {
            @Override
            public void run() {
                leaver.config.getRoomUpdateCallback().onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
            }
        });
        final Room snapshot = room.snapshot();
        final List<String> left = Collections.singletonList(leaver.participantId);
        for (final Member member : room.members)
        {
            _main.post(new Runnable() {
                @Override
                public void run() {
                    if (member.config.getRoomStatusUpdateCallback() != null)
                    {
                        member.config.getRoomStatusUpdateCallback().onPeerLeft(snapshot, left);
                        if (leaver.connected)
                        {
                            member.config.getRoomStatusUpdateCallback().onPeersDisconnected(snapshot, left);
                        }
                    }
                }
            });
        }
    }

    static synchronized int send(Player sender, byte[] messageData, String roomId, final String recipientId,
                                 final RealTimeMultiplayerClient.ReliableMessageSentCallback callback)
    {
        final int token = ++_lastId;
        ServerRoom room = _rooms.get(roomId);
        Member from = (room != null) ? room.member(sender, null, null) : null;
        final Member to = (room != null) ? room.member(null, recipientId, null) : null;
        final boolean delivered = from != null && to != null && to != from && to.connected;
        final RealTimeMessage message = new RealTimeMessage((from != null) ? from.participantId : null, messageData.clone());
        _main.post(new Runnable() {
            @Override
            public void run() {
                if (delivered && to.config.getOnMessageReceivedListener() != null)
                {
                    to.config.getOnMessageReceivedListener().onRealTimeMessageReceived(message);
                }
                if (callback != null)
                {
                    callback.onRealTimeMessageSent(delivered ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED,
                            token, recipientId);
                }
            }
        });
        return token;
    }
}
