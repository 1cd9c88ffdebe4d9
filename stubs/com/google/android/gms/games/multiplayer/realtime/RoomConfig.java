/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 * What a create or join asks for, and where that room's events go.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public final class RoomConfig
{
    public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
    public static final String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
    public static final String EXTRA_EXCLUSIVE_BIT_MASK = "exclusive_bit_mask";

    private final Builder _builder;

    /**
     * Keeps the builder itself rather than copying its fields, so setters called on that builder
     * after build() still change what this config returns, unlike the real config, which takes its
     * values when built.
     */
    private RoomConfig(Builder builder)
    {
        _builder = builder;
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask)
    {
        Bundle criteria = new Bundle();
        criteria.putInt(EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
        criteria.putInt(EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
        criteria.putLong(EXTRA_EXCLUSIVE_BIT_MASK, exclusiveBitMask);
        return criteria;
    }

    public static Builder builder(RoomUpdateCallback roomUpdateCallback)
    {
        return new Builder(roomUpdateCallback);
    }

    public RoomUpdateCallback getRoomUpdateCallback()
    {
        return _builder._roomUpdateCallback;
    }

    public RoomStatusUpdateCallback getRoomStatusUpdateCallback()
    {
        return _builder._roomStatusUpdateCallback;
    }

    public OnRealTimeMessageReceivedListener getOnMessageReceivedListener()
    {
        return _builder._messageReceivedListener;
    }

    public Bundle getAutoMatchCriteria()
    {
        return _builder._autoMatchCriteria;
    }

    /**
     * Returns the builder's own list rather than a String array as the real RoomConfig does, so
     * edits by the caller or later addPlayersToInvite calls show through.
     */
    public ArrayList<String> getInvitedPlayerIds()
    {
        return _builder._invitedPlayerIds;
    }

    public String getInvitationId()
    {
        return _builder._invitationId;
    }

    public static final class Builder
    {
        private final RoomUpdateCallback _roomUpdateCallback;
        private RoomStatusUpdateCallback _roomStatusUpdateCallback;
        private OnRealTimeMessageReceivedListener _messageReceivedListener;
        private Bundle _autoMatchCriteria;
        private final ArrayList<String> _invitedPlayerIds = new ArrayList<String>();
        private String _invitationId;

        private Builder(RoomUpdateCallback roomUpdateCallback)
        {
            _roomUpdateCallback = roomUpdateCallback;
        }

        public Builder setRoomStatusUpdateCallback(RoomStatusUpdateCallback callback)
        {
            _roomStatusUpdateCallback = callback;
            return this;
        }

        public Builder setOnMessageReceivedListener(OnRealTimeMessageReceivedListener listener)
        {
            _messageReceivedListener = listener;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria)
        {
            _autoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds)
        {
            if (playerIds != null)
            {
                _invitedPlayerIds.addAll(playerIds);
            }
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId)
        {
            _invitationId = invitationId;
            return this;
        }

        public RoomConfig build()
        {
            return new RoomConfig(this);
        }
    }
}
