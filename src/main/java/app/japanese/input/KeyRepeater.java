/*
 * Each instance serves one pressed view and reposts itself on the keyboard's main-looper handler.
 * Its view id selects the keyboard method to call, and any other button commits its label. The
 * repeat ends by itself after 200 ticks unless the runnable is removed from the handler sooner.
 */
package app.japanese.input;

import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;

import com.garnoza.japanese.R;

// Runs the action of a held key: once on the first tick, then on every tick after the tenth.
// Reposts itself every 50 ms until 200 ticks have passed.
public class KeyRepeater implements Runnable {
  /**
   * Ticks 2 to 10 do nothing, so the first repeat, on tick 11, comes 500 ms after the first
   * action.
   */
  public int repeatCount;
  public final BaseKeyboard keyboard;
  public final View view;
  public KeyRepeater(BaseKeyboard keyboard, View view) {
    this.keyboard = keyboard;
    this.view = view;
    repeatCount = 0;
  }
  @Override public void run() {
    if (++repeatCount == 1 || repeatCount > 10) {
      // The click sound plays only for repeated actions.
      if (repeatCount > 1) view.playSoundEffect(SoundEffectConstants.CLICK);
      switch (view.getId()) {
        case R.id.Enter:
          keyboard.sendEnter();
          break;
        case R.id.Backspace:
          keyboard.onBackspace();
          break;
        case R.id.prev: {
          // The prev key assumes the keyboard is a KanaKeyboard.
          KanaKeyboard kana = (KanaKeyboard) keyboard;
          if (kana.candidatePage > 0) {
            kana.candidatePage--;
            kana.updateCandidates();
          }
          break;
        }
        case R.id.next:
          keyboard.nextPage();
          break;
        case R.id.ScrollDown:
          // Scrolling moves by 9 code points, and ScrollUp stops at 0.
          keyboard.emojiBase += 9;
          keyboard.updateEmojiPanel();
          break;
        case R.id.ScrollUp:
          keyboard.emojiBase -= 9;
          if (keyboard.emojiBase < 0) keyboard.emojiBase = 0;
          keyboard.updateEmojiPanel();
          break;
        case R.id.Cand0:  case R.id.Cand1:  case R.id.Cand2:  case R.id.Cand3:
        case R.id.Cand4:  case R.id.Cand5:  case R.id.Cand6:  case R.id.Cand7:
          keyboard.onCandidate(((Button) view).getText());
          break;
        default:
          if (view instanceof Button) {
            keyboard.commitSequence(((Button) view).getText());
          }
          break;
      }
    }
    // The 200th tick is not reposted, so holding a key lasts at most 9.95 s.
    if (repeatCount < 200) {
      keyboard.handler.postDelayed(this, 50);
    }
  }
}
