/*
 * Stand-in for Google Play Games, which no registry serves here; see StandInGameServer.
 */
package com.google.android.gms.games;

public class AnnotatedData<T>
{
    private final T _data;

    public AnnotatedData(T data)
    {
        _data = data;
    }

    public T get()
    {
        return _data;
    }
}
