/*
 * Android activity that loads the native tripeaks-lib library, then leaves all setup to
 * ADMainActivity.
 */
package com.dalbetro.tripeaks;

import android.os.Bundle;

import com.dalbetro.japppipe.ADMainActivity;

public class TPMainActivity extends ADMainActivity {

    static {
        // Runs once when the class loads, before any instance is created.
        System.loadLibrary("tripeaks-lib");
    }

    public TPMainActivity() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
