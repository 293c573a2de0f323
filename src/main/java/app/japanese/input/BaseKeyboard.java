package app.japanese.input;

import static android.view.KeyEvent.*;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garnoza.japanese.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

/**
 * Keyboard state shared by the layouts. Methods that only throw null must be overridden, and
 * commitSequence and handleSpace cast this to RomajiKeyboard, so only that subclass may call
 * them.
 */
public class BaseKeyboard {

  public enum KeyboardMode { ALPHA, SYMBOL, EMOJI }
    public int layoutVariant = 1;              // Picks the deadkey resource and the conversion applied on commit
    public boolean modifierShift = false;
    public boolean modifierAlt   = false;
    public InputConnection inputConnection;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable repeatRunnable = null;

    public LinearLayout
        alphaRow, enAlphaRow, alphaAltGrRow, alphaAltGrShiftRow, alphaDeadKeyRow,
        alphaShiftRow, enAlphaShiftRow, symbolRow, enSymbolRow, symbolAltGrRow,
        symbolAltGrShiftRow, symbolShiftRow, symbolDeadKeyRow, enSymbolShiftRow, kataAlphaRow,
        kataSymbolRow, kataAlphaShiftRow, kataSymbolShiftRow, kanjiAlphaRow, currentRow;
    public LinearLayout emojiPanel;
    public LinearLayout candidatePanel;

    public static final int[] alphaKeyIds = {              //List of key id
        R.id.KeyQ, R.id.KeyW, R.id.KeyE, R.id.KeyR, R.id.KeyT,
        R.id.KeyY, R.id.KeyU, R.id.KeyI, R.id.KeyO, R.id.KeyP,
        R.id.KeyA, R.id.KeyS, R.id.KeyD, R.id.KeyF, R.id.KeyG,
        R.id.KeyH, R.id.KeyJ, R.id.KeyK, R.id.KeyL, R.id.LeftShift,
        R.id.KeyZ, R.id.KeyX, R.id.KeyC, R.id.KeyV, R.id.KeyB,
        R.id.KeyN, R.id.KeyM, R.id.Backspace, R.id.ModeAlpha, R.id.ModeSymbol,
        R.id.Space, R.id.AltRight, R.id.ModeEmoji, R.id.Enter, R.id.Globe
    };
    /**
     * Parallel to alphaKeyIds by index, with 35 entries each; -1 marks a key with no key code.
     */
    public static final int[] alphaKeyCodes = {KEYCODE_Q, KEYCODE_W, KEYCODE_E, KEYCODE_R, KEYCODE_T,
      KEYCODE_Y, KEYCODE_U, KEYCODE_I, KEYCODE_O, KEYCODE_P,
      KEYCODE_A, KEYCODE_S, KEYCODE_D, KEYCODE_F, KEYCODE_G,
      KEYCODE_H, KEYCODE_J, KEYCODE_K, KEYCODE_L, KEYCODE_SHIFT_LEFT,
      KEYCODE_Z, KEYCODE_X, KEYCODE_C, KEYCODE_V, KEYCODE_B,
      KEYCODE_N, KEYCODE_M, KEYCODE_DEL, -1, -1,
      KEYCODE_SPACE, KEYCODE_SHIFT_RIGHT, -1, KEYCODE_ENTER, -1};

  public static final int[] symbolKeyIds = {             //Character key id list
      R.id.Digit1, R.id.Digit2, R.id.Digit3, R.id.Digit4, R.id.Digit5,
      R.id.Digit6, R.id.Digit7, R.id.Digit8, R.id.Digit9, R.id.Digit0,
      R.id.Backquote, R.id.Minus, R.id.Equal, R.id.Backslash, R.id.LeftShift,
      R.id.BracketLeft, R.id.BracketRight, R.id.Semicolon, R.id.Quote, R.id.IntlBackslash,
      R.id.KeyP1, R.id.KeyP2, R.id.KeyP3, R.id.KeyP4, R.id.Comma ,
      R.id.Period, R.id.Slash, R.id.Backspace, R.id.ModeAlpha, R.id.ModeSymbol,
      R.id.Space, R.id.AltRight, R.id.ModeEmoji, R.id.Enter, R.id.Globe};
  /**
   * Parallel to symbolKeyIds by index; -1 marks a key with no key code.
   */
  public static final int[] symbolKeyCodes = {KEYCODE_1, KEYCODE_2, KEYCODE_3, KEYCODE_4, KEYCODE_5,
      KEYCODE_6, KEYCODE_7, KEYCODE_8, KEYCODE_9, KEYCODE_0,
      KEYCODE_GRAVE, KEYCODE_MINUS, KEYCODE_EQUALS, KEYCODE_BACKSLASH, KEYCODE_SHIFT_LEFT,
      KEYCODE_LEFT_BRACKET, KEYCODE_RIGHT_BRACKET, KEYCODE_SEMICOLON, KEYCODE_APOSTROPHE, -1,
      -1, -1, -1, -1, KEYCODE_COMMA,
      KEYCODE_PERIOD, KEYCODE_SLASH, KEYCODE_DEL, -1, -1,
      KEYCODE_SPACE, KEYCODE_SHIFT_RIGHT, -1, KEYCODE_ENTER, -1};

