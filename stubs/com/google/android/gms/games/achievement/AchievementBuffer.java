/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementBuffer
{
    private final List<Achievement> _achievements;

    /**
     * Copies the given list here; the real buffer wraps a DataHolder.
     */
    public AchievementBuffer(List<Achievement> achievements)
    {
        _achievements = new ArrayList<Achievement>(achievements);
    }

    public int getCount()
    {
        return _achievements.size();
    }

    public Achievement get(int position)
    {
        return _achievements.get(position);
    }

    public void release()
    {
        _achievements.clear();
    }
}
