package com.fenredor.ktimer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenredor.ktimer.R;

/**
 * Hosts three linked numeric fields (hours, minutes, seconds) driven by an on-screen numpad; the
 * soft keyboard is hidden whenever a field gains focus.
 */
public final class NumpadFragment extends Fragment {

    /**
     * Index order matters to nothing here; listeners are attached by iterating the whole array,
     * and the digit each button means is decided by id in numpadClickListener.
     */
    private static final int[] numpadButtonIds = new int[] {
        R.id.button0, R.id.button1, R.id.button2,
        R.id.button3, R.id.button4, R.id.button5,
        R.id.button6, R.id.button7, R.id.button8,
        R.id.button9
    };

    private static final int[] controlButtonIds = new int[] {
        R.id.btn_hour_up, R.id.btn_hour_down,
        R.id.btn_minutes_up, R.id.btn_minutes_down,
        R.id.btn_seconds_up, R.id.btn_seconds_down,
        R.id.buttonLeft, R.id.buttonRight,
        R.id.button_dzero, R.id.button_thirty,
        R.id.button_bkspc, R.id.buttonDone

    };

    /**
     * Views shown or hidden together as the numpad controls; element 0 is the one
     * areControlsVisible reads, so keep an hour button first.
     */
    private static final int[] inputControlIds = new int[] {
            R.id.btn_hour_up, R.id.btn_hour_down,
            R.id.btn_minutes_up, R.id.btn_minutes_down,
            R.id.btn_seconds_up, R.id.btn_seconds_down,
            R.id.numpad_key_grid
    };

    /**
     * Each field is stored as its own nested Bundle under these keys so the three fields' short
     * inner keys cannot collide.
     */
    private static final String SIS_TAG_ET_HOURS = "com.fenredor.ktimer.fnk.et.h";
    private static final String SIS_TAG_ET_MINUTES = "com.fenredor.ktimer.fnk.et.m";
    private static final String SIS_TAG_ET_SECONDS = "com.fenredor.ktimer.fnk.et.s";
    private static final String SIS_TAG_CONTROLS_VISIBLE = "com.fenredor.ktimer.fnk.v";

    /**
     * Represents a numeric input field that supports a number of digits to
     * joined and inserted when it is manually typed into. Note that {@code
     * NumField} views are not specifically represented by the actual {@code
     * EditText} views, but can only be instantiated and assigned with them.
     */

    private final class NumField {

        /**
         * Only these three values are used; setState compares against the literals 0, 1 and 2, so
         * renumbering them would break the show-controls check.
         */
        static final int STATE_UNFOCUSED = 0;
        static final int STATE_BTN = 1;
        static final int STATE_TYPE = 2;

        EditText editText;
        private String label;
        private int viewId,              // the id of the EditText field's view
                     maxValue,           // max allowed field value
                     maxDigits,          // how many digits can be in field
                     state,              // the current state of the field
                     entryCount;         // how many digits have been input
        private boolean wrapAround;      // if the fields values should wrap
        /**
         * Indexed by maxDigits minus the value's digit count, so it must hold at least five
         * entries to cover a 4-digit field showing 0 (4 - 1 = 3) and everything smaller.
         */
        String[] leadingZeros = new String[] { "", "0", "00", "000", "0000" };

        /**
         * Initialize an {@code NumField} with the given parameters.
         * @param ev  the view the field is bound to
         * @param vId the view's id
         * @param dc  how many digits to display/enter
         * @param max the max value the field can contain
         * @param wa  if inc/dec should wrap exceeding max/min
         * @param lbl the label for the field
         */
        NumField(EditText ev, int vId, int dc, int max, boolean wa, String lbl) {
            // A fresh field starts with no digits entered and in the unfocused state.
            init(ev, vId, dc, max, 0, wa, lbl, 0);
        }

