/*
 * Wraps an Android EditText as a single-line text field and reports edits back to native code.
 * Every change to the widget, including creating the EditText itself, is posted through the main
 * activity's runOnUiThread, and most setters check _view for null before using it. Native
 * callbacks go to the handle stored by setTextFieldDeputy and are skipped while it is 0. Per-edit
 * reports flow through the TextWatcher, which is attached only while the field has focus; the Done
 * action or the Enter key sends the current text.
 */
package com.dalbetro.japppipe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class ADTextField extends ADView implements TextWatcher, TextView.OnEditorActionListener, View.OnFocusChangeListener {

    /**
     * Last text set through setText or read through getText; getText reads the widget, not this
     * value.
     */
    private String _text = null;
    /**
     * Opaque handle passed back to the native callbacks; 0 means no callbacks are made.
     */
    private long _textFieldDeputy = 0;

    public ADTextField() {
        super();

        // The EditText is built on the UI thread; called from another thread, the constructor
        // returns before it exists.
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initWithNativeView(new EditText(ADMainActivity.getMainActivity()));
            }
        });

    }

    public ADTextField(int x, int y, int width, int height) {
        this();

        // From another thread, the runnable that setFrame posts is queued after the one that
        // creates the EditText, so the view is in place when it runs.
        setFrame(x, y, width, height);
    }

    protected void initWithNativeView(final EditText editText) {
        super.initWithNativeView(editText);

        // The field registers itself as the focus and editor-action listener; attaching the text
        // watcher is left to onFocusChange.
        final ADTextField focusListener = this;
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _view.setFocusable(true);
                _view.setOnFocusChangeListener(focusListener);
                _view.setBackgroundColor(Color.TRANSPARENT);
                editText.setOnEditorActionListener(focusListener);
                // Plain text input with no flags; setAutoCorrection and setAutoCompletion later
                // set or clear single flag bits on this type.
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setTypeface(Typeface.SANS_SERIF);
                editText.setIncludeFontPadding(false);

                editText.setLines(1);
            }
        });


    }

    public void setTextFieldDeputy(final long textFieldDeputy) {
        _textFieldDeputy = textFieldDeputy;
    }

    @Override
    public void setFrame(int x, int y, final int width, int height) {
        // Java EditText has a lot of padding, and can't change it except by
        // creating a custom widget.  So we subtly shift the origin up and
        // enlarge the height to adjust.
        int extraHeight = (int)(height * 0.5);
        // With y 100 and height 40, extraHeight is 20, frameY is 90 and frameHeight is 60: the
        // frame grows by a quarter of the height above and below.
        int frameY = (int)(y-(.25*height));
        int frameHeight = height + extraHeight;

        super.setFrame(x, frameY, width, frameHeight);

        ADLog.i(this, "asapppipe", "Setting frame x + " + x + " y " + y + " w " + width + " h " + height);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The requested width becomes only a minimum, so the widget can still grow wider.
                if (_view != null) {
                    ((EditText)_view).setMinWidth(width);
                }
            }
        };

        _mainActivity.runOnUiThread(runnable);
    }

    public void setText(final String text) {
        final ADTextField watcher = this;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                _text = text;
                // The watcher is removed first, so this programmatic change does not reach
                // nativeTextFieldDidEditText.
                if (_view != null) {
                    ((EditText)_view).removeTextChangedListener(watcher);
                    // Null clears the field; setTextKeepState keeps the cursor position.
                    if (text != null) {
                        ((EditText)_view).setTextKeepState(text, TextView.BufferType.EDITABLE);
                    } else {
                        ((EditText)_view).setTextKeepState("", TextView.BufferType.EDITABLE);
                    }

                    // The watcher is there only while the field has focus; put it back only then.
                    if (_view.hasFocus()) {
                        ((EditText)_view).addTextChangedListener(watcher);
                    }
                }
            }


        };

        _mainActivity.runOnUiThread(runnable);
    }

    public String getText() {
        if (_view != null) {
            // Read straight from the widget on the calling thread, not posted to the UI thread,
            // and cached in _text; the result is null while there is no view.
            _text = ((EditText)_view).getText().toString();
            return _text;
        }

        return null;
    }

    public void setFontSize(final int size) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (_view != null) {
                    ((EditText)_view).setTextSize(size);
                }
            }
        };

        _mainActivity.runOnUiThread(runnable);
    }

    public void setAutoCorrection(final boolean autoCorrection) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (_view != null) {
                    // Only the auto-correct bit is set or cleared; the other input-type bits are
                    // kept.
                    if (autoCorrection) {
                        ((EditText)_view).setInputType(((EditText)_view).getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                    } else {
                        ((EditText)_view).setInputType(((EditText)_view).getInputType() & (~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT));
                    }
                }
            }
        };

        _mainActivity.runOnUiThread(runnable);
    }

    public void setAutoCompletion(final boolean autoCompletion) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (_view != null) {
                    // Only the auto-complete bit changes; the rest of the input type is kept.
                    if (autoCompletion) {
                        ((EditText)_view).setInputType(((EditText)_view).getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                    } else {
                        ((EditText)_view).setInputType(((EditText)_view).getInputType() & (~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE));
                    }
                }
            }
        };

        _mainActivity.runOnUiThread(runnable);
    }

    public void setTextColour(final int r, final int g, final int b, final int a) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ((EditText)_view).setTextColor(colorFromRGBA(r, g, b, a));
            }
        };

        _mainActivity.runOnUiThread(runnable);
    }

    public void requestFocus() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (_view != null) {
                    _view.requestFocus();
                    InputMethodManager imm = (InputMethodManager) ADMainActivity.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_IMPLICIT asks for the soft keyboard without forcing it.
                    imm.showSoftInput(_view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };

        _mainActivity.runOnUiThread(runnable);
    }

    public void dismissFocus() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (_view != null) {
                    _view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) ADMainActivity.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden through the window token of this field's view.
                    imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
                }
            }
        };

        _mainActivity.runOnUiThread(runnable);
    }

    /*
     * TextWatcher Interface.
     */
    @Override
    public void afterTextChanged(Editable s) {
        ADLog.v(this, "asapppipe", "afterTextChanged");
        // Called for every edit while the watcher is attached; native code receives only the
        // handle, not the text.
        if (_textFieldDeputy != 0) {
            nativeTextFieldDidEditText(_textFieldDeputy);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        ADLog.v(this, "asapppipe", "beforeTextChanged");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        ADLog.v(this, "asapppipe", "onTextChanged");
    }

    /*
     * TextView.OnEditorActionListener Interface.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only events from this field's own EditText are handled.
        if (v != _view) { return false; }

        // Either the IME Done action or an Enter key event counts as submitting; anything else is
        // left to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            ADLog.v(this, "asapppipe", "Received onEditorAction IME_ACTION_DONE");
        } else if (event != null &&  event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            ADLog.v(this, "asapppipe", "Received onEditorAction KEYCODE_ENTER");
        } else {
            return false;
        }

        if (_textFieldDeputy != 0) {
            // The submitted text is read fresh from the widget through getText.
            nativeTextFieldDidEnterText(_textFieldDeputy, getText());
        }

        // False even after reporting, so the editor's default handling of the action still runs.
        return false;
    }

    /*
     * OnFocusChangeListener interface
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        ADLog.v(this, "asapppipe", "onFocusChange with value: " + hasFocus);
        // Text changes are reported only while this field has focus; on focus loss the watcher is
        // removed.
        if (v == _view && hasFocus) {
            ((EditText)_view).addTextChangedListener(this);
        } else {
            ((EditText)_view).removeTextChangedListener(this);
        }
    }


    /**
     * Implemented in native code and bound through JNI; each receives the handle set by
     * setTextFieldDeputy.
     */
    public native void nativeTextFieldDidEditText(long textFieldDeputy);
    public native void nativeTextFieldDidEnterText(long textFieldDeputy, String text);
}
