/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 * A room as seen at the time of one room event.
 */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class Room
{
    private final String _roomId;
    private final ArrayList<Participant> _participants;

    public Room(String roomId, ArrayList<Participant> participants)
    {
        _roomId = roomId;
        _participants = participants;
    }

    public String getRoomId()
    {
        return _roomId;
    }

    public ArrayList<Participant> getParticipants()
    {
        return new ArrayList<Participant>(_participants);
    }

    public String getParticipantId(String playerId)
    {
        for (Participant participant : _participants)
        {
            if (participant.getPlayerId().equals(playerId))
            {
                return participant.getParticipantId();
            }
        }
        return null;
    }
}
