/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 * The select-opponents and waiting-room screens are plain intents whose results the host gives;
 * a select-opponents result lists the chosen player ids in the extra "players".
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RealTimeMultiplayerClient
{
    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS_REAL_TIME";
    public static final String ACTION_WAITING_ROOM = "com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM";

    private final Player _player;

    RealTimeMultiplayerClient(Player player)
    {
        _player = player;
    }

    public interface ReliableMessageSentCallback
    {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    public Task<Void> create(RoomConfig config)
    {
        StandInGameServer.create(_player, config);
        return Tasks.forResult(null);
    }

    public Task<Void> join(RoomConfig config)
    {
        StandInGameServer.join(_player, config);
        return Tasks.forResult(null);
    }

    /**
     * Throws when this config is not in the room.
     */
    public Task<Void> leave(RoomConfig config, String roomId)
    {
        StandInGameServer.leave(config, roomId);
        return Tasks.forResult(null);
    }

    public Task<Integer> sendReliableMessage(byte[] messageData, String roomId, String recipientParticipantId, ReliableMessageSentCallback callback)
    {
        return Tasks.forResult(StandInGameServer.send(_player, messageData, roomId, recipientParticipantId, callback));
    }

    public Task<Intent> getSelectOpponentsIntent(int minPlayers, int maxPlayers)
    {
        return Tasks.forResult(new Intent(ACTION_SELECT_OPPONENTS).putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers));
    }

    public Task<Intent> getWaitingRoomIntent(Room room, int minParticipantsToStart)
    {
        return Tasks.forResult(new Intent(ACTION_WAITING_ROOM).putExtra("room_id", room.getRoomId()).putExtra("min_participants_to_start", minParticipantsToStart));
    }
}
