/*
 * Stand-in for Google sign-in's options (sign-in cannot succeed here without Google Play
 * services): the games sign-in is the only kind asked for, so they carry nothing.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder
    {
        public Builder(GoogleSignInOptions options)
        {
        }

        /**
         * Ignores the options given to the Builder, unlike the real one.
         */
        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions();
        }
    }
}
