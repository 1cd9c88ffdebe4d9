/*
 * Stand-in for the AdMob SDK's AdRequest (an ad service cannot be had here): keeps its test
 * devices and one network extras bundle per adapter class.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdRequest
{
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Set<String> _testDevices;
    private final Map<Class<?>, Bundle> _networkExtras;

    private AdRequest(Builder builder)
    {
        _testDevices = new HashSet<String>(builder._testDevices);
        _networkExtras = new HashMap<Class<?>, Bundle>(builder._networkExtras);
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass)
    {
        return _networkExtras.get(adapterClass);
    }

    /**
     * Takes a device id and checks it against the added ids, where the SDK's isTestDevice takes a
     * Context and checks the running device.
     */
    public boolean isTestDevice(String deviceId)
    {
        return _testDevices.contains(deviceId);
    }

    public static class Builder
    {
        private final Set<String> _testDevices = new HashSet<String>();
        private final Map<Class<?>, Bundle> _networkExtras = new HashMap<Class<?>, Bundle>();

        public Builder addTestDevice(String deviceId)
        {
            _testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras)
        {
            _networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest(this);
        }
    }
}
