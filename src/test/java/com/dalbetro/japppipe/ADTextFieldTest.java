/*
 * Checks ADTextField, an ADView over an EditText, added to the activity's root view with both
 * native callbacks overridden to record into engine. Tests first set text, font, input flags and
 * colour and read them back. They then check that focus raises the keyboard and that edits and
 * enter reach the engine with the deputy.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADTextFieldTest
{
    private final ADMainActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
    private final List<String> engine = new ArrayList<String>();

    private ADTextField field()
    {
        ADTextField field = new ADTextField(10, 100, 200, 40) {
            @Override public void nativeTextFieldDidEditText(long deputy) { engine.add("edit " + deputy); }
            @Override public void nativeTextFieldDidEnterText(long deputy, String text) { engine.add("enter " + deputy + " " + text); }
        };
        activity.getADRootView().addSubview(field);
        return field;
    }

    @Test
    public void takesAFrameTextFontSizeFlagsAndColour()
    {
        ADTextField field = field();
        EditText text = (EditText) field._view;

        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) text.getLayoutParams();
        // The frame (10, 100, 200, 40) is laid out with top 90 and height 60, so 10 rows are added
        // above and below. The width is also kept as the minimum width.
        assertEquals(Arrays.asList(10, 90, 200, 60), Arrays.asList(frame.leftMargin, frame.topMargin, frame.width, frame.height));
        assertEquals(200, text.getMinWidth());

        field.setText("Player one");
        assertEquals("Player one", field.getText());
        // Null text reads back as empty.
        field.setText(null);
        assertEquals("", field.getText());

        field.setFontSize(20);
        // The size is in sp, so the EditText's pixel size is 20 times scaledDensity.
        assertEquals(20 * activity.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
        field.setAutoCorrection(true);
        field.setAutoCompletion(true);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, text.getInputType());
        field.setAutoCorrection(false);
        // Each flag is added or removed on its own over TYPE_CLASS_TEXT.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, text.getInputType());
        field.setTextColour(0, 128, 255, 255);
        // (0, 128, 255, 255) gives 0xFF0080FF.
        assertEquals(0xFF0080FF, text.getCurrentTextColor());
    }

    @Test
    public void focusShowsTheKeyboardAndTypingAndEnterReachTheEngine()
    {
        ADTextField field = field();
        EditText text = (EditText) field._view;
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);

        field.setText("");
        text.append("a");
        // With no deputy set and no focus, text changes reach nothing.
        assertEquals(Arrays.asList(), engine);

        field.setTextFieldDeputy(5);
        field.requestFocus();
        assertTrue(text.hasFocus());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        text.append("b");
        assertFalse(field.onEditorAction(text, EditorInfo.IME_ACTION_DONE, null));
        // Done and an Enter key each report the whole text and return false; Next reports nothing.
        assertFalse(field.onEditorAction(text, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertFalse(field.onEditorAction(text, EditorInfo.IME_ACTION_NEXT, null));

        field.dismissFocus();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // Only the edit made while focused is reported, once.
        assertEquals(Arrays.asList("edit 5", "enter 5 ab", "enter 5 ab"), engine);
    }
}