  /**
   * The first 36 ids are emoji buttons and the last four are controls; updateEmojiPanel depends on
   * that split.
   */
  public static final int[] emojiButtonIds = {           //Emoji List of button id
      R.id.Emoji0, R.id.Emoji1, R.id.Emoji2, R.id.Emoji3, R.id.Emoji4,
      R.id.Emoji5, R.id.Emoji6, R.id.Emoji7, R.id.Emoji8, R.id.Emoji9,
      R.id.Emoji10, R.id.Emoji11, R.id.Emoji12, R.id.Emoji13, R.id.Emoji14,
      R.id.Emoji15, R.id.Emoji16, R.id.Emoji17, R.id.Emoji18, R.id.Emoji19,
      R.id.Emoji20, R.id.Emoji21, R.id.Emoji22, R.id.Emoji23, R.id.Emoji24,
      R.id.Emoji25, R.id.Emoji26, R.id.Emoji27, R.id.Emoji28, R.id.Emoji29,
      R.id.Emoji30, R.id.Emoji31, R.id.Emoji32, R.id.Emoji33, R.id.Emoji34,
      R.id.Emoji35, R.id.ScrollUp, R.id.Backspace, R.id.ScrollDown, R.id.ModeAlpha};
  /**
   * The first and last ids are the page buttons, and the eight in between are filled by
   * updateCandidates, matching candidatesPerPage.
   */
  public static final int[] candidateButtonIds = {               //Candidate List of button id
      R.id.prev, R.id.Cand0, R.id.Cand1, R.id.Cand2, R.id.Cand3,
      R.id.Cand4, R.id.Cand5, R.id.Cand6, R.id.Cand7, R.id.next};

  public KeyboardMode mode = KeyboardMode.ALPHA;//The current state of the keyboard, the initial value of which is Alpha
  public boolean symbolLock = false;
  /**
   * Code point shown on the first emoji button; scrolling moves it by 9.
   */
  public int emojiBase = 0x1F600;

