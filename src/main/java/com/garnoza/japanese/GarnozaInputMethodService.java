/*
 * Runs a soft keyboard as an Android input method, with all of its state kept in one
 * RomajiKeyboard object. Building the view reads the current subtype's extra value, inflates one
 * of three layouts, binds every row and key to this listener, and loads dead keys and tables; a
 * subtype change repeats those steps and swaps the new view in. Each new editor sets the Enter
 * icon on all rows, resets the keyboard and stores the input connection, which key and touch
 * handling need before they act. Hardware keys are mapped by key code to the matching on-screen
 * button, whose text is committed. Touches either change mode and modifiers at once or start a
 * KeyRepeater.
 */
package com.garnoza.japanese;

import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.japanese.input.BaseKeyboard;
import app.japanese.input.KeyRepeater;
import app.japanese.input.RomajiKeyboard;

public class GarnozaInputMethodService extends InputMethodService implements View.OnTouchListener {
    /**
     * Holds the rows, mode, modifier flags, handler and input connection that every callback here
     * reads and writes; bindKeys fills its row fields and onStartInputView its input connection.
     */
    public RomajiKeyboard keyboard = new RomajiKeyboard();

    /**
     * Turns a hardware key into keyboard actions only once rows are bound and an input connection
     * exists; Back is never handled here, so the system can still hide the keyboard.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (keyboard.currentRow != null && keyboard.inputConnection != null) {
            if (keyCode != KeyEvent.KEYCODE_BACK) { // do not consume keyboard hide action
                // hasModifiers matches only when exactly the given modifiers are held, so Shift
                // together with Alt sets neither flag, and Alt is checked only when Shift alone is
                // not.
                if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                    keyboard.modifierShift = true;
                    keyboard.updateDisplay();
                }
                else if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
                    keyboard.modifierAlt = true;
                    keyboard.updateDisplay();
                }
                // Ctrl with A, Y, Z, C, V or X skips the switch and stays unconsumed, leaving
                // those combinations to the application; a Shift or Alt flag that is still set,
                // such as one toggled on screen, brings them back into the switch.
                if ((keyCode != KeyEvent.KEYCODE_A && keyCode != KeyEvent.KEYCODE_Y &&
                        keyCode != KeyEvent.KEYCODE_Z && keyCode != KeyEvent.KEYCODE_C &&
                        keyCode != KeyEvent.KEYCODE_V && keyCode != KeyEvent.KEYCODE_X) ||
                        !event.isCtrlPressed() ||
                        (keyboard.modifierAlt || keyboard.modifierShift)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ESCAPE:
                            keyboard.toggleLock();
                            break;
                        case KeyEvent.KEYCODE_DEL:
                            consumed = true;
                            keyboard.onBackspace();
                            break;
                        case KeyEvent.KEYCODE_ENTER:
                            consumed = true;
                            keyboard.sendEnter();
                            break;
                        case KeyEvent.KEYCODE_SPACE:
                            consumed = true;
                            keyboard.handleSpace();
                            break;
                        // Bare modifier presses commit nothing; their flags were set above and are
                        // cleared again in onKeyUp.
                        case KeyEvent.KEYCODE_ALT_RIGHT:
                        case KeyEvent.KEYCODE_SHIFT_LEFT:
                        case KeyEvent.KEYCODE_SHIFT_RIGHT:
                            break;
                        default:
                            Button button = null;
                            // The physical key and the on-screen button share an index. The mode
                            // is switched first, so the button text read from currentRow matches
                            // the layout now shown.
                            int index = BaseKeyboard.indexOf(BaseKeyboard.alphaKeyCodes, keyCode);
                            // Any index outside alphaKeyIds falls through to the symbol tables; a
                            // key matched in neither leaves button null.
                            if (index >= 0 && index < BaseKeyboard.alphaKeyIds.length) {
                                if (keyboard.mode != BaseKeyboard.KeyboardMode.ALPHA) {
                                    keyboard.mode = BaseKeyboard.KeyboardMode.ALPHA;
                                    keyboard.updateDisplay();
                                }
                                button = keyboard.currentRow.findViewById(BaseKeyboard.alphaKeyIds[index]);
                            }
                            else {
                                index = BaseKeyboard.indexOf(BaseKeyboard.symbolKeyCodes, keyCode);
                                if (index >= 0 && index < BaseKeyboard.symbolKeyIds.length) {
                                    if (keyboard.mode != BaseKeyboard.KeyboardMode.SYMBOL) {
                                        keyboard.mode = BaseKeyboard.KeyboardMode.SYMBOL;
                                        keyboard.updateDisplay();
                                    }
                                    button = keyboard.currentRow.findViewById(BaseKeyboard.symbolKeyIds[index]);
                                }
                            }
                            if (button != null) {
                                // The key counts as consumed only when commitSequence reports it;
                                // a null button or a false result leaves the answer to super.
                                consumed = keyboard.commitSequence(button.getText());
                            }
                            break;
                    }
                }
            }
        }
        // super always runs and its result counts too, so Back is consumed when it hides the
        // keyboard. Escape, modifiers and unmatched keys return false even after toggleLock or a
        // modifier change.
        return super.onKeyDown(keyCode, event) || consumed;
    }

    /**
     * Drops the Shift and Alt flags at a key-up that arrives without them, so a hardware modifier
     * acts only while held; rows must be bound, but no input connection is needed. This also
     * clears a flag toggled by the on-screen Shift or Alt key at the next hardware key-up.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyboard.currentRow != null && keyCode != KeyEvent.KEYCODE_BACK) {
            // Modifiers are cleared on any key-up once they are no longer held. Key-ups go on to
            // the application unless super handles them, as it does the Back that hides the
            // keyboard.
            if (!event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                keyboard.modifierShift = false;
                // updateDisplay runs after each flag is cleared, so it runs twice when both are
                // cleared, and also when a flag was already false.
                keyboard.updateDisplay();
            }
            if (!event.hasModifiers(KeyEvent.META_ALT_ON)) {
                keyboard.modifierAlt = false;
                keyboard.updateDisplay();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Called for each new editor: picks the Enter icon from the editor's action, applies it to
     * every row, then resets the keyboard and takes the new input connection.
     */
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        final int iconRes;
        // Masking in IME_FLAG_NO_ENTER_ACTION means an editor that sets that flag matches no
        // action case; for example IME_ACTION_SEARCH with the flag gives a value other than
        // IME_ACTION_SEARCH and falls to the plain return icon.
        switch(info.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                iconRes = R.drawable.go; break;
            case EditorInfo.IME_ACTION_NEXT:
                iconRes = R.drawable.next; break;
            case EditorInfo.IME_ACTION_PREVIOUS:
                iconRes = R.drawable.previous; break;
            case EditorInfo.IME_ACTION_SEARCH:
                iconRes = R.drawable.search; break;
            case EditorInfo.IME_ACTION_SEND:
                iconRes = R.drawable.send; break;
            case EditorInfo.IME_ACTION_DONE:
                iconRes = R.drawable.done; break;
            default: // includes EditorInfo.IME_ACTION_NONE and EditorInfo.IME_ACTION_UNSPECIFIED
                iconRes = R.drawable.re_turn;
        }
        ((ImageButton) keyboard.alphaRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.alphaShiftRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.symbolRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.symbolShiftRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.alphaAltGrRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.alphaAltGrShiftRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.symbolAltGrRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.symbolAltGrShiftRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.alphaDeadKeyRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.symbolDeadKeyRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.enAlphaRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.enAlphaShiftRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.enSymbolRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.enSymbolShiftRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        // Layout variant 3 has no kata rows; bindKeys leaves the four kata rows unset for it, so
        // they must be skipped here.
        if (keyboard.layoutVariant != 3) {
            ((ImageButton) keyboard.kataAlphaRow.findViewById(R.id.Enter)).setImageResource(iconRes);
            ((ImageButton) keyboard.kataAlphaShiftRow.findViewById(R.id.Enter)).setImageResource(iconRes);
            ((ImageButton) keyboard.kataSymbolRow.findViewById(R.id.Enter)).setImageResource(iconRes);
            ((ImageButton) keyboard.kataSymbolShiftRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        }
        ((ImageButton) keyboard.kanjiAlphaRow.findViewById(R.id.Enter)).setImageResource(iconRes);
        // reset runs while inputConnection still refers to the previous editor's connection; the
        // new one is stored only afterwards.
        this.keyboard.reset();
        // getCurrentInputConnection may give null, in which case onKeyDown and onTouch keep
        // ignoring keys until a later editor supplies a connection.
        this.keyboard.inputConnection = getCurrentInputConnection();
    }

    /**
     * Touch listener for every bound key, candidate and emoji button; apart from the globe key it
     * does nothing until rows and an input connection exist.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        final int viewId = view.getId();
        if (viewId == R.id.Globe) {
            // One touch switches once, on touch down. Below Android P the globe key does nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                switchToNextInputMethod(false);
            }
        }
        else {
            if (keyboard.currentRow != null && keyboard.inputConnection != null) {
                // Only Button and ImageButton views react; any other view passes through without
                // effect.
                if (view instanceof Button || view instanceof ImageButton) {
                    // Only down, up and cancel matter; move events do nothing, so sliding a finger
                    // off a key keeps it repeating until up or cancel.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            view.setPressed(true);
                            view.playSoundEffect(SoundEffectConstants.CLICK);
                            // Keys not named in the switch below, such as character keys, are
                            // handed to a KeyRepeater posted at once on the keyboard's handler;
                            // this method itself performs no action for them.
                            boolean canRepeat = true;
                            switch (viewId) {
                                // AltRight flips Alt and returns to the unlocked alpha layout with
                                // Shift cleared.
                                case R.id.AltRight:
                                    canRepeat = false;
                                    keyboard.modifierAlt = !keyboard.modifierAlt;
                                    keyboard.symbolLock = false;
                                    keyboard.mode = BaseKeyboard.KeyboardMode.ALPHA;
                                    keyboard.modifierShift = false;
                                    keyboard.updateDisplay();
                                    break;
                                case R.id.LeftShift:
                                    canRepeat = false;
                                    keyboard.modifierShift = !keyboard.modifierShift;
                                    keyboard.updateDisplay();
                                    break;
                                case R.id.ModeAlpha:
                                    canRepeat = false;
                                    // ModeAlpha toggles the lock and redraws, unlike Escape in
                                    // onKeyDown, which toggles it without calling updateDisplay.
                                    keyboard.toggleLock();
                                    keyboard.updateDisplay();
                                    break;
                                case R.id.ModeEmoji:
                                    canRepeat = false;
                                    // Each opening of the emoji panel starts from the same base;
                                    // updateEmojiPanel fills the buttons for that base before
                                    // updateDisplay shows the panel.
                                    keyboard.emojiBase = 0x1F600;
                                    keyboard.mode = BaseKeyboard.KeyboardMode.EMOJI;
                                    keyboard.updateEmojiPanel();
                                    keyboard.updateDisplay();
                                    break;
                                case R.id.ModeSymbol:
                                    canRepeat = false;
                                    // Toggles between SYMBOL and ALPHA; from any other mode, such
                                    // as EMOJI, it goes to SYMBOL. Shift is cleared either way.
                                    keyboard.mode = keyboard.mode == BaseKeyboard.KeyboardMode.SYMBOL ? BaseKeyboard.KeyboardMode.ALPHA : BaseKeyboard.KeyboardMode.SYMBOL;
                                    keyboard.modifierShift = false;
                                    keyboard.updateDisplay();
                                    break;
                                // Space acts once on touch down and never repeats.
                                case R.id.Space:
                                    canRepeat = false;
                                    keyboard.handleSpace();
                                    break;
                            }
                            if (canRepeat) {
                                // Any earlier repeater is cancelled first, so only one is queued
                                // on the handler at a time.
                                if (keyboard.repeatRunnable != null) {
                                    keyboard.handler.removeCallbacks(keyboard.repeatRunnable);
                                    keyboard.repeatRunnable = null;
                                }
                                keyboard.repeatRunnable = new KeyRepeater(keyboard, view);
                                keyboard.handler.post(keyboard.repeatRunnable);
                            }
                            else {
                                // Keys that do not repeat show no held state, and they also stop
                                // any repeater still running from another key.
                                view.setPressed(false);
                                if (keyboard.repeatRunnable != null) {
                                    keyboard.handler.removeCallbacks(keyboard.repeatRunnable);
                                    keyboard.repeatRunnable = null;
                                }
                            }
                            break;
                        // Up and cancel release the key and stop repeating; a cancel arrives, for
                        // example, when a parent view takes over the gesture.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            view.setPressed(false);
                            if (keyboard.repeatRunnable != null) {
                                keyboard.handler.removeCallbacks(keyboard.repeatRunnable);
                                keyboard.repeatRunnable = null;
                            }
                            break;
                    }
                }
            }
        }
        // Returning true claims the whole gesture so the later up and cancel events reach this
        // listener, even for ignored views and the globe key.
        return true;
    }

    /**
     * Chooses a layout by comparing the subtype extra value with three string resources, and
     * records the matching variant, which bindKeys and onStartInputView read.
     */
    public final FrameLayout inflateLayout(String extraValue) {
        LayoutInflater inflater = getLayoutInflater();
        FrameLayout inputView;

        if (getString(R.string.subtypeExtraValue1).equals(extraValue)) {
            keyboard.layoutVariant = 1;
            inputView = (FrameLayout) inflater.inflate(R.layout.input1, null);
        }
        else if (getString(R.string.subtypeExtraValue2).equals(extraValue)) {
            keyboard.layoutVariant = 2;
            inputView = (FrameLayout) inflater.inflate(R.layout.input2, null);
        }
        else if (getString(R.string.subtypeExtraValue3).equals(extraValue)) {
            keyboard.layoutVariant = 3;
            inputView = (FrameLayout) inflater.inflate(R.layout.input3, null);
        }
        else { // undefined
            // No match, including a null extra value, inflates input1 but leaves layoutVariant at
            // its previous value, so after a variant-3 layout the kata rows would still be
            // skipped.
            inputView = (FrameLayout) inflater.inflate(R.layout.input1, null);
        }
        return inputView;
    }

    /**
     * Stores every row of the inflated layout in the keyboard and attaches this service as touch
     * listener to each key; it must run after inflateLayout has set layoutVariant for the same
     * layout. Every id looked up here has to exist in the layout, since each result is used
     * without a null check.
     */
    public final void bindKeys(FrameLayout inputView) {
        keyboard.alphaRow = inputView.findViewById(R.id.alpha);
        keyboard.alphaRow.setClickable(true);
        keyboard.alphaShiftRow = inputView.findViewById(R.id.alphashift);
        keyboard.alphaShiftRow.setClickable(false);
        keyboard.symbolRow = inputView.findViewById(R.id.symbol);
        keyboard.symbolRow.setClickable(false);
        keyboard.symbolShiftRow = inputView.findViewById(R.id.symbolshift);
        keyboard.symbolShiftRow.setClickable(false);
        keyboard.enAlphaRow = inputView.findViewById(R.id.enalpha);
        keyboard.enAlphaRow.setClickable(false);
        keyboard.enAlphaShiftRow = inputView.findViewById(R.id.enalphashift);
        keyboard.enAlphaShiftRow.setClickable(false);
        keyboard.enSymbolRow = inputView.findViewById(R.id.ensymbol);
        keyboard.enSymbolRow.setClickable(false);
        keyboard.enSymbolShiftRow = inputView.findViewById(R.id.ensymbolshift);
        keyboard.enSymbolShiftRow.setClickable(false);
        if (keyboard.layoutVariant != 3) { // all variants but 3 use these
            keyboard.kataAlphaRow = inputView.findViewById(R.id.kataalpha);
            keyboard.kataAlphaRow.setClickable(false);
            keyboard.kataAlphaShiftRow = inputView.findViewById(R.id.kataalphashift);
            keyboard.kataAlphaShiftRow.setClickable(false);
            keyboard.kataSymbolRow = inputView.findViewById(R.id.katasymbol);
            keyboard.kataSymbolRow.setClickable(false);
            keyboard.kataSymbolShiftRow = inputView.findViewById(R.id.katasymbolshift);
            keyboard.kataSymbolShiftRow.setClickable(false);
        }
        keyboard.kanjiAlphaRow = inputView.findViewById(R.id.kanjialpha);
        keyboard.kanjiAlphaRow.setClickable(false);
        keyboard.alphaAltGrRow = inputView.findViewById(R.id.alphaaltgr);
        keyboard.alphaAltGrRow.setClickable(false);
        keyboard.alphaAltGrShiftRow = inputView.findViewById(R.id.alphaaltgrshift);
        keyboard.alphaAltGrShiftRow.setClickable(false);
        keyboard.symbolAltGrRow = inputView.findViewById(R.id.symbolaltgr);
        keyboard.symbolAltGrRow.setClickable(false);
        keyboard.symbolAltGrShiftRow = inputView.findViewById(R.id.symbolaltgrshift);
        keyboard.symbolAltGrShiftRow.setClickable(false);
        keyboard.alphaDeadKeyRow = inputView.findViewById(R.id.alphadeadkey);
        keyboard.alphaDeadKeyRow.setClickable(false);
        keyboard.symbolDeadKeyRow = inputView.findViewById(R.id.symboldeadkey);
        keyboard.symbolDeadKeyRow.setClickable(false);
        keyboard.emojiPanel = inputView.findViewById(R.id.emoji);
        keyboard.emojiPanel.setClickable(false);

        // One index walks both tables, so symbolKeyIds needs at least as many entries as
        // alphaKeyIds; for example, with 30 alpha ids the symbol rows get listeners at positions 0
        // to 19 and 24 to 29.
        for (int i = 0; i < BaseKeyboard.alphaKeyIds.length; i++) {
            keyboard.alphaRow.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            keyboard.alphaShiftRow.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            keyboard.enAlphaRow.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            keyboard.enAlphaShiftRow.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            if (keyboard.layoutVariant != 3) {
                keyboard.kataAlphaRow.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
                keyboard.kataAlphaShiftRow.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            }
            keyboard.kanjiAlphaRow.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            keyboard.alphaAltGrRow.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            keyboard.alphaAltGrShiftRow.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            keyboard.alphaDeadKeyRow.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            // positions 20 to 23 are not bound on the symbol layouts
            if (i < 20 || i > 23) {
                keyboard.symbolRow.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                keyboard.symbolShiftRow.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                keyboard.enSymbolRow.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                keyboard.enSymbolShiftRow.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                if (keyboard.layoutVariant != 3) {
                    keyboard.kataSymbolRow.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                    keyboard.kataSymbolShiftRow.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                }
                keyboard.symbolAltGrRow.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                keyboard.symbolAltGrShiftRow.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                keyboard.symbolDeadKeyRow.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
            }
        }
        // Emoji buttons come from the single emoji panel rather than from each row.
        for (int i = 0; i < BaseKeyboard.emojiButtonIds.length; i++) {
            keyboard.emojiPanel.findViewById(BaseKeyboard.emojiButtonIds[i]).setOnTouchListener(this);
        }

        // currentRow is assigned last because onKeyDown and onTouch treat a non-null currentRow as
        // "keys are bound". It starts as the plain alpha row, the only one made clickable above.
        keyboard.currentRow = keyboard.alphaRow;
    }

    /**
     * Outside fullscreen the content inset is raised to the visible inset, so the application lays
     * out its content clear of everything the input method shows, not only the part super counts
     * as content.
     */
    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        if (!isFullscreenMode()) {
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }
    }

