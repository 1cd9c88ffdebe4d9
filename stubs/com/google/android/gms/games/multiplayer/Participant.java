/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 * A player's place in one room, as seen at the time of a room event.
 */
package com.google.android.gms.games.multiplayer;

public class Participant
{
    private final String _participantId;
    private final String _playerId;
    private final String _displayName;
    private final boolean _connectedToRoom;

    public Participant(String participantId, String playerId, String displayName, boolean connectedToRoom)
    {
        _participantId = participantId;
        _playerId = playerId;
        _displayName = displayName;
        _connectedToRoom = connectedToRoom;
    }

    public String getParticipantId()
    {
        return _participantId;
    }

    public String getPlayerId()
    {
        return _playerId;
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public boolean isConnectedToRoom()
    {
        return _connectedToRoom;
    }
}
