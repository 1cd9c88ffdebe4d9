/*
 * Stand-in for Google sign-in's client (sign-in cannot succeed here without Google Play
 * services): see GoogleSignIn for the account it works on.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient()
    {
    }

    public Intent getSignInIntent()
    {
        // Only the action is set here, so the host must answer it; the library's intent opens
        // Google's own sign-in screen.
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<GoogleSignInAccount> silentSignIn()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        if (account == null)
        {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(account);
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.signOut();
        return Tasks.forResult(null);
    }
}
