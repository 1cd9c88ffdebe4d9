/*
 * Checks ADString's searching, replacing, appending and parsing. It then checks loading with true
 * from assets and with false from private files, and writing to private files.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADStringTest
{
    @Test
    public void searchesReplacesAppendsAndParses()
    {
        ADString s = new ADString("red card, black card");
        assertEquals(4, s.indexOfString("card"));
        assertEquals(16, s.indexOfStringBackSearch(new ADString("card")));
        assertEquals(16, s.indexOfString(new ADString("card"), 5));
        // Offsets from a start index are relative: searching from 10, "card" at 16 is returned as
        // 6.
        assertEquals(6, s.indexOfString(new ADString("card"), 10, -1));
        // The window 4 to 7 holds 'a' at 5, returned as 1.
        assertEquals(1, s.indexOfCharacter('a', 4, 4));
        // Searching backwards over 10 to 14, the last 'c' is at 13, returned as 3.
        assertEquals(3, s.indexOfCharacterBackSearch('c', 10, 5));
        assertEquals('b', s.characterAtIndex(10));
        assertEquals("black", s.subString(10, 5).toString());
        // Length -1 runs to the end.
        assertEquals("card", s.subString(16, -1).toString());
        assertTrue(s.startsWith("red") && !s.startsWith("red card, black card!"));
        assertTrue(s.isEqualToString("RED CARD, BLACK CARD", true) && !s.isEqualToString("RED CARD, BLACK CARD"));

        // Returns the count, 2, and the inserted text is not searched again even though it
        // contains "card".
        assertEquals(2, s.replaceStrings(new ADString("card"), new ADString("cards and card")));
        assertEquals("red cards and card, black cards and card", s.toString());
        assertEquals(7, s.replaceStringWithCharacter(new ADString(" "), '_'));
        assertEquals("red_cards_and_card,_black_cards_and_card", s.toString());

        ADString n = new ADString(8);
        n.appendInt(-12);
        n.appendHex(255);
        n.appendString(";");
        n.appendFloat(3.14159f, 2);
        n.appendSubString(new ADString("xyz"), 1, 1);
        // Hex is lowercase, 3.14159 keeps 2 decimals, and the substring of "xyz" at 1 with length
        // 1 is "y".
        assertEquals("-12ff;3.14y", n.toString());
        assertEquals(42, new ADString("42").intValue());
        assertEquals(2.5, new ADString("2.5").doubleValue(), 0);
        assertEquals(2.5f, new ADString(new byte[] { '2', '.', '5' }).floatValue(), 0);
    }

    @Test
    public void loadsFromAssetsThenPrivateFilesAndWritesPrivateFiles()
    {
        Robolectric.buildActivity(EngineActivity.class).setup();

        ADString fromAsset = new ADString(new ADString("strings.txt"), true);
        assertTrue(fromAsset.loaded());
        assertEquals("Hello, TriPeaks\n", fromAsset.toString());

        // The file is not among the assets, so an asset load fails before it is written.
        assertFalse(new ADString(new ADString("save.txt"), true).loaded());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++)
        {
            // 200 lines holding a non-ASCII character must round-trip unchanged.
            text.append("score ").append(i).append(" é\n");
        }
        new ADString(text.toString()).writeToFile(new ADString("save.txt"));
        ADString saved = new ADString(new ADString("save.txt"), false);
        assertTrue(saved.loaded());
        assertEquals(text.toString(), saved.toString());
    }
}
