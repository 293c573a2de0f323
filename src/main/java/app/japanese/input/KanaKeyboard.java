/*
 * Holds the kana composition state and the paged candidate list. Each typed key is added to
 * kanaBuffer, lookupRomaji walks the DOM tree under rootNode one buffered character at a time, and
 * the "v" attribute of the node it reaches becomes candidates, a string whose code points are the
 * individual candidates. updateCandidates shows one page of them on the Cand buttons. nextPage and
 * the prev key move candidatePage. clearComposition drops all of this state once the editor text
 * no longer matches composingText.
 */
package app.japanese.input;

import android.os.Build;
import android.widget.Button;

import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KanaKeyboard extends BaseKeyboard {
    public Locale locale = Locale.ENGLISH;
    public Node rootNode;
    public int candidatePage = 0;  // Current page of the candidate list
    
    public int candidatesPerPage = 8;
    //Current candidate character string
    public String candidates = "";
  
    public StringBuilder kanaBuffer = new StringBuilder(); // Keys typed so far, used to walk the lookup tree
    public StringBuilder composingText = new StringBuilder();// Text currently set as composing text
    public HashMap<Integer, String> symbolMap = new HashMap<>(); // Replacements appended to kanaBuffer for typed code points

    /**
     * Resets the page to 0, then moves to the child named after each buffered character. It
     * returns "" as soon as a character has no matching child. For example, buffer "k1" visits
     * child "k", then child "aa".
     */
    public String lookupRomaji() {
        candidatePage = 0;
        // Search by following tree structure
        Node curNode = rootNode;
        for (int i = 0, len = kanaBuffer.length(); i < len; i++) {
          String keyCode = String.valueOf(kanaBuffer.charAt(i));
          // Digits are looked up under these node names
          switch (keyCode) {
            case "1": keyCode = "aa"; break;
            case "2": keyCode = "bb"; break;
            case "3": keyCode = "cc"; break;
            case "4": keyCode = "dd"; break;
          }
          boolean exist = false;
          NodeList children = curNode.getChildNodes();
          for (int j = 0, childrenLen = children.getLength(); j < childrenLen; j++) {
            Node child = children.item(j);
            if (keyCode.equals(child.getNodeName())) {
              curNode = child;
              exist = true;
              break;
            }
          }
          if (!exist) {
            curNode = null;
            break;
          }
        }
        // The node that is reached must carry a "v" attribute.
        return curNode == null ? "" : curNode.getAttributes().getNamedItem("v").getNodeValue();
    }


    
    /**
     * The state is cleared only when the text before the cursor differs from composingText, for
     * example after the cursor moves. If the text still matches, or cannot be read, the
     * composition is kept so the next key extends it.
     */
    public void clearComposition() {
      int composingLen = composingText.length();
      if (composingLen > 0) {
        CharSequence textBeforeCursor =
            inputConnection.getTextBeforeCursor(composingLen, 0);
        if (textBeforeCursor != null &&
            !composingText.toString().contentEquals(textBeforeCursor)) {
          inputConnection.finishComposingText();
          kanaBuffer.setLength(0);
          composingText.setLength(0);
          candidates = "";
        }
      }
    }

/** Move to the next page */
    @Override
    public void nextPage() {
      // The check counts code points, so a surrogate-pair candidate counts once. With 8 per page
      // and 20 candidates, page 0 moves on (8 < 20), page 1 moves on (16 < 20), and page 2 stays
      // (24 ≥ 20).
      if (!candidates.isEmpty() &&
          candidatesPerPage * (candidatePage + 1) <
          candidates.codePointCount(0, candidates.length())) {
        ++candidatePage;
        updateCandidates();
      }
    }
    public void updateCandidates() {
        final int numCandidates = candidates.isEmpty() ? 0 :
            candidates.codePointCount(0, candidates.length());
        // The first and last ids, prev and next, are skipped, which leaves eight Cand buttons. On
        // page 1, i = 1 shows candidate index 8.
        for (int i = 1; i < candidateButtonIds.length - 1; i++) {
          Button button = candidatePanel.findViewById(candidateButtonIds[i]);
          int index = candidatePage * candidatesPerPage + i - 1;
          button.setText(index < numCandidates ?
              String.valueOf(Character.toChars(candidates.codePointAt(candidates.offsetByCodePoints(0, index)))) : "");
        }
    }
  
    public void applyCandidateLocale() {
      // setTextLocale exists only from API 17, so older devices keep the default text locale.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        for (int i = 1; i < candidateButtonIds.length - 1; i++) {
          Button button = candidatePanel.findViewById(candidateButtonIds[i]);
          button.setTextLocale(locale);
        }
      }
    }
}