        /**
         * Initialize an {@code NumField} with a {@code Bundle}
         * containing a serialized {@code NumField} inside it.
         * @param ev  the view the field is bound to
         * @param vId the view's id
         * @param b   the {@code Bundle}
         * @param lbl the label
         */
        NumField(EditText ev, int vId, Bundle b, String lbl) {
            // Bundle keys must match saveState: "a" digits, "b" max, "c" wrap, "d" entry count,
            // "e" state; defaults apply when a key is absent.
            init(ev,
                 vId,
                 b.getInt("a", 2),
                 b.getInt("b", 60),
                 b.getInt("d", 0),
                 b.getBoolean("c", true),
                 lbl,
                 b.getInt("e", 0));
        }

        /**
         * This method finishes off instantiation of a {@code NumField}
         * and gets the {@link OnFocusChangeListener} hooked in.
         * @param ev  the view the field is bound to
         * @param vId the view's id
         * @param dc  how many digits to display/enter
         * @param max the max value the field can contain
         * @param ec  how many entries have been made
         * @param wa  if inc/dec should wrap exceeding max/min
         * @param lbl the label for the field
         * @param st  the initial state of the field
         */
        private void init(EditText ev,
                          int vId,
                          int dc,
                          int max,
                          int ec,
                          boolean wa,
                          String lbl,
                          int st) {

            editText = ev;
            viewId = vId;
            // Digit count is clamped to [1, 4] before anything else reads maxDigits.
            setDigitCount(dc);
            maxValue = max;
            wrapAround = wa;
            label = lbl;
            entryCount = ec;
            state = st;
            // Attached last so the listener sees a fully initialised field.
            setupFocusListener();

        }

        /**
         * Determine the number of digits a give {@code int} consists of.
         * A zero counts as one digit only when {@code align} is set.
         * @param  val   the number to check
         * @param  align if it should account for leading zeros
         * @return       the number of digits to display
         */
        private int digitsFor(int val, boolean align) {
            int ret = 0;
            // With align false a zero counts as no digits, so after stepping to 0 the next typed
            // digit replaces rather than appends.
            if (val == 0) ret = align ? 1 : 0;
            else if (val < 10) ret = 1;
            else if (val < 100) ret = 2;
            else if (val < 1000) ret = 3;
            else ret = maxDigits;

            return ret;
        }

        /**
         * Set the state of the field. The states are represented as ints:
         * 0: {@code STATE_UNFOCUSED} default/unselected
         * 1: {@code STATE_BTN} field focused, nothing typed yet
         * 2: {@code STATE_TYPE} numbers were typed into the field
         * Leaving the unfocused state shows the numpad controls.
         * @param newState the new state identifier
         * @return         if the field's state changed values
         */
        private boolean setState(int newState) {
            int cm = state;
            // Controls are shown only on the transition out of the unfocused state, not on every
            // state change.
            if (state == 0 && ((newState == 1) || newState == 2))
                showControls();

            state = newState;
            // The return value lets callers reset entryCount only when typing begins, not on every
            // keystroke.
            return (cm == newState) ? false : true;
        }

        /**
         * Given a arbitrary {@code int}, return the remainder when divided
         * by 10^(number of digits) powered value as set by {@code setDigitCount}.
         * @param  v the value to check
         * @return   the trimmed {@code int} value
         */
        private int trimToDigits(int v) {
            // Keeps only the rightmost maxDigits digits, e.g. with 2 digits 57 then 3 gives 573 %
            // 100 = 73.
            switch (maxDigits) {
                case 1: return v % 10;
                case 2: return v % 100;
                case 3: return v % 1000;
                default: return v % 10000;
            }
        }

