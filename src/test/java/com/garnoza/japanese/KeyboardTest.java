/*
 * Checks the keyboard key by key on a fresh ImeHost per test, started by start for layout 1, 2 or
 * 3 with no editor action. Each test presses keys by view id name, or by physical KEYCODE_ name,
 * and then asserts on the editor text, the composing region, the name of the front row, the eight
 * candidate labels, key labels or the recorded system calls. label and enterIcon read through the
 * ime field, so a test must build a host before using them.
 */
package com.garnoza.japanese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 to 17: the keyboard as the system starts it, touched key by key. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    /**
     * Holds the host most recently built, by start or directly in a test. No state carries over
     * from one test to the next.
     */
    ImeHost ime;

    ImeHost start(int layout) {
        return ime = new ImeHost(layout, EditorInfo.IME_ACTION_UNSPECIFIED);
    }

    String label(String key) {
        // Works only for keys that are Buttons. Calling it on the ImageButton Enter key would
        // throw ClassCastException.
        return ((Button) ime.view(key)).getText().toString();
    }

    int enterIcon() {
        // Robolectric's shadow reports which drawable resource the Enter icon was created from, so
        // the icon can be compared by id.
        return shadowOf(((ImageButton) ime.view("Enter")).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachLayoutStartsWithItsRowsTablesAndEnterIcon() {
        String[] keyT = {"か", "お", "t"};
        for (int layout = 1; layout <= 3; layout++) {
            // The label of KeyT differs per layout, while the Space label and the Enter icon are
            // the same for all three.
            start(layout);
            assertEquals("alpha", ime.frontRow());
            assertEquals(keyT[layout - 1], label("KeyT"));
            assertEquals("ひ", label("Space"));
            assertEquals(R.drawable.re_turn, enterIcon());
            // A limit of -1 keeps trailing empty fields, so an empty panel still counts as eight.
            assertEquals(8, ime.candidates().split(",", -1).length);
            assertNotNull(ime.keyboard.rootNode);
            assertEquals(layout == 3, ime.keyboard.deadKeyTable.containsKey("¯"));
            // Every row is as tall as the input view, so the row in front covers all of it
            ViewGroup input = (ViewGroup) ime.keyboard.currentRow.getParent();
            // Width is exactly 720. A height spec of 0 is UNSPECIFIED with size 0, so each child's
            // height must come from the input view itself.
            input.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), 0);
            for (int i = 0; i < input.getChildCount(); i++) {
                assertEquals(input.getMeasuredHeight(), input.getChildAt(i).getMeasuredHeight());
            }
        }
        // Each action maps to its own Enter icon. Once IME_FLAG_NO_ENTER_ACTION is added, GO falls
        // back to the plain return icon.
        int[][] actions = {{EditorInfo.IME_ACTION_GO, R.drawable.go}, {EditorInfo.IME_ACTION_NEXT, R.drawable.next},
            {EditorInfo.IME_ACTION_PREVIOUS, R.drawable.previous}, {EditorInfo.IME_ACTION_SEARCH, R.drawable.search},
            {EditorInfo.IME_ACTION_SEND, R.drawable.send}, {EditorInfo.IME_ACTION_DONE, R.drawable.done},
            {EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_ENTER_ACTION, R.drawable.re_turn}};
        for (int[] action : actions) {
            // Any action other than unspecified makes the host's editor single-line.
            ime = new ImeHost(1, action[0]);
            assertEquals(action[1], enterIcon());
        }
    }

    @Test
    public void kanaKeysCommitAndVoicedMarksJoinThePreviousKana() {
        start(1);
        // The Space in the middle moves the front row to katakana, as the cycle test shows, so the
        // same key run after it yields the last two letters in katakana.
        ime.press("KeyT", "ModeSymbol", "BracketLeft", "ModeSymbol", "KeyF", "ModeSymbol", "BracketRight",
            "Digit4", "BracketLeft", "ModeSymbol", "Space", "KeyT", "ModeSymbol", "BracketLeft", "ModeSymbol",
            "KeyF", "ModeSymbol", "BracketRight");
        assertEquals("がぱゔガパ", ime.text());
    }

    @Test
    public void romajiBecomesKanaAsTyped() {
        start(3);
        // With layout 3, "ky" stays as plain letters until a vowel completes it.
        ime.press("KeyK", "KeyY");
        assertEquals("ky", ime.text());
        // Traced: A gives きゃ, N A gives な, K K A gives っか, then Space turns on katakana so K Y A
        // gives キャ and N A gives ナ.
        ime.press("KeyA", "KeyN", "KeyA", "KeyK", "KeyK", "KeyA", "Space", "KeyK", "KeyY", "KeyA", "KeyN", "KeyA");
        assertEquals("きゃなっかキャナ", ime.text());
    }

    @Test
    public void romajiTakesTheLongestMatchBeforeTheCursor() {
        start(3);
        // The x sits before the cursor but takes no part in the match, and S H A ends as しゃ.
        ime.editor.append("x");
        ime.editor.setSelection(1);
        ime.press("KeyS", "KeyH", "KeyA", "KeyS", "KeyI");
        assertEquals("xしゃし", ime.text());
    }

    @Test
    public void spaceCyclesHiraganaKatakanaKanji() {
        start(1);
        String[][] cycle = {{"kataalpha", "カ"}, {"kanjialpha", "漢字"}, {"alpha", "ひ"}};
        for (String[] step : cycle) {
            // The Space label names the mode now in front. Pressing Space with nothing composing
            // adds no text.
            ime.press("Space");
            assertEquals(step[0], ime.frontRow());
            assertEquals(step[1], label("Space"));
        }
        assertEquals("", ime.text());
    }

    @Test
    public void kanjiCandidatesPageAndReplaceTheComposition() {
        start(3);
        // Two Spaces reach the kanji row, so "ka" stays composing while its candidates show eight
        // to a page.
        ime.press("Space", "Space", "KeyK", "KeyA");
        assertEquals("ka", ime.composing());
        assertEquals("下,化,火,加,可,仮,何,花", ime.candidates());
        ime.press("next");
        assertEquals("価,果,河,科,夏,家,歌,課", ime.candidates());
        // A second next on the last page keeps that page, and a second prev on the first page
        // keeps the first page too.
        ime.press("next");
        assertEquals("価,果,河,科,夏,家,歌,課", ime.candidates());
        ime.press("prev", "prev");
        assertEquals("下,化,火,加,可,仮,何,花", ime.candidates());
        // The page keys' own text, reaching the keyboard as a typed key, pages the same way
        ime.keyboard.commitSequence(((Button) ime.view("next")).getText());
        ime.keyboard.commitSequence(((Button) ime.view("prev")).getText());
        assertEquals("ka", ime.composing());
        assertEquals("下,化,火,加,可,仮,何,花", ime.candidates());
        // The buttons count from zero, so Cand2 commits the third candidate and clears the panel.
        ime.press("Cand2");
        assertEquals("火", ime.text());
        assertEquals(",,,,,,,", ime.candidates());
        // Space with "ki" composing commits that reading's candidate and leaves nothing composing.
        ime.press("KeyK", "KeyI", "Space");
        assertEquals("火木", ime.text());
        assertEquals("", ime.composing());
        assertEquals(",,,,,,,", ime.candidates());
        // A candidate outside the basic plane is one candidate, on its button and when Space picks it
        ime.press("KeyY", "KeyO", "KeyS", "KeyH", "KeyI");
        // The first candidate lies outside the basic plane, yet it takes one button, and only six
        // candidates leave two blanks at the end.
        assertEquals("𠮷,吉,良,好,善,義,,", ime.candidates());
        ime.press("Space");
        assertEquals("火木𠮷", ime.text());
    }

    @Test
    public void backspaceDeletesACharacterAnEmojiOrTheLastComposedKey() {
        start(1);
        ime.press("KeyT", "KeyT", "Backspace");
        assertEquals("か", ime.text());
        // With the cursor at 0, the emoji goes in at the start and one Backspace removes all of
        // it, both UTF-16 units.
        ime.editor.setSelection(0);
        ime.press("ModeEmoji", "Emoji0", "Backspace", "ModeAlpha", "KeyF");
        assertEquals("はか", ime.text());
        // In kanji mode "kak" composes at the cursor, between は and か, and has no candidates.
        // Backspace drops only the last k, so "ka" and its candidates return.
        ime.press("Space", "Space", "KeyK", "KeyA", "KeyK");
        assertEquals(",,,,,,,", ime.candidates());
        ime.press("Backspace");
        assertEquals("はkaか", ime.text());
        assertEquals("ka", ime.composing());
        assertEquals("下,化,火,加,可,仮,何,花", ime.candidates());
    }

    @Test
    public void backspaceCancelsAPendingDeadKeyAndDeletesNothing() {
        start(3);
        // The pending romaji "t" survives while AltRight and A arm a dead key. Backspace then
        // drops the dead key, returns the row to alpha and keeps "t", which the next A completes
        // to た.
        ime.press("KeyT", "AltRight", "KeyA", "Backspace");
        assertEquals("t", ime.text());
        assertEquals("alpha", ime.frontRow());
        ime.press("KeyA");
        assertEquals("た", ime.text());
    }

    @Test
    public void enterSendsAnEnterKeyPress() {
        start(1);
        // With no action, the editor is multi-line, so Enter puts in a newline after the committed
        // kana.
        ime.press("KeyT", "Enter");
        assertEquals("か\n", ime.text());
    }

    @Test
    public void modifierSymbolAndEnglishKeysSwitchTheRow() {
        start(1);
        String[][] steps = {{"LeftShift", "alphashift"}, {"LeftShift", "alpha"}, {"AltRight", "alphaaltgr"},
            {"LeftShift", "alphaaltgrshift"}, {"AltRight", "alpha"}, {"ModeSymbol", "symbol"}, {"LeftShift", "symbolshift"},
            {"AltRight", "alphaaltgr"}, {"ModeSymbol", "symbolaltgr"}, {"ModeAlpha", "enalpha"},
            {"ModeSymbol", "ensymbol"}, {"ModeAlpha", "alpha"}, {"KEYCODE_ESCAPE", "enalpha"}};
        for (String[] step : steps) {
            ime.press(step[0]);
            // The message is the key name, so a failure shows which press went to the wrong row.
            assertEquals(step[0], step[1], ime.frontRow());
        }
        // Escape left the English letter row in front, so T types a plain "t".
        ime.press("KeyT");
        assertEquals("t", ime.text());
    }

    @Test
    public void emojiPanelScrollsCommitsAndReturnsToLetters() {
        start(1);
        ime.press("ModeEmoji");
        assertEquals("emoji", ime.frontRow());
        assertEquals("😀", label("Emoji0"));
        // The panel shows Emoji0 to Emoji35. ScrollDown changes the first label, and ScrollUp
        // restores it.
        assertEquals("😣", label("Emoji35"));
        ime.press("ScrollDown");
        assertEquals("😉", label("Emoji0"));
        ime.press("ScrollUp");
        assertEquals("😀", label("Emoji0"));
        ime.press("Emoji3", "ModeAlpha");
        assertEquals("😃", ime.text());
        assertEquals("alpha", ime.frontRow());
    }

    @Test
    public void deadKeyShowsItsResultsAndTheNextKeyCommitsOne() {
        start(3);
        // In the dead-key row each key shows its result, and a key that has no result is blank.
        ime.press("AltRight", "KeyA");
        assertEquals("alphadeadkey", ime.frontRow());
        assertEquals("ā", label("KeyA"));
        assertEquals("ē", label("KeyE"));
        assertEquals("", label("KeyT"));
        // The final Shift before A makes the dead key give the capital result.
        ime.press("KeyO", "Space", "AltRight", "KeyS", "KeyA", "AltRight", "KeyA", "LeftShift", "KeyA");
        assertEquals("ōâĀ", ime.text());
    }

    @Test
    public void physicalKeysTypeTheKeyAtTheSamePosition() {
        start(1);
        ime.press("KEYCODE_T", "KEYCODE_1", "KEYCODE_COMMA", "KEYCODE_GRAVE", "KEYCODE_EQUALS");
        assertEquals("かぬねーへ", ime.text());
        // Shift and Alt chords return true, so the service consumed them and typed by key
        // position.
        assertTrue(ime.hardKey(KeyEvent.KEYCODE_Z, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON));
        assertTrue(ime.hardKey(KeyEvent.KEYCODE_COMMA, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON));
        assertTrue(ime.hardKey(KeyEvent.KEYCODE_D, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON));
        assertEquals("かぬねーへっ、ｄ", ime.text());
        // DEL removes the last character and ENTER adds a newline. SPACE types nothing and only
        // moves the row to katakana.
        ime.press("KEYCODE_DEL", "KEYCODE_ENTER", "KEYCODE_SPACE");
        assertEquals("かぬねーへっ、\n", ime.text());
        assertEquals("kataalpha", ime.frontRow());
        // Back, down and up as the system hands them on, hides the keyboard and goes no further
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The key is dispatched to the service as the system would. Both down and up are consumed,
        // and the only system call recorded is the hide request.
        assertTrue(back.dispatch(ime.service, ime.service.getKeyDispatcherState(), ime.service));
        assertTrue(KeyEvent.changeAction(back, KeyEvent.ACTION_UP)
            .dispatch(ime.service, ime.service.getKeyDispatcherState(), ime.service));
        assertEquals(Arrays.asList("hideMySoftInput"), ime.systemCalls);
    }

    @Test
    public void ctrlShortcutsPassThroughToTheEditor() {
        start(1);
        ime.press("KeyT");
        for (int code : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_V, KeyEvent.KEYCODE_X,
                KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_Z}) {
            // hardKey goes straight to the service, so false only means the service left these
            // shortcuts alone, and the text stays unchanged.
            assertFalse(ime.hardKey(code, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
        }
        assertEquals("か", ime.text());
        // Ctrl+B is consumed and types a kana.
        assertTrue(ime.hardKey(KeyEvent.KEYCODE_B, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
        assertEquals("かこ", ime.text());
    }

    @Test
    public void aHeldKeyRepeatsUntilReleased() {
        start(1);
        View key = ime.view("KeyT");
        ime.touch(key, MotionEvent.ACTION_DOWN);
        // By 450 ms only the first character has appeared, and the next 150 ms add three repeats,
        // four in all. A full second after release adds none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertEquals("か", ime.text());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("かかかか", ime.text());
        ime.touch(key, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("かかかか", ime.text());
    }

    @Test
    public void globeSwitchesToTheNextInputMethodOnce() {
        start(1);
        ime.press("Globe");
        // The Globe call reaches the recorder set in place of mPrivOps, and it is recorded exactly
        // once.
        assertEquals(Arrays.asList("switchToNextInputMethod"), ime.systemCalls);
        assertEquals("", ime.text());
    }

    @Test
    public void subtypeChangeRebuildsTheKeyboard() {
        start(1);
        // The new subtype rebuilds the same keyboard object, so layoutVariant and the KeyT label
        // follow it.
        ime.changeSubtype(3);
        assertEquals(3, ime.keyboard.layoutVariant);
        assertEquals("t", label("KeyT"));
        ime.press("KeyT", "KeyA");
        assertEquals("た", ime.text());
        ime.changeSubtype(2);
        // In layout 2, KeyT types お, matching the label that the first test checks.
        ime.press("KeyT");
        assertEquals("たお", ime.text());
    }
}