  public HashMap<String, String> deadKeyMap = null;      // Map of the pending dead key, null if none
  public HashMap<String, HashMap<String, String>> deadKeyTable;
  /** Creator */
  public BaseKeyboard() {
    deadKeyTable = new HashMap<>();
  }
  public void loadDeadKeys(Resources resources, String packageName) {
    // The resource name follows layoutVariant, for example variant 2 reads "input2deadkeys". If
    // there is no such resource, the table is emptied and no dead keys apply.
    int id = resources.getIdentifier(
        "input" + layoutVariant + "deadkeys", "xml", packageName);
    if (id <= 0) {
      deadKeyTable.clear();
      return;
    }
    try (XmlResourceParser parser = resources.getXml(id)) {
      deadKeyTable.clear();
      int eventType = parser.getEventType();
      // Each key element is filed under the most recent deadkey element, so keys must follow their
      // deadkey.
      String deadKey = "";
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equals("deadkey")) {
            deadKey = parser.getAttributeValue(null, "b");
            deadKeyTable.put(deadKey, new HashMap<String, String>());
          } else if (name.equals("key")) {
            String keyCap = parser.getAttributeValue(null, "k");
            String symbol = parser.getAttributeValue(null, "v");
            deadKeyTable.get(deadKey).put(keyCap, symbol);
          }
        }
        eventType = parser.next();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final boolean commitSequence(CharSequence sequence) {    // Handles the text of a typed key
    // Only null or empty text returns false; every other path returns true and clears the
    // modifiers.
    if (sequence == null || sequence.length() <= 0) return false;
    // A dead key starts only when none is pending; dead-key text typed while one is pending is
    // committed as plain text.
    if (deadKeyMap == null &&
        deadKeyTable.containsKey(sequence.toString())) {// deadKeyTable holds the map of every dead key
      deadKeyMap = deadKeyTable.get(sequence.toString());   // The sequence is a dead key: keep its map for the next key
      mode = KeyboardMode.ALPHA;
    } else {
      RomajiKeyboard kana = (RomajiKeyboard) this;
      boolean handled = false;
      // In the EMOJI or symbol lock state, Kana is not applied.
      if (mode != KeyboardMode.EMOJI && !symbolLock) {
        if (kana.kanaMode == 3) {
          if ("\u25b8".contentEquals(sequence) && kana.candidates.length() > 0) {
            kana.nextPage();
          } else if ("\u25c2".contentEquals(sequence) && kana.candidates.length() > 0) {
            if (kana.candidatePage > 0) {
              kana.candidatePage--;
              kana.updateCandidates();
            }
          } else {
            kana.clearComposition();
            // Unicode code point at index 0 of the sequence
            int firstCodePoint = String.valueOf(sequence).codePointAt(0);
            if (kana.symbolMap.containsKey(firstCodePoint)) {
              kana.kanaBuffer.append(kana.symbolMap.get(firstCodePoint));
            } else  // Otherwise, add it as it is.
              kana.kanaBuffer.append(sequence);
            kana.candidates = kana.lookupRomaji();
            // composingText gets the raw typed text, while kanaBuffer gets the symbolMap
            // replacement used for the lookup.
            inputConnection.setComposingText(kana.composingText.append(sequence), 1);
            kana.updateCandidates();
          }
          handled = true;
        } else {
          switch (layoutVariant) {
            case 1:
            case 2: {
              inputConnection.commitText(sequence, 1);
              // Check up to 2 characters immediately preceding the cursor.
              CharSequence beforeCursor = inputConnection.getTextBeforeCursor(2, 0);
              if (beforeCursor == null) {
                break;  // Not handled: the sequence is committed below.
              }
              // Delete them and commit the combined text instead.
              inputConnection.deleteSurroundingText(beforeCursor.length(), 0);
              CharSequence newSeq = beforeCursor;
              final int length = beforeCursor.length();
              if (length != 0) {
                int k1 = beforeCursor.charAt(0);
                StringBuilder builder = new StringBuilder();
                builder.append((char)k1);
                // k1 always holds the last character in builder, so a mark combines with whatever
                // the previous step produced.
                for (int i = 1; i < length; i++) {
                  char k2 = beforeCursor.charAt(i);
                  if (k2 == '\u309b' &&
                          indexOf(RomajiKeyboard.voiceableKanaCodes, k1) != -1) { // Dakuten: the voiced kana is the next code point
                        ++k1;
                  } else if (k2 == '\u309c' &&
                          indexOf(RomajiKeyboard.haRowKanaCodes, k1) != -1) { // Handakuten: two code points further
                        // For example, a ha-row code point followed by U+309C becomes the code
                        // point two higher.
                        k1 += 2;
                  } else if (k2 == '\u309b' &&
                        RomajiKeyboard.voicedKanaMap.containsKey(k1)) {
                        k1 = RomajiKeyboard.voicedKanaMap.get(k1);
                  } else {  //Otherwise, add k2
                    builder.append(k2);
                    k1 = k2;
                    continue;
                  }
                  // Replace the previous character with the combined one
                  builder.deleteCharAt(builder.length() - 1);
                  builder.append((char)k1);
                }
                newSeq = builder;
              }
              inputConnection.commitText(newSeq, 1);
              handled = true;
              break;
            }
            case 3: {
              inputConnection.commitText(sequence, 1);
              // Check up to 3 characters immediately preceding the cursor.
              CharSequence beforeCursor = inputConnection.getTextBeforeCursor(3, 0);
              if (beforeCursor == null) {
                break;  // Not handled: the sequence is committed below.
              }
              // Delete them and commit the converted text instead.
              inputConnection.deleteSurroundingText(beforeCursor.length(), 0);
              CharSequence newSeq = beforeCursor;
              final int length = beforeCursor.length();
              if (length != 0) {
                // Longest match first: all three characters, then the last two, then the last one.
                // For example, "xka" with "ka" in the table becomes "x" plus the replacement.
                if (RomajiKeyboard.romajiToKana.containsKey(beforeCursor.toString())) {
                  // The whole text has a replacement.
                  newSeq = RomajiKeyboard.romajiToKana.get(beforeCursor.toString());
                } else if (length >= 2) {
                  String prevKey = beforeCursor.subSequence(length - 2, length).toString();
                  if (RomajiKeyboard.romajiToKana.containsKey(prevKey)) {
                    StringBuilder sb = new StringBuilder();
                    if (length == 3) {
                      // Keep the first character before the replaced last two
                      sb.append(beforeCursor.charAt(0));
                    }
                    sb.append(RomajiKeyboard.romajiToKana.get(prevKey));
                    newSeq = sb.toString();
                  } else {  // Only replace the last character.
                    final String k = String.valueOf(beforeCursor.charAt(length - 1));
                    if (RomajiKeyboard.romajiToKana.containsKey(k)) {
                      newSeq = beforeCursor.subSequence(0, length - 1) + RomajiKeyboard.romajiToKana.get(k);
                    }
                  }
                }
              }
              inputConnection.commitText(newSeq, 1);
              handled = true;
              break;
            }
          }
        }
      }
      if (!handled) {
        inputConnection.commitText(sequence, 1);
      }
      // The pending dead key covers one committed sequence only.
      deadKeyMap = null;
    }
    // Shift and Alt last for one key: any commit, including a dead key, clears them.
    modifierShift = false;
    modifierAlt = false;
    updateDisplay();
    return true;
  }
  /**
   * In kana state, space cycles kanaMode 1 to 2 to 3 to 1. Entering 2 selects the katakana table
   * and entering 1 the hiragana table. romajiToKana is static, so the swap applies to every
   * instance.
   */
  public final void handleSpace() {     // Space picks the first candidate or switches the kana mode
    RomajiKeyboard kana = (RomajiKeyboard) this;
    boolean handled = false;
    if (mode != KeyboardMode.EMOJI && !symbolLock) {
      if (kana.kanaMode == 3 && kana.candidates.length() > 0) {
        kana.onCandidate(kana.candidates.subSequence(0, kana.candidates.offsetByCodePoints(0, 1)));
      } else {
        switch (kana.kanaMode) {
          case 1: kana.kanaMode = 2;
            RomajiKeyboard.romajiToKana = RomajiKeyboard.romajiToKatakana;
            break;
          case 2: kana.kanaMode = 3;
            break;
          case 3: kana.kanaMode = 1;
            RomajiKeyboard.romajiToKana = RomajiKeyboard.romajiToHiragana;
            break;
        }
        kana.updateDisplay();
      }
      handled = true;
    }
    if (!handled) {
      inputConnection.commitText(" ", 1);
    }
  }
  /**
   * The base version throws NullPointerException.
   */
  public void onBackspace() {
      throw null;  // Implemented by the subclass
  }
  public void onCandidate(CharSequence candidate) {
      throw null;  // Implemented by the subclass
  }
  public final void toggleLock() {
    // In EMOJI mode the lock keeps its state, but the mode still returns to ALPHA.
    if (mode != KeyboardMode.EMOJI) {
      symbolLock = !symbolLock;  // Flip the lock status.
    }
    mode = KeyboardMode.ALPHA;
    modifierShift = false;
    modifierAlt = false;
    deadKeyMap = null;
    updateDisplay();
  }
  public void nextPage() {
      throw null;  // Implemented by the subclass
  }
  public final void sendEnter() {
      // Down is sent before up so the editor sees one complete Enter press.
      inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_ENTER));
      inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KEYCODE_ENTER));
  }
  /**
   * Requires deadKeyMap to be non-null, and target must hold a Button for every copied id. Keys
   * without an entry get an empty label.
   */
  public void updateKeyLabels(LinearLayout target, LinearLayout source) {
      for (int r = 0; r < 3; r++) {  //0~2, the first three lines
          LinearLayout sourceRow = (LinearLayout) source.getChildAt(r);
          for (int k = 0; k < sourceRow.getChildCount(); k++) {
              if (!(sourceRow.getChildAt(k) instanceof Button)) {
                continue;
              }
              Button sourceButton = (Button) sourceRow.getChildAt(k);
              final int buttonId = sourceButton.getId();
              if (r < 2 || buttonId != R.id.LeftShift && buttonId != R.id.Backspace) { // On the third row, shift and backspace are skipped
                Button targetButton = target.findViewById(buttonId);
                String keyCap = sourceButton.getText().toString();
                String label = deadKeyMap.containsKey(keyCap)
                    ? deadKeyMap.get(keyCap) : "";
                targetButton.setText(label);
              }
          }
      }
  }

  public void updateDisplay() {      //To update the current state of keyboard
      throw null;  // Implemented by the subclass
  }

  /** Shows consecutive code points from emojiBase on the emoji buttons */
  public void updateEmojiPanel() {
      // For example, with emojiBase 0x1F600 the 36 buttons show 0x1F600 to 0x1F623.
      for (int i = 0; i < emojiButtonIds.length - 4; i++) {
          Button button = emojiPanel.findViewById(emojiButtonIds[i]);
          button.setText(new String(Character.toChars(emojiBase + i)));
      }
  }

  public void reset() {
    modifierShift = false;
    modifierAlt = false;
    deadKeyMap = null;
    mode = KeyboardMode.ALPHA;
    symbolLock = false;
    currentRow = symbolRow;
    updateDisplay();
  }
  /**
   * Linear search; returns -1 when the value is absent.
   */
  public static int indexOf(int[] array, int value) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == value) return i;
    }
    return -1;
  }
}
