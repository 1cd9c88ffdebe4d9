/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 */
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class Invitation implements Parcelable
{
    private final String _invitationId;
    private final Participant _inviter;

    /**
     * Holds only an id and an inviter, and the parcel carries only these, while the real
     * Invitation also reports its creation time, type and participants.
     */
    public Invitation(String invitationId, Participant inviter)
    {
        _invitationId = invitationId;
        _inviter = inviter;
    }

    public String getInvitationId()
    {
        return _invitationId;
    }

    public Participant getInviter()
    {
        return _inviter;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_invitationId);
        dest.writeString(_inviter.getParticipantId());
        dest.writeString(_inviter.getPlayerId());
        dest.writeString(_inviter.getDisplayName());
        dest.writeInt(_inviter.isConnectedToRoom() ? 1 : 0);
    }

    public static final Creator<Invitation> CREATOR = new Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel source) {
            String invitationId = source.readString();
            return new Invitation(invitationId, new Participant(source.readString(), source.readString(), source.readString(), source.readInt() != 0));
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}