    /**
     * Builds the candidate strip, shows it at once and binds its buttons to onTouch; the candidate
     * locale is applied only after candidatePanel is assigned.
     */
    @Override
    public View onCreateCandidatesView() {
        keyboard.candidatePanel = (LinearLayout) getLayoutInflater().inflate(R.layout.candidate, null);
        setCandidatesViewShown(true);
        // The candidate layout has a button for each of the candidateButtonIds.
        for (int i = 0; i < BaseKeyboard.candidateButtonIds.length; i++) {
            keyboard.candidatePanel.findViewById(BaseKeyboard.candidateButtonIds[i]).setOnTouchListener(this);
        }
        keyboard.applyCandidateLocale();
        return keyboard.candidatePanel;
    }

    /**
     * Builds the input view from the current subtype; inflateLayout must precede bindKeys because
     * bindKeys reads the layoutVariant it sets, and the tables load after the rows are bound.
     */
    @Override
    public View onCreateInputView() {
        // Stays empty when there is no manager or subtype, or when the lookup throws; any
        // exception is swallowed, so a view is still built.
        String extraValue = "";
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                InputMethodSubtype ims = inputMethodManager.getCurrentInputMethodSubtype();
                if (ims != null) {
                    extraValue = ims.getExtraValue();
                }
            }
        }
        catch (Exception exception) {
            // ignore exception; the default layout is used
        }
        FrameLayout inputView = inflateLayout(extraValue);
        bindKeys(inputView);
        keyboard.loadDeadKeys(getResources(), getPackageName());
        keyboard.loadTables(getResources());
        return inputView;
    }

    /**
     * Rebuilds the whole view for the new subtype in the same order as onCreateInputView, swaps it
     * in with setInputView, then resets state; a null extra value on the subtype falls to the
     * default layout.
     */
    @Override
    public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
        super.onCurrentInputMethodSubtypeChanged(subtype);
        FrameLayout inputView = inflateLayout(subtype.getExtraValue());
        bindKeys(inputView);
        keyboard.loadDeadKeys(getResources(), getPackageName());
        keyboard.loadTables(getResources());
        super.setInputView(inputView);
        keyboard.reset();
        // the candidate view may not have been created yet, so check for null
        if (keyboard.candidatePanel != null) {
            keyboard.applyCandidateLocale();
        }
    }
}
