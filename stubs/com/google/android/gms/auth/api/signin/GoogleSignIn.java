/*
 * Stand-in for Google sign-in (sign-in cannot succeed here without Google Play services). One
 * account at a time is signed in, for the whole process. The sign-in screen is the plain intent
 * of GoogleSignInClient.getSignInIntent; its result names the chosen account in the extra
 * "authAccount", and no result, or one without a name, is a cancelled sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn
{
    public static final String EXTRA_ACCOUNT_NAME = "authAccount";

    /**
     * Kept only in memory, so it ends with the process, while Google sign-in keeps it across
     * restarts.
     */
    private static GoogleSignInAccount _signedInAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        return new GoogleSignInClient();
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        return _signedInAccount;
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        String name = (data != null) ? data.getStringExtra(EXTRA_ACCOUNT_NAME) : null;
        if (name == null || name.isEmpty())
        {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        _signedInAccount = new GoogleSignInAccount(name);
        return Tasks.forResult(_signedInAccount);
    }

    static synchronized void signOut()
    {
        _signedInAccount = null;
    }
}
