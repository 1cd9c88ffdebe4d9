/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 */
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage
{
    private final String _senderParticipantId;
    private final byte[] _messageData;

    public RealTimeMessage(String senderParticipantId, byte[] messageData)
    {
        _senderParticipantId = senderParticipantId;
        _messageData = messageData;
    }

    public String getSenderParticipantId()
    {
        return _senderParticipantId;
    }

    public byte[] getMessageData()
    {
        return _messageData;
    }
}