        /**
         * This method attaches the listener to be notified when the field either
         * gains or loses focus. Upon gaining focus, the soft keyboard is hidden,
         * the field enters the focused state and the numpad header is scrolled
         * into view. Upon losing focus, the value is clamped to the max and redrawn.
         */
        private void setupFocusListener() {
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        final FragmentActivity act = getActivity();
                        if (act != null) {
                            ((InputMethodManager)
                                    act.getSystemService(
                                        Activity.INPUT_METHOD_SERVICE
                                    ))
                                    .hideSoftInputFromWindow(
                                            v.getWindowToken(), 0
                                    );
                        }
                        // Focusing always starts in button state, so the first typed digit
                        // restarts entry instead of appending to the old value.
                        setState(NumField.STATE_BTN);
                        if (alignScroll != null) {
                            View scrollView = rootView.findViewById(R.id.numpad_hours_hdr);
                            if (scrollView != null) {
                                alignScroll.scrollToChild(scrollView);
                            }
                        }

                    } else {
                        setState(NumField.STATE_UNFOCUSED);
                        // Typed values can exceed the max only through text already in the field;
                        // on blur anything over the max is clamped and every value is redrawn with
                        // leading zeros.
                        if (getValue() > maxValue) {
                            setValue(maxValue, true);
                        } else {
                            setValue(getValue(), true);
                        }
                    }
                }
            });
        }

        /**
         * Called by the up buttons' click handler to increment the field,
         * wrapping to zero or stopping at the max value.
         */
        void increment() {
            int cval = getValue() + 1;

            // Overflow either wraps to 0 (minutes, seconds) or sticks at the max (hours).
            if (cval > maxValue)
                cval = wrapAround ? 0 : maxValue;

            setValue(cval, true);
            if (!editText.isFocused())
                editText.requestFocus();
            editText.selectAll();
            // Entry count follows the new value's width so further typing continues from it, e.g.
            // 9 to 10 gives 2 entries.
            entryCount = digitsFor(cval, false);
        }

        /**
         * Sets the number of digits this {@code NumField} should deal with.
         * @param digits how many digits to use
         */
        void setDigitCount(int digits) {
            if (digits < 1) maxDigits = 1;
            else if (digits > 4) maxDigits = 4;
            else maxDigits = digits;
        }

        /**
         * Display a numeric value in the field. A question mark "?" is written
         * first for values that don't fit the digit count, then the value itself.
         * @param v  the value to display
         * @param dl if the value should be padded with leading zeros
         */
        void setValue(int v, boolean dl) {
            if ((this.editText != null &&
                    (maxDigits < 1 && maxDigits > 4)) || v < 0 ||
                    (maxDigits == 1 && v >= 10) ||
                    (maxDigits == 2 && v >= 100) ||
                    (maxDigits == 3 && v >= 1000) ||
                    (maxDigits == 4 && v >= 10000)) {
                if (editText != null) editText.setText("?");
            }

            String nval = Integer.toString(v);
            if (dl) {
                int dc = digitsFor(v, true);
                // Example: 2-digit field, value 5, digitsFor gives 1, so one zero is prepended
                // giving "05".
                nval = (dl ? leadingZeros[maxDigits - dc] : "") + nval;
            }
            // Runs even after "?" was written, so the displayed text ends up as the number, not
            // "?".
            this.editText.setText(nval);
        }

        /**
         * Serializes this {@code NumField} into a {@code Bundle} controlled
         * by the caller.
         * @param b the {@code Bundle}
         */
        void saveState(Bundle b) {
            b.putInt("a", maxDigits);
            b.putInt("b", maxValue);
            b.putBoolean("c", wrapAround);
            b.putInt("d", entryCount);
            b.putInt("e", state);
        }

        /**
         * Called by the down buttons' click handler to decrement the field,
         * wrapping to the max value or stopping at zero.
         */
        void decrement() {
            int cval = getValue() - 1;
            if (cval < 0) cval = wrapAround ? maxValue : 0;
            setValue(cval, true);

            if (!editText.isFocused())
                editText.requestFocus();
            editText.selectAll();
            entryCount = digitsFor(cval, false);
        }

        /**
         * Public handler for a numeric digit of range [0, 9]. If the {@code int}
         * parameter passed is outside of this range, the value will not be appended
         * and the method will abort.
         * @param c the digit to insert
         */
        void appendDigit(int c) {
            // Entering type state from another state restarts entry, so the first digit replaces
            // the shown value.
            if (setState(STATE_TYPE))
                entryCount = 0;

            if (! (c >= 0 && c < 10)) return;
            // A first digit is taken alone; later digits shift left and are trimmed to the field
            // width.
            int tmp = (entryCount == 0) ? c : trimToDigits((getValue() * 10) + c);

            // A digit that would exceed the max is dropped and leaves the value and count
            // unchanged.
            if (tmp > maxValue) return;
            setValue(tmp, true);

            boolean selcalled = false;
            // Once the field is full, focus moves right to the next field, except from seconds,
            // the last one.
            if (++entryCount >= maxDigits) {
                entryCount = maxDigits;
                if (this != secondsField) {
                    TextView nv = (TextView) editText.focusSearch(View.FOCUS_RIGHT);
                    if (nv != null) {
                        nv.requestFocus();
                        selcalled = true;
                    }
                }
            }
            // Selecting all keeps the visual cue that the field is being replaced when focus
            // stayed here.
            if (!selcalled) {
                editText.selectAll();
            }
        }

        int getValue() {
            int n = 0;
            if (editText != null) {
                // Non-numeric text, such as "?" or empty, reads as 0.
                String s = editText.getText().toString();
                try {
                    n = Integer.parseInt(s);
                } catch (NumberFormatException e) {}
            }
            return n;
        }

        /**
         * Removes the last digit; when nothing is left to delete here, it moves focus left and
         * deletes from that field instead.
         */
        void deleteDigit() {
            int val = getValue();
            if (val < 0) val = 0;
            if (setState(STATE_TYPE)) {
                // On first delete after focusing, the count is derived from the shown value, e.g.
                // 45 gives 2 deletable digits.
                entryCount = digitsFor(val, false);
            }
            if (entryCount != 0) {
                val = val / 10;
                entryCount--;
                setValue(val, true);
            } else {
                // Backspace on an empty field continues into the field to the left, recursing
                // until a field has digits or no field is left.
                TextView nv = (TextView) editText.focusSearch(View.FOCUS_LEFT);
                if (nv != null) {
                    nv.requestFocus();
                    NumField t = fieldForViewId(nv.getId());
                    if (t != null) {
                        t.deleteDigit();
                    }
                }
            }
        }
    }

    private NumField
        hoursField,             // 1 digit  [0,4]
        minutesField;           // 2 digits [0,59]
    private NumField secondsField;          // 2 digits [0,59]

    /**
     * Upper bound for getTotalSeconds and setTimeSeconds: 4 hours = 14400 seconds.
     */
    private int maxSeconds = (60 * 60) * 4; // max 4 hours
    private int minSeconds = 1;                     // min 1 second
    private VwChildAlignScroll alignScroll = null;

    private View rootView;

    private OnClickListener numpadClickListener = new OnClickListener() {
        public void onClick(View v) {
            // button0 has no case and falls through with the initial 0.
            int digit = 0;
            switch (v.getId()) {
                case R.id.button1: digit = 1; break;
                case R.id.button2: digit = 2; break;
                case R.id.button3: digit = 3; break;
                case R.id.button4: digit = 4; break;
                case R.id.button5: digit = 5; break;
                case R.id.button6: digit = 6; break;
                case R.id.button7: digit = 7; break;
                case R.id.button8: digit = 8; break;
                case R.id.button9: digit = 9; break;
            }
            NumField f = getFocusedField(false, 0);
            if (f != null) f.appendDigit(digit);
        }
    };

    private OnClickListener controlClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_hour_up:
                    hoursField.increment();
                    break;
                case R.id.btn_minutes_up:
                    minutesField.increment();
                    break;
                case R.id.btn_seconds_up:
                    secondsField.increment();
                    break;
                case R.id.btn_hour_down:
                    hoursField.decrement();
                    break;
                case R.id.btn_minutes_down:
                    minutesField.decrement();
                    break;
                case R.id.btn_seconds_down:
                    secondsField.decrement();
                    break;
                case R.id.button_bkspc:
                    NumField f = getFocusedField(false, 0);
                    if (f != null) {
                        f.deleteDigit();
                    }
                    break;
                case R.id.button_thirty:
                    f = getFocusedField(false, 0);
                    // Thirty is only meaningful for minutes and seconds; the hours field ignores
                    // it.
                    if (f != null && hoursField.equals(f) == false) {
                        f.setValue(30, true);
                        View nv = f.editText.focusSearch(View.FOCUS_RIGHT);
                        if (nv != null) nv.requestFocus();
                    }
                    break;
                case R.id.button_dzero:
                    f = getFocusedField(false, 0);
                    if (f != null) {
                        f.setValue(0, true);
                        View nv = f.editText.focusSearch(View.FOCUS_RIGHT);
                        if (nv != null) nv.requestFocus();
                    }
                    break;
                case R.id.buttonLeft:
                    f = getFocusedField(false, 0);
                    // Without a focused field, or at the left edge, focus goes to hours.
                    View nv = f != null ? f.editText.focusSearch(View.FOCUS_LEFT) : null;
                    if (nv == null)
                        nv = hoursField.editText;
                    nv.requestFocus();
                    break;
                case R.id.buttonRight:
                    f = getFocusedField(false, 0);
                    nv = (f != null) ?
                          f.editText.focusSearch(View.FOCUS_RIGHT) : null;

                    // Without a focused field, or at the right edge, focus goes to seconds.
                    if (nv == null)
                        nv = secondsField.editText;
                    nv.requestFocus();

                    break;
                case R.id.buttonDone:
                    // Controls are hidden before clearing focus; the blur handler then clamps and
                    // redraws the value.
                    hideControls();
                    f = getFocusedField(false, 0);
                    if (f != null) {
                        f.editText.clearFocus();
                    }
                    break;
            }
        }
    };

    /**
     * This method is responsible for finding out which {@link NumField} (if any)
     * has focus and returning it. If none has focus and {@code create} is true,
     * the field chosen by {@code defView} is given focus and returned.
     * @param  create  if the method should focus a {@link NumField} when none has focus
     * @param  defView the field which should be returned and given focus
     *                 (0 hours, 1 minutes, any other value seconds)
     * @return         the focused {@link NumField}, or {@code null} if none
     */
    private NumField getFocusedField(boolean create, int defView) {
        NumField f = null;
        if (hoursField.editText.isFocused()) {
            f = hoursField;
        } else if (minutesField.editText.isFocused()) {
            f = minutesField;
        } else if (secondsField.editText.isFocused()) {
            f = secondsField;
        }
        else if (create == true) {
            switch (defView) {
                case 0: f = hoursField; break;
                case 1: f = minutesField; break;
                default: f = secondsField; break;
            }
            // Falls back to seconds for any defView other than 0 or 1.
            f.editText.requestFocus();
        }
        return f;
    }

    /**
     * This method shows the buttons which include the
     * controls.
     * <p>
     * If the buttons already appear to be visible,
     * this method does nothing.</p>
     */
    private void showControls() {
        for (int i = inputControlIds.length - 1; i >= 0; i--) {
            View v = rootView.findViewById(inputControlIds[i]);
            if (v != null && v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This method will hide the buttons. The method
     * {@link NumpadFragment#areControlsVisible} can offer a
     * simple way to check if the buttons are visible.
     * <p>
     * If the buttons already appear to be hidden,
     * this method does nothing.</p>
     */
    private void hideControls() {
        for (int i = inputControlIds.length - 1; i >= 0; i--) {
            View v = rootView.findViewById(inputControlIds[i]);
            if (v != null && v.getVisibility() != View.GONE) {
                v.setVisibility(View.GONE);
            }
        }
    }

    private NumField fieldForViewId(int id) {
        NumField f = null;
        switch (id) {
            case R.id.et_hours:   f = hoursField;     break;
            case R.id.et_minutes:  f = minutesField;  break;
            case R.id.et_seconds: f = secondsField;   break;
        }
        return f;
    }

    /**
     * This method checks the first control button's visibility to
     * check if the numpad controls (buttons) are visible.
     * @return whether the controls are visible (a boolean value)
     */
    private boolean areControlsVisible() {
        // Visibility of the whole group is read from its first member only.
        final View v = rootView.findViewById(inputControlIds[0]);
        return (v != null && v.getVisibility() != View.GONE);
    }

    int getTotalSeconds() {
        int seconds = 0;
        if (secondsField != null) {
            seconds = secondsField.getValue();
        }
        if (minutesField != null) {
            seconds += (minutesField.getValue() * 60);
        }
        if (hoursField != null) {
            seconds += (hoursField.getValue() * (60 * 60));
        }

        // Result is clamped to [1, 14400], so an all-zero entry yields 1 second.
        if (seconds > maxSeconds) seconds = maxSeconds;
        if (seconds < minSeconds) seconds = minSeconds;

        return seconds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle sis) {
        rootView = inflater.inflate(R.layout.frag_num_edit, container, false);

        Bundle sh = null, sm = null, ss = null;
        if (sis != null) {
            sh = sis.getBundle(SIS_TAG_ET_HOURS);
            sm = sis.getBundle(SIS_TAG_ET_MINUTES);
            ss = sis.getBundle(SIS_TAG_ET_SECONDS);

            boolean cv = sis.getBoolean(SIS_TAG_CONTROLS_VISIBLE, false);
            // Runs before the fields exist; only views under rootView are touched, so this is safe
            // before field setup.
            if (cv) showControls();
            else hideControls();

        }

        if (sh != null) {
            hoursField = new NumField((EditText) rootView.findViewById(R.id.et_hours), R.id.et_hours, sh, "");
        } else {
            // Defaults: hours 1 digit up to 4 without wrapping; minutes and seconds 2 digits up to
            // 59 with wrapping.
            hoursField = new NumField((EditText) rootView.findViewById(R.id.et_hours), R.id.et_hours, 1, 4, false, "");
        }
        if (sm != null) {
            minutesField =   new NumField((EditText) rootView.findViewById(R.id.et_minutes), R.id.et_minutes, sm, "");
        } else {
            minutesField =   new NumField((EditText) rootView.findViewById(R.id.et_minutes), R.id.et_minutes, 2, 59, true, "");
        }
        if (ss != null) {
            secondsField =   new NumField((EditText) rootView.findViewById(R.id.et_seconds), R.id.et_minutes, ss, "");
        } else {
            secondsField =   new NumField((EditText) rootView.findViewById(R.id.et_seconds), R.id.et_minutes, 2, 59, true, "");
        }

        for (int i = numpadButtonIds.length - 1; i >= 0; i--) {
            rootView.findViewById(numpadButtonIds[i]).setOnClickListener(numpadClickListener);
        }

        for (int i = controlButtonIds.length - 1; i >= 0; i--) {
            rootView.findViewById(controlButtonIds[i]).setOnClickListener(controlClickListener);
        }

        return rootView;
    }

    void setAlignScroll(VwChildAlignScroll alignScrollView) {
        alignScroll = alignScrollView;
    }

    void setTimeSeconds(int seconds) {
        // Out-of-range input is ignored, leaving the fields as they were.
        if (seconds < 0 || seconds > maxSeconds) return;

        // Example: 3725 seconds gives 5 s, then 62 minutes, split into 2 min and 1 h.
        int s = seconds % 60;
        seconds = seconds / 60;

        if (secondsField != null) {
            secondsField.setValue(s, true);
        }
        if (minutesField != null) {
            int nm = seconds % 60;
            minutesField.setValue(nm, true);
        }
        if (hoursField != null) {
            int nh = seconds / 60;
            hoursField.setValue(nh, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (hoursField != null) {
            Bundle b = new Bundle();
            hoursField.saveState(b);
            outState.putBundle(SIS_TAG_ET_HOURS, b);
        }

        if (minutesField != null) {
            Bundle b = new Bundle();
            minutesField.saveState(b);
            outState.putBundle(SIS_TAG_ET_MINUTES, b);
        }

        if (secondsField != null) {
            Bundle b = new Bundle();
            secondsField.saveState(b);
            outState.putBundle(SIS_TAG_ET_SECONDS, b);
        }

        // Control visibility is saved so a recreated view restores the numpad shown or hidden.
        outState.putBoolean(SIS_TAG_CONTROLS_VISIBLE, areControlsVisible());

        super.onSaveInstanceState(outState);

    }
}
