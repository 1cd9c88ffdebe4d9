/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 * The activation hint is the launching intent's extras when they hold an "invitation"; the
 * gravity for popups is kept.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient
{
    private final Activity _activity;
    private int _gravityForPopups;

    GamesClient(Activity activity)
    {
        _activity = activity;
    }

    public Task<Bundle> getActivationHint()
    {
        Bundle extras = _activity.getIntent().getExtras();
        return Tasks.forResult((extras != null && extras.containsKey("invitation")) ? extras : null);
    }

    public Task<Void> setGravityForPopups(int gravity)
    {
        // Only stored here, since no popup is ever shown.
        _gravityForPopups = gravity;
        return Tasks.forResult(null);
    }
}
