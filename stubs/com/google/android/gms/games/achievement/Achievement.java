/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 * Achievements are only of the standard kind, named by their ids.
 */
package com.google.android.gms.games.achievement;

public class Achievement
{
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String _achievementId;
    private final int _state;

    public Achievement(String achievementId, int state)
    {
        _achievementId = achievementId;
        _state = state;
    }

    public String getAchievementId()
    {
        return _achievementId;
    }

    /**
     * Gives the id; Play Games gives the display name.
     */
    public String getName()
    {
        return _achievementId;
    }

    public String getDescription()
    {
        return "";
    }

    public int getState()
    {
        return _state;
    }

    public int getType()
    {
        return TYPE_STANDARD;
    }

    public int getCurrentSteps()
    {
        return 0;
    }
}
