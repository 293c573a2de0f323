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
    public RomajiKeyboard keyboard = new RomajiKeyboard();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (keyboard.keyRow20 != null && keyboard.inputConnection != null) {
            if (keyCode != KeyEvent.KEYCODE_BACK) { // do not consume keyboard hide action
                // hasModifiers is true only when Shift alone is held, so Shift with Ctrl or Alt
                // does not latch modifierShift.
                if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                    keyboard.modifierShift = true;
                    keyboard.updateDisplay();
                }
                else if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
                    keyboard.modifierAlt = true;
                    keyboard.updateDisplay();
                }
                // Ctrl+A, Y, Z, C, V and X fall through unconsumed unless Alt or Shift is latched,
                // so the editor keeps its own Ctrl shortcuts for those letters.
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
                        case KeyEvent.KEYCODE_ALT_RIGHT:
                        case KeyEvent.KEYCODE_SHIFT_LEFT:
                        case KeyEvent.KEYCODE_SHIFT_RIGHT:
                            break;
                        default:
                            Button button = null;
                            // The physical key and the on-screen button share an index. The mode
                            // is switched first, so the button text read from keyRow20 matches the
                            // layout now shown.
                            int index = BaseKeyboard.indexOf(BaseKeyboard.alphaKeyCodes, keyCode);
                            if (index >= 0 && index < BaseKeyboard.alphaKeyIds.length) {
                                if (keyboard.mode != BaseKeyboard.KeyboardMode.ALPHA) {
                                    keyboard.mode = BaseKeyboard.KeyboardMode.ALPHA;
                                    keyboard.updateDisplay();
                                }
                                button = (Button) keyboard.keyRow20.findViewById(BaseKeyboard.alphaKeyIds[index]);
                            }
                            else {
                                index = BaseKeyboard.indexOf(BaseKeyboard.symbolKeyCodes, keyCode);
                                if (index >= 0 && index < BaseKeyboard.symbolKeyIds.length) {
                                    if (keyboard.mode != BaseKeyboard.KeyboardMode.SYMBOL) {
                                        keyboard.mode = BaseKeyboard.KeyboardMode.SYMBOL;
                                        keyboard.updateDisplay();
                                    }
                                    button = (Button) keyboard.keyRow20.findViewById(BaseKeyboard.symbolKeyIds[index]);
                                }
                            }
                            if (button != null) {
                                // If no button matches, consumed stays false and the key event
                                // goes on to the application.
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

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyboard.keyRow20 != null && keyCode != KeyEvent.KEYCODE_BACK) {
            // Modifiers are cleared on any key-up once they are no longer held. Key-ups go on to
            // the application unless super handles them, as it does the Back that hides the
            // keyboard.
            if (!event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                keyboard.modifierShift = false;
                keyboard.updateDisplay();
            }
            if (!event.hasModifiers(KeyEvent.META_ALT_ON)) {
                keyboard.modifierAlt = false;
                keyboard.updateDisplay();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        BaseKeyboard keyboard = this.keyboard;
        final int iconRes;
        // IME_FLAG_NO_ENTER_ACTION is kept in the mask, so when that flag is set the value matches
        // no action case and the plain return icon is used.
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
        ((ImageButton) keyboard.keyRow1.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.keyRow6.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.keyRow8.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.keyRow12.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.keyRow3.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.keyRow4.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.keyRow10.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.keyRow11.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.keyRow5.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.keyRow13.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.keyRow2.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.keyRow7.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.keyRow9.findViewById(R.id.Enter)).setImageResource(iconRes);
        ((ImageButton) keyboard.keyRow14.findViewById(R.id.Enter)).setImageResource(iconRes);
        // Layout variant 3 has no kata rows; bindKeys leaves keyRow15 to keyRow18 unset for it, so
        // they must be skipped here.
        if (keyboard.layoutVariant != 3) {
            ((ImageButton) keyboard.keyRow15.findViewById(R.id.Enter)).setImageResource(iconRes);
            ((ImageButton) keyboard.keyRow17.findViewById(R.id.Enter)).setImageResource(iconRes);
            ((ImageButton) keyboard.keyRow16.findViewById(R.id.Enter)).setImageResource(iconRes);
            ((ImageButton) keyboard.keyRow18.findViewById(R.id.Enter)).setImageResource(iconRes);
        }
        ((ImageButton) keyboard.keyRow19.findViewById(R.id.Enter)).setImageResource(iconRes);
        // Reset runs on every start, including restarts in the same field.
        this.keyboard.reset();
        // The connection is set after reset, and key and touch handling ignore input while it is
        // null.
        this.keyboard.inputConnection = getCurrentInputConnection();
    }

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
            RomajiKeyboard keyboard = this.keyboard;
            BaseKeyboard.KeyboardMode resetMode = BaseKeyboard.KeyboardMode.ALPHA;
            if (keyboard.keyRow20 != null && keyboard.inputConnection != null) {
                if (view instanceof Button || view instanceof ImageButton) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            view.setPressed(true);
                            view.playSoundEffect(SoundEffectConstants.CLICK);
                            boolean canRepeat = true;
                            // Modifier, mode and space keys act once here and never repeat; every
                            // other button starts a KeyRepeater.
                            switch (viewId) {
                                case R.id.AltRight:
                                    canRepeat = false;
                                    keyboard.modifierAlt = !keyboard.modifierAlt;
                                    // Toggling AltRight also drops the symbol lock, returns to
                                    // alpha mode and clears Shift.
                                    keyboard.symbolLock = false;
                                    keyboard.mode = resetMode;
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
                                    keyboard.toggleLock();
                                    keyboard.updateDisplay();
                                    break;
                                case R.id.ModeEmoji:
                                    canRepeat = false;
                                    // The emoji panel always reopens at this fixed base, not where
                                    // it was last left.
                                    keyboard.emojiBase = 0x1F600;
                                    keyboard.mode = BaseKeyboard.KeyboardMode.EMOJI;
                                    keyboard.updateEmojiPanel();
                                    keyboard.updateDisplay();
                                    break;
                                case R.id.ModeSymbol:
                                    canRepeat = false;
                                    keyboard.mode = keyboard.mode == BaseKeyboard.KeyboardMode.SYMBOL ? resetMode : BaseKeyboard.KeyboardMode.SYMBOL;
                                    keyboard.modifierShift = false;
                                    keyboard.updateDisplay();
                                    break;
                                case R.id.Space:
                                    canRepeat = false;
                                    keyboard.handleSpace();
                                    break;
                            }
                            if (canRepeat) {
                                // Any earlier repeater is removed first, so at most one repeat
                                // runnable is ever queued.
                                if (keyboard.repeatRunnable != null) {
                                    keyboard.handler.removeCallbacks(keyboard.repeatRunnable);
                                    keyboard.repeatRunnable = null;
                                }
                                keyboard.repeatRunnable = new KeyRepeater(keyboard, view);
                                keyboard.handler.post(keyboard.repeatRunnable);
                            }
                            else {
                                // Non-repeating keys drop the pressed look at once instead of
                                // waiting for ACTION_UP.
                                view.setPressed(false);
                                if (keyboard.repeatRunnable != null) {
                                    keyboard.handler.removeCallbacks(keyboard.repeatRunnable);
                                    keyboard.repeatRunnable = null;
                                }
                            }
                            break;
                        // CANCEL is handled like UP so a gesture taken away mid-press still stops
                        // the repeat. Other actions such as MOVE are ignored.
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
        // Every touch is consumed, so these views never see their own click handling.
        return true;
    }

    public final FrameLayout inflateLayout(String extraValue) {
        LayoutInflater inflater = getLayoutInflater();
        FrameLayout linearLayout;

        // An unknown or empty extra value inflates input1 and leaves layoutVariant as it was.
        if (getString(R.string.subtypeExtraValue1).equals(extraValue)) {
            keyboard.layoutVariant = 1;
            linearLayout = (FrameLayout) inflater.inflate(R.layout.input1, null);
        }
        else if (getString(R.string.subtypeExtraValue2).equals(extraValue)) {
            keyboard.layoutVariant = 2;
            linearLayout = (FrameLayout) inflater.inflate(R.layout.input2, null);
        }
        else if (getString(R.string.subtypeExtraValue3).equals(extraValue)) {
            keyboard.layoutVariant = 3;
            linearLayout = (FrameLayout) inflater.inflate(R.layout.input3, null);
        }
        else { // undefined
            linearLayout = (FrameLayout) inflater.inflate(R.layout.input1, null);
        }
        return linearLayout;
    }

    public final void bindKeys(FrameLayout linearLayout) {
        keyboard.keyRow1 = (LinearLayout) linearLayout.findViewById(R.id.alpha);
        keyboard.keyRow1.setClickable(true);
        keyboard.keyRow6 = (LinearLayout) linearLayout.findViewById(R.id.alphashift);
        keyboard.keyRow6.setClickable(false);
        keyboard.keyRow8 = (LinearLayout) linearLayout.findViewById(R.id.symbol);
        keyboard.keyRow8.setClickable(false);
        keyboard.keyRow12 = (LinearLayout) linearLayout.findViewById(R.id.symbolshift);
        keyboard.keyRow12.setClickable(false);
        keyboard.keyRow2 = (LinearLayout) linearLayout.findViewById(R.id.enalpha);
        keyboard.keyRow2.setClickable(false);
        keyboard.keyRow7 = (LinearLayout) linearLayout.findViewById(R.id.enalphashift);
        keyboard.keyRow7.setClickable(false);
        keyboard.keyRow9 = (LinearLayout) linearLayout.findViewById(R.id.ensymbol);
        keyboard.keyRow9.setClickable(false);
        keyboard.keyRow14 = (LinearLayout) linearLayout.findViewById(R.id.ensymbolshift);
        keyboard.keyRow14.setClickable(false);
        // onStartInputView and the loop below check the same layoutVariant, so it must be set by
        // inflateLayout before this runs.
        if (keyboard.layoutVariant != 3) { // all variants but 3 use these
            keyboard.keyRow15 = (LinearLayout) linearLayout.findViewById(R.id.kataalpha);
            keyboard.keyRow15.setClickable(false);
            keyboard.keyRow17 = (LinearLayout) linearLayout.findViewById(R.id.kataalphashift);
            keyboard.keyRow17.setClickable(false);
            keyboard.keyRow16 = (LinearLayout) linearLayout.findViewById(R.id.katasymbol);
            keyboard.keyRow16.setClickable(false);
            keyboard.keyRow18 = (LinearLayout) linearLayout.findViewById(R.id.katasymbolshift);
            keyboard.keyRow18.setClickable(false);
        }
        keyboard.keyRow19 = (LinearLayout) linearLayout.findViewById(R.id.kanjialpha);
        keyboard.keyRow19.setClickable(false);
        keyboard.keyRow3 = (LinearLayout) linearLayout.findViewById(R.id.alphaaltgr);
        keyboard.keyRow3.setClickable(false);
        keyboard.keyRow4 = (LinearLayout) linearLayout.findViewById(R.id.alphaaltgrshift);
        keyboard.keyRow4.setClickable(false);
        keyboard.keyRow10 = (LinearLayout) linearLayout.findViewById(R.id.symbolaltgr);
        keyboard.keyRow10.setClickable(false);
        keyboard.keyRow11 = (LinearLayout) linearLayout.findViewById(R.id.symbolaltgrshift);
        keyboard.keyRow11.setClickable(false);
        keyboard.keyRow5 = (LinearLayout) linearLayout.findViewById(R.id.alphadeadkey);
        keyboard.keyRow5.setClickable(false);
        keyboard.keyRow13 = (LinearLayout) linearLayout.findViewById(R.id.symboldeadkey);
        keyboard.keyRow13.setClickable(false);
        keyboard.emojiPanel = (LinearLayout) linearLayout.findViewById(R.id.emoji);
        keyboard.emojiPanel.setClickable(false);

        for (int i = 0; i < BaseKeyboard.alphaKeyIds.length; i++) {
            // findViewById gives null for an id missing from a row, so every listed id must exist
            // in each bound row or this throws.
            keyboard.keyRow1.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            keyboard.keyRow6.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            keyboard.keyRow2.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            keyboard.keyRow7.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            if (keyboard.layoutVariant != 3) {
                keyboard.keyRow15.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
                keyboard.keyRow17.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            }
            keyboard.keyRow19.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            keyboard.keyRow3.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            keyboard.keyRow4.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            keyboard.keyRow5.findViewById(BaseKeyboard.alphaKeyIds[i]).setOnTouchListener(this);
            // positions 20 to 23 are not bound on the symbol layouts
            if (i < 20 || i > 23) {
                // symbolKeyIds is indexed with the alphaKeyIds loop counter, so it must be at
                // least as long as alphaKeyIds.
                keyboard.keyRow8.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                keyboard.keyRow12.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                keyboard.keyRow9.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                keyboard.keyRow14.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                if (keyboard.layoutVariant != 3) {
                    keyboard.keyRow16.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                    keyboard.keyRow18.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                }
                keyboard.keyRow10.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                keyboard.keyRow11.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
                keyboard.keyRow13.findViewById(BaseKeyboard.symbolKeyIds[i]).setOnTouchListener(this);
            }
        }
        for (int i = 0; i < BaseKeyboard.emojiButtonIds.length; i++) {
            keyboard.emojiPanel.findViewById(BaseKeyboard.emojiButtonIds[i]).setOnTouchListener(this);
        }

        // keyRow20 is assigned last because onKeyDown and onTouch treat a non-null keyRow20 as
        // "keys are bound". It starts as the plain alpha row, the only one made clickable above.
        keyboard.keyRow20 = keyboard.keyRow1;
    }

    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        if (!isFullscreenMode()) {
            // Outside fullscreen, the application's content area ends at the visible top of the
            // keyboard.
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }
    }

    @Override
    public View onCreateCandidatesView() {
        keyboard.candidatePanel = (LinearLayout) getLayoutInflater().inflate(R.layout.candidate, null);
        // The candidates area is always shown, even before there are candidates.
        setCandidatesViewShown(true);
        // candidateButtonIds must hold at least 10 ids; the candidate layout has that many
        // buttons.
        for (int i = 0; i < 10; i++) {
            keyboard.candidatePanel.findViewById(BaseKeyboard.candidateButtonIds[i]).setOnTouchListener(this);
        }
        keyboard.applyCandidateLocale();
        return keyboard.candidatePanel;
    }

    @Override
    public View onCreateInputView() {
        // An empty extra value matches no subtype string, so the default layout is used.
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
        FrameLayout linearLayout = inflateLayout(extraValue);
        bindKeys(linearLayout);
        keyboard.loadDeadKeys(getResources(), getPackageName());
        keyboard.loadTables(getResources());
        return linearLayout;
    }

    @Override
    public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
        super.onCurrentInputMethodSubtypeChanged(subtype);
        // The whole view is rebuilt for the new subtype. The inputConnection from onStartInputView
        // is kept, not fetched again.
        FrameLayout linearLayout = inflateLayout(subtype.getExtraValue());
        bindKeys(linearLayout);
        keyboard.loadDeadKeys(getResources(), getPackageName());
        keyboard.loadTables(getResources());
        super.setInputView(linearLayout);
        // Reset runs after the new rows are bound so it acts on the new layout.
        keyboard.reset();
        // the candidate view may not have been created yet, so check for null
        if (keyboard.candidatePanel != null) {
            keyboard.applyCandidateLocale();
        }
    }
}
