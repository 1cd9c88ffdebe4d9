/*
 * Renders text with ADStringRenderer into bitmaps under Robolectric's native graphics and checks
 * where the ink lands by its bounding box. render fixes a 200 by 60 bitmap, size 16, and white
 * text with a red shadow offset by the same amount both ways. ink scans every pixel for nonzero
 * alpha.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ADStringRendererTest
{
    /**
     * Alignment codes as renderString takes them in these tests.
     */
    private static final int LEFT = 0, CENTER = 1, RIGHT = 2;

    /**
     * shadow is passed as both offsets, and lines is the line limit that the wrapping tests vary.
     */
    private static Bitmap render(String text, String font, int alignment, int lines, float shadow)
    {
        return ADStringRenderer.renderString(text, 200, 60, font, 16, alignment, 255, 255, 255, 255,
                shadow, shadow, 255, 0, 0, 255, lines, 125);
    }

    /** {first, last} column, then {first, last} row, that hold any ink. */
    private static int[] ink(Bitmap bitmap)
    {
        // Minimums start past the edge and maximums at -1, so a blank bitmap returns {width, -1,
        // height, -1}.
        int[] box = { bitmap.getWidth(), -1, bitmap.getHeight(), -1 };
        for (int y = 0; y < bitmap.getHeight(); y++)
        {
            for (int x = 0; x < bitmap.getWidth(); x++)
            {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0)
                {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.max(box[1], x);
                    box[2] = Math.min(box[2], y);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    @Test
    public void drawsOneLineAlignedLeftCentredOrRight()
    {
        int[] left = ink(render("Ag", "Helvetica", LEFT, 1, 0));
        int[] center = ink(render("Ag", "Helvetica-Bold", CENTER, 1, 0));
        int[] right = ink(render("Ag", "Helvetica", RIGHT, 1, 0));

        // Left ink begins within 5 columns of the edge, centred ink has its middle within 5 of
        // column 100, and right ink ends past column 195.
        assertTrue(left[0] < 5 && left[1] < 40);
        assertTrue(Math.abs((center[0] + center[1]) / 2 - 100) < 5);
        assertTrue(right[1] > 195 && right[0] > 160);
        // The one line stays between rows 15 and 45 of the 60.
        assertTrue(left[2] > 15 && left[3] < 45);
        // Null text and a zero width each give null instead of a bitmap.
        assertNull(ADStringRenderer.renderString(null, 200, 60, "Helvetica", 16, LEFT, 0, 0, 0, 255, 0, 0, 0, 0, 0, 0));
        assertNull(ADStringRenderer.renderString("Ag", 0, 60, "Helvetica", 16, LEFT, 0, 0, 0, 255, 0, 0, 0, 0, 0, 0));
    }

    @Test
    public void drawsAShadowInItsOwnColour()
    {
        Bitmap plain = render("Ag", "Helvetica", LEFT, 1, 0);
        Bitmap shadowed = render("Ag", "Helvetica", LEFT, 1, 3);
        // A 3-pixel offset pushes the lowest ink row down.
        assertTrue(ink(shadowed)[3] > ink(plain)[3]);
        boolean red = false;
        for (int x = 0; x < 200 && !red; x++)
        {
            for (int y = 0; y < 60 && !red; y++)
            {
                int pixel = shadowed.getPixel(x, y);
                // Strong red with little green marks a shadow pixel, since the text itself is
                // white.
                red = Color.alpha(pixel) > 0 && Color.red(pixel) > 200 && Color.green(pixel) < 50;
            }
        }
        assertTrue(red);
    }

    @Test
    public void wrapsWordsOntoMoreLinesAndTakesAFontFromTheAssets()
    {
        // The font path is read from the activity's assets, so an activity must be set up first.
        Robolectric.buildActivity(EngineActivity.class).setup();
        String text = "clear the peaks to win the round";
        int[] one = ink(render(text, "fonts/DejaVuSansMono-Oblique.ttf", CENTER, 1, 0));
        int[] wrapped = ink(render(text, "fonts/DejaVuSansMono-Oblique.ttf", CENTER, 3, 0));

        // On one line the sentence reaches both edges.
        assertTrue(one[0] < 5 && one[1] > 195);
        // With three lines allowed, the block is over twice as tall and narrower than the bitmap.
        assertTrue(wrapped[3] - wrapped[2] > 2 * (one[3] - one[2]));
        assertTrue(wrapped[1] - wrapped[0] < 200);
        int[] fits = ink(render("Ag", "fonts/DejaVuSansMono-Oblique.ttf", LEFT, 3, 0));
        // Text that fits on one line starts on the same row whatever the limit.
        assertEquals(ink(render("Ag", "fonts/DejaVuSansMono-Oblique.ttf", LEFT, 1, 0))[2], fits[2]);
    }

    private static Bitmap wrapped(int height, int lines)
    {
        // 150 wide at size 20, so this sentence must wrap.
        return ADStringRenderer.renderString("Clear three peaks again bonus cards", 150, height, "Helvetica", 20, LEFT,
                255, 255, 255, 255, 0, 0, 0, 0, 0, 0, lines, 125);
    }

    @Test
    public void keepsWrappedLinesCentredInsideTheBitmapFlushLeftAndWithinTheirLimit()
    {
        Bitmap three = wrapped(80, 3);
        int[] box = ink(three);
        // Three lines fit inside 80 rows with blank rows above and below.
        assertTrue(box[2] > 0 && box[3] < 79);
        // An 8-row strip from the top ink row starts within 3 columns of the left edge.
        assertTrue(ink(Bitmap.createBitmap(three, 0, box[2], 150, 8))[0] < 3);
        int[] unlimited = ink(wrapped(160, 0));
        // With a limit of 0, the gaps above and below differ by under 15 rows, so the block sits
        // centred.
        assertTrue(Math.abs(unlimited[2] - (159 - unlimited[3])) < 15);
        int[] two = ink(wrapped(80, 2));
        // A limit of 2 keeps the block under 50 rows tall.
        assertTrue(two[3] - two[2] < 50);
    }
}
