/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 * The invitation inbox is a plain intent that lists the player's pending invitations in the
 * extra "invitations"; its result, given by the host, holds the chosen one as "invitation".
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class InvitationsClient
{
    public static final String ACTION_SHOW_INVITATIONS = "com.google.android.gms.games.SHOW_INVITATIONS";

    private final Player _player;

    InvitationsClient(Player player)
    {
        _player = player;
    }

    public Task<Void> registerInvitationCallback(InvitationCallback callback)
    {
        StandInGameServer.registerInvitationCallback(_player, callback, true);
        return Tasks.forResult(null);
    }

    public Task<Boolean> unregisterInvitationCallback(InvitationCallback callback)
    {
        return Tasks.forResult(StandInGameServer.registerInvitationCallback(_player, callback, false));
    }

    public Task<Intent> getInvitationInboxIntent()
    {
        return Tasks.forResult(new Intent(ACTION_SHOW_INVITATIONS)
                .putParcelableArrayListExtra("invitations", StandInGameServer.pendingInvitations(_player)));
    }
}
