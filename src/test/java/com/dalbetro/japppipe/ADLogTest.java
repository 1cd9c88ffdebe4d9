/*
 * Checks that ADLog, as this test build runs it, drops verbose through warning and writes only the
 * error, under the given tag with the caller and " | " before the message.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADLogTest
{
    @Test
    public void onlyErrorsAreLoggedOutsideDebugBuildsWithTheCallerAsPrefix()
    {
        // Clears earlier logs so only these five calls are counted.
        ShadowLog.clear();
        ADLog.v("caller", "tag", "verbose");
        ADLog.d("caller", "tag", "debug");
        ADLog.i("caller", "tag", "info");
        ADLog.w("caller", "tag", "warning");
        ADLog.e("caller", "tag", "error");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("tag");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("caller | error", logs.get(0).msg);
    }
}
