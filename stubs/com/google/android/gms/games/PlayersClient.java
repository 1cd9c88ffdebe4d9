/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient
{
    private final Player _player;

    PlayersClient(Player player)
    {
        _player = player;
    }

    public Task<Player> getCurrentPlayer()
    {
        if (!StandInGameServer.reachable())
        {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR)));
        }
        return Tasks.forResult(_player);
    }
}
