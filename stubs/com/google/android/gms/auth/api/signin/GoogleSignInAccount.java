/*
 * Stand-in for a Google account signed in to this app (sign-in cannot succeed here without
 * Google Play services): the account's name, as the sign-in screen gives it.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
    private final String _email;

    GoogleSignInAccount(String email)
    {
        _email = email;
    }

    public String getEmail()
    {
        return _email;
    }
}
