/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 * The achievements screen is a plain intent whose result the host gives.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient
{
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private final Player _player;

    AchievementsClient(Player player)
    {
        _player = player;
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload)
    {
        // This lists only achievements that this player has unlocked or revealed, whereas Play
        // Games lists every achievement the game defines.
        return Tasks.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(StandInGameServer.achievements(_player))));
    }

    public Task<Void> unlockImmediate(String achievementId)
    {
        StandInGameServer.unlock(_player, achievementId);
        return Tasks.forResult(null);
    }

    public Task<Void> revealImmediate(String achievementId)
    {
        StandInGameServer.reveal(_player, achievementId);
        return Tasks.forResult(null);
    }

    public Task<Intent> getAchievementsIntent()
    {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
