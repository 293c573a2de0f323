/*
 * Turns typed romaji into Japanese kana on a soft keyboard, on top of the composition machinery it
 * inherits from KanaKeyboard. loadTables fills static lookup tables (voiced kana, key codes to
 * letters, and romaji to hiragana and katakana), parses an XML resource into rootNode and resets
 * kanaMode. onBackspace and onCandidate edit the pending text, which is held in kanaBuffer,
 * composingText and candidates and reaches the editor through inputConnection. updateDisplay
 * chooses which stacked key row sits in front from mode, Shift, AltGr, dead-key and kana-mode
 * state, then relabels the space key. currentRow must be set before updateDisplay first runs, and
 * layoutVariant must be set before loadTables.
 */
package app.japanese.input;

import android.content.res.Resources;
import android.widget.Button;
import android.widget.LinearLayout;

import app.japanese.input.BaseKeyboard.KeyboardMode;

import com.garnoza.japanese.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Composition state, row layouts, modifier flags and symbolMap are inherited fields; this class
 * adds the romaji tables, kanaMode and the three overrides below.
 */
public class RomajiKeyboard extends KanaKeyboard {
    /**
     * Keys are typed romaji, plus a few capital, apostrophe and ん-prefixed forms; values are the
     * kana that replace them. The map is filled only by the layoutVariant 3 branch of loadTables.
     */
    public static final HashMap<String,String> romajiToHiragana = new HashMap<String,String>();
    public static final HashMap<String,String> romajiToKatakana = new HashMap<String,String>();
    /**
     * Points at whichever table is active. loadTables sets it to the hiragana table, and no code
     * in this class points it at romajiToKatakana.
     */
    public static HashMap<String,String> romajiToKana = null;
    /**
     * Holds voiced forms that are not simply the next code point, so the plus-one rule of
     * voiceableKanaCodes cannot produce them; for example 0x3046 う maps to 0x3094 ゔ, which is 0x4e
     * further on.
     */
    public static final HashMap<Integer,Integer> voicedKanaMap = new HashMap<Integer,Integer>();
    /**
     * Hiragana and katakana: entries from 0x30ab on are katakana, and 0x309d and 0x30fd are the
     * iteration marks ゝ and ヽ. In Unicode each listed code's voiced form is the next code point,
     * e.g. 0x304b か becomes 0x304c が.
     */
    public static final int[] voiceableKanaCodes = {
            0x304b, 0x304d, 0x304f, 0x3051, 0x3053,
            0x3055, 0x3057, 0x3059, 0x305b, 0x305d,
            0x305f, 0x3061, 0x3064, 0x3066, 0x3068,
            0x306f, 0x3072, 0x3075, 0x3078, 0x307b,
            0x309d,
            0x30ab, 0x30ad, 0x30af, 0x30b1, 0x30b3,
            0x30b5, 0x30b7, 0x30b9, 0x30bb, 0x30bd,
            0x30bf, 0x30c1, 0x30c4, 0x30c6, 0x30c8,
            0x30cf, 0x30d2, 0x30d5, 0x30d8, 0x30db,
            0x30fd
    };
    /**
     * Lists the hiragana は row, then the katakana ハ row. Every entry also appears in
     * voiceableKanaCodes.
     */
    public static final int[] haRowKanaCodes = {
            0x306f, 0x3072, 0x3075, 0x3078, 0x307b,
            0x30cf, 0x30d2, 0x30d5, 0x30d8, 0x30db
    };
    // 1 = hiragana, 2 = katakana, 3 = kanji
    public int kanaMode = 1;
    
    /**
     * Sets the locale, fills the shared static tables, keeps the parsed XML tree and resets
     * kanaMode. Because the maps are static, a second call only puts the same pairs again, and
     * every instance sees the same tables.
     */
    public void loadTables(Resources res) {
        locale = Locale.JAPANESE;
        // There are only these six pairs, and each value lies well away from its key: 0x30ef ワ to
        // 0x30f7 ヷ is 8 apart.
        voicedKanaMap.put(0x3046, 0x3094);  // う
        voicedKanaMap.put(0x30a6, 0x30f4);  // ウ
        voicedKanaMap.put(0x30ef, 0x30f7);  // ワ
        voicedKanaMap.put(0x30f0, 0x30f8);  // ヰ
        voicedKanaMap.put(0x30f1, 0x30f9);  // ヱ
        voicedKanaMap.put(0x30f2, 0x30fa);  // ヲ
        // Keys are the ASCII codes of the lowercase letters, in QWERTY row order: 113 is 'q', 119
        // is 'w', and so on. Each maps to the one-letter string for that letter.
        symbolMap.put(113, "q");
        symbolMap.put(119, "w");
        symbolMap.put(101, "e");
        symbolMap.put(114, "r");
        symbolMap.put(116, "t");
        symbolMap.put(121, "y");
        symbolMap.put(117, "u");
        symbolMap.put(105, "i");
        symbolMap.put(111, "o");
        symbolMap.put(112, "p");
        symbolMap.put(97, "a");
        symbolMap.put(115, "s");
        symbolMap.put(100, "d");
        symbolMap.put(102, "f");
        symbolMap.put(103, "g");
        symbolMap.put(104, "h");
        symbolMap.put(106, "j");
        symbolMap.put(107, "k");
        symbolMap.put(108, "l");
        symbolMap.put(122, "z");
        symbolMap.put(120, "x");
        symbolMap.put(99, "c");
        symbolMap.put(118, "v");
        symbolMap.put(98, "b");
        symbolMap.put(110, "n");
        symbolMap.put(109, "m");
        // Both romaji tables are built only in this branch. For any other layoutVariant they stay
        // as an earlier call left them, which is empty if no call took this branch.
        if (layoutVariant == 3) {
            romajiToHiragana.put("a", "あ");
            romajiToHiragana.put("i", "い");
            romajiToHiragana.put("u", "う");
            romajiToHiragana.put("e", "え");
            romajiToHiragana.put("o", "お");
            // A leading apostrophe gives the same vowel as the bare letter, so 'a and a both yield
            // あ.
            romajiToHiragana.put("'a", "あ");
            romajiToHiragana.put("'i", "い");
            romajiToHiragana.put("'u", "う");
            romajiToHiragana.put("'e", "え");
            romajiToHiragana.put("'o", "お");
            // Small letters
            romajiToHiragana.put("A", "ぁ");
            // Capital vowels select the small kana: A gives ぁ, not あ.
            romajiToHiragana.put("I", "ぃ");
            romajiToHiragana.put("U", "ぅ");
            romajiToHiragana.put("E", "ぇ");
            romajiToHiragana.put("O", "ぉ");
            // か行
            romajiToHiragana.put("ka", "か");
            romajiToHiragana.put("ki", "き");
            romajiToHiragana.put("ku", "く");
            romajiToHiragana.put("ke", "け");
            romajiToHiragana.put("ko", "こ");
            romajiToHiragana.put("kya", "きゃ");
            romajiToHiragana.put("kyu", "きゅ");
            romajiToHiragana.put("kyo", "きょ");
            // A doubled consonant yields the small っ and leaves one copy of the letter
            // unconverted, so kk becomes っk.
            romajiToHiragana.put("kk", "っk");
            // が行
            romajiToHiragana.put("ga", "が");
            romajiToHiragana.put("gi", "ぎ");
            romajiToHiragana.put("gu", "ぐ");
            romajiToHiragana.put("ge", "げ");
            romajiToHiragana.put("go", "ご");
            romajiToHiragana.put("gya", "ぎゃ");
            romajiToHiragana.put("gyu", "ぎゅ");
            romajiToHiragana.put("gyo", "ぎょ");
            romajiToHiragana.put("gg", "っg");
            // さ行
            romajiToHiragana.put("sa", "さ");
            romajiToHiragana.put("si", "し");
            // Several spellings share one kana: si and shi both give し.
            romajiToHiragana.put("shi", "し");
            romajiToHiragana.put("su", "す");
            romajiToHiragana.put("se", "せ");
            romajiToHiragana.put("so", "そ");
            romajiToHiragana.put("sha", "しゃ");
            romajiToHiragana.put("shu", "しゅ");
            romajiToHiragana.put("sho", "しょ");
            romajiToHiragana.put("ss", "っs");
            // ざ行
            romajiToHiragana.put("za", "ざ");
            romajiToHiragana.put("zi", "じ");
            romajiToHiragana.put("ji", "じ");
            romajiToHiragana.put("zu", "ず");
            romajiToHiragana.put("ze", "ぜ");
            romajiToHiragana.put("zo", "ぞ");
            romajiToHiragana.put("ja", "じゃ");
            romajiToHiragana.put("ju", "じゅ");
            romajiToHiragana.put("jo", "じょ");
            romajiToHiragana.put("zz", "っz");
            // た行 
            romajiToHiragana.put("ta", "た");
            romajiToHiragana.put("ti", "ち");
            romajiToHiragana.put("chi", "ち");
            romajiToHiragana.put("tu", "つ");
            romajiToHiragana.put("tsu", "つ");
            romajiToHiragana.put("te", "て");
            romajiToHiragana.put("to", "と");
            romajiToHiragana.put("cha", "ちゃ");
            romajiToHiragana.put("chu", "ちゅ");
            romajiToHiragana.put("cho", "ちょ");
            romajiToHiragana.put("tt", "っt");
            // だ行
            romajiToHiragana.put("da", "だ");
            // Capital J and Z mark the ぢ and づ forms, keeping them apart from じ and ず, which use
            // lowercase ji and zu.
            romajiToHiragana.put("Ji", "ぢ");
            romajiToHiragana.put("di", "ぢ");
            romajiToHiragana.put("dji", "ぢ");
            romajiToHiragana.put("jyi", "ぢ");
            romajiToHiragana.put("du", "づ");
            romajiToHiragana.put("dzu", "づ");
            romajiToHiragana.put("Zu", "づ");
            romajiToHiragana.put("de", "で");
            romajiToHiragana.put("do", "ど");
            romajiToHiragana.put("Ja", "ぢゃ");
            romajiToHiragana.put("Ju", "ぢゅ");
            romajiToHiragana.put("Jo", "ぢょ");
            romajiToHiragana.put("dd", "っd");
            // な行
            romajiToHiragana.put("n", "ん");
            romajiToHiragana.put("んa", "な");
            romajiToHiragana.put("んi", "に");
            romajiToHiragana.put("んu", "ぬ");
            romajiToHiragana.put("んe", "ね");
            romajiToHiragana.put("んo", "の");
            romajiToHiragana.put("んya", "にゃ");
            romajiToHiragana.put("んyu", "にゅ");
            romajiToHiragana.put("んyo", "にょ");
            // は行
            romajiToHiragana.put("ha", "は");
            romajiToHiragana.put("hi", "ひ");
            romajiToHiragana.put("hu", "ふ");
            romajiToHiragana.put("fu", "ふ");
            romajiToHiragana.put("he", "へ");
            romajiToHiragana.put("ho", "ほ");
            romajiToHiragana.put("hya", "ひゃ");
            romajiToHiragana.put("hyu", "ひゅ");
            romajiToHiragana.put("hyo", "ひょ");
            romajiToHiragana.put("hh", "っh");
            // ば行
            romajiToHiragana.put("ba", "ば");
            romajiToHiragana.put("bi", "び");
            romajiToHiragana.put("bu", "ぶ");
            romajiToHiragana.put("be", "べ");
            romajiToHiragana.put("bo", "ぼ");
            romajiToHiragana.put("bya", "びゃ");
            romajiToHiragana.put("byu", "びゅ");
            romajiToHiragana.put("byo", "びょ");
            romajiToHiragana.put("bb", "っb");
            // ぱ行
            romajiToHiragana.put("pa", "ぱ");
            romajiToHiragana.put("pi", "ぴ");
            romajiToHiragana.put("pu", "ぷ");
            romajiToHiragana.put("pe", "ぺ");
            romajiToHiragana.put("po", "ぽ");
            romajiToHiragana.put("pya", "ぴゃ");
            romajiToHiragana.put("pyu", "ぴゅ");
            romajiToHiragana.put("pyo", "ぴょ");
            romajiToHiragana.put("pp", "っp");
            // ま行
            romajiToHiragana.put("ma", "ま");
            romajiToHiragana.put("mi", "み");
            romajiToHiragana.put("mu", "む");
            romajiToHiragana.put("me", "め");
            romajiToHiragana.put("mo", "も");
            romajiToHiragana.put("mya", "みゃ");
            romajiToHiragana.put("myu", "みゅ");
            romajiToHiragana.put("myo", "みょ");
            romajiToHiragana.put("mm", "っm");
            // や行
            romajiToHiragana.put("ya", "や");
            romajiToHiragana.put("yu", "ゆ");
            romajiToHiragana.put("yo", "よ");
            romajiToHiragana.put("yy", "っy");
            // ら行
            romajiToHiragana.put("ra", "ら");
            romajiToHiragana.put("ri", "り");
            romajiToHiragana.put("ru", "る");
            romajiToHiragana.put("re", "れ");
            romajiToHiragana.put("ro", "ろ");
            romajiToHiragana.put("rya", "りゃ");
            romajiToHiragana.put("ryu", "りゅ");
            romajiToHiragana.put("ryo", "りょ");
            romajiToHiragana.put("rr", "っr");
            // わ行
            romajiToHiragana.put("wa", "わ");
            // ゐ and ゑ have their own keys here, while the row has no wu entry.
            romajiToHiragana.put("wi", "ゐ");
            romajiToHiragana.put("we", "ゑ");
            romajiToHiragana.put("wo", "を");
            romajiToHiragana.put("ww", "っw");
            // ROMAJI TO KATAKANA
            romajiToKatakana.put("a", "ア");
            // The katakana table uses the same keys as the hiragana one, with katakana values,
            // including ッ for doubled consonants.
            romajiToKatakana.put("i", "イ");
            romajiToKatakana.put("u", "ウ");
            romajiToKatakana.put("e", "エ");
            romajiToKatakana.put("o", "オ");
            romajiToKatakana.put("'a", "ア");
            romajiToKatakana.put("'i", "イ");
            romajiToKatakana.put("'u", "ウ");
            romajiToKatakana.put("'e", "エ");
            romajiToKatakana.put("'o", "オ");
            // Small letters
            romajiToKatakana.put("A", "ァ");
            romajiToKatakana.put("I", "ィ");
            romajiToKatakana.put("U", "ゥ");
            romajiToKatakana.put("E", "ェ");
            romajiToKatakana.put("O", "ォ");
            // か行
            romajiToKatakana.put("ka", "カ");
            romajiToKatakana.put("ki", "キ");
            romajiToKatakana.put("ku", "ク");
            romajiToKatakana.put("ke", "ケ");
            romajiToKatakana.put("ko", "コ");
            romajiToKatakana.put("kya", "キャ");
            romajiToKatakana.put("kyu", "キュ");
            romajiToKatakana.put("kyo", "キョ");
            romajiToKatakana.put("kk", "ッk");
            // が行
            romajiToKatakana.put("ga", "ガ");
            romajiToKatakana.put("gi", "ギ");
            romajiToKatakana.put("gu", "グ");
            romajiToKatakana.put("ge", "ゲ");
            romajiToKatakana.put("go", "ゴ");
            romajiToKatakana.put("gya", "ギャ");
            romajiToKatakana.put("gyu", "ギュ");
            romajiToKatakana.put("gyo", "ギョ");
            romajiToKatakana.put("gg", "ッg");
            // さ行
            romajiToKatakana.put("sa", "サ");
            romajiToKatakana.put("si", "シ");
            romajiToKatakana.put("shi", "シ");
            romajiToKatakana.put("su", "ス");
            romajiToKatakana.put("se", "セ");
            romajiToKatakana.put("so", "ソ");
            romajiToKatakana.put("sha", "シャ");
            romajiToKatakana.put("shu", "シュ");
            romajiToKatakana.put("sho", "ショ");
            romajiToKatakana.put("ss", "ッs");
            // ざ行
            romajiToKatakana.put("za", "ザ");
            romajiToKatakana.put("zi", "ジ");
            romajiToKatakana.put("ji", "ジ");
            romajiToKatakana.put("zu", "ズ");
            romajiToKatakana.put("ze", "ゼ");
            romajiToKatakana.put("zo", "ゾ");
            romajiToKatakana.put("ja", "ジャ");
            romajiToKatakana.put("ju", "ジュ");
            romajiToKatakana.put("jo", "ジョ");
            romajiToKatakana.put("zz", "ッz");
            // た行 
            romajiToKatakana.put("ta", "タ");
            romajiToKatakana.put("ti", "チ");
            romajiToKatakana.put("chi", "チ");
            romajiToKatakana.put("tu", "ツ");
            romajiToKatakana.put("tsu", "ツ");
            romajiToKatakana.put("te", "テ");
            romajiToKatakana.put("to", "ト");
            romajiToKatakana.put("cha", "チャ");
            romajiToKatakana.put("chu", "チュ");
            romajiToKatakana.put("cho", "チョ");
            romajiToKatakana.put("tt", "ッt");
            // だ行
            romajiToKatakana.put("da", "ダ");
            romajiToKatakana.put("Ji", "ヂ");
            romajiToKatakana.put("di", "ヂ");
            romajiToKatakana.put("dji", "ヂ");
            romajiToKatakana.put("jyi", "ヂ");
            romajiToKatakana.put("du", "ヅ");
            romajiToKatakana.put("dzu", "ヅ");
            romajiToKatakana.put("Zu", "ヅ");
            romajiToKatakana.put("de", "デ");
            romajiToKatakana.put("do", "ド");
            romajiToKatakana.put("Ja", "ヂャ");
            romajiToKatakana.put("Ju", "ヂュ");
            romajiToKatakana.put("Jo", "ヂョ");
            romajiToKatakana.put("dd", "ッd");
            // な行
            romajiToKatakana.put("n", "ン");
            // These keys begin with katakana ン, not ん, so they chain only after this table's own n
            // entry.
            romajiToKatakana.put("ンa", "ナ");
            romajiToKatakana.put("ンi", "ニ");
            romajiToKatakana.put("ンu", "ヌ");
            romajiToKatakana.put("ンe", "ネ");
            romajiToKatakana.put("ンo", "ノ");
            romajiToKatakana.put("ンya", "ニャ");
            romajiToKatakana.put("ンyu", "ニュ");
            romajiToKatakana.put("ンyo", "ニョ");
            // は行
            romajiToKatakana.put("ha", "ハ");
            romajiToKatakana.put("hi", "ヒ");
            romajiToKatakana.put("hu", "フ");
            romajiToKatakana.put("fu", "フ");
            romajiToKatakana.put("he", "ヘ");
            romajiToKatakana.put("ho", "ホ");
            romajiToKatakana.put("hya", "ヒャ");
            romajiToKatakana.put("hyu", "ヒュ");
            romajiToKatakana.put("hyo", "ヒョ");
            romajiToKatakana.put("hh", "ッh");
            // ば行
            romajiToKatakana.put("ba", "バ");
            romajiToKatakana.put("bi", "ビ");
            romajiToKatakana.put("bu", "ブ");
            romajiToKatakana.put("be", "ベ");
            romajiToKatakana.put("bo", "ボ");
            romajiToKatakana.put("bya", "ビャ");
            romajiToKatakana.put("byu", "ビュ");
            romajiToKatakana.put("byo", "ビョ");
            romajiToKatakana.put("bb", "ッb");
            // ぱ行
            romajiToKatakana.put("pa", "パ");
            romajiToKatakana.put("pi", "ピ");
            romajiToKatakana.put("pu", "プ");
            romajiToKatakana.put("pe", "ペ");
            romajiToKatakana.put("po", "ポ");
            romajiToKatakana.put("pya", "ピャ");
            romajiToKatakana.put("pyu", "ピュ");
            romajiToKatakana.put("pyo", "ピョ");
            romajiToKatakana.put("pp", "ッp");
            // ま行
            romajiToKatakana.put("ma", "マ");
            romajiToKatakana.put("mi", "ミ");
            romajiToKatakana.put("mu", "ム");
            romajiToKatakana.put("me", "メ");
            romajiToKatakana.put("mo", "モ");
            romajiToKatakana.put("mya", "ミャ");
            romajiToKatakana.put("myu", "ミュ");
            romajiToKatakana.put("myo", "ミョ");
            romajiToKatakana.put("mm", "ッm");
            // や行
            romajiToKatakana.put("ya", "ヤ");
            romajiToKatakana.put("yu", "ユ");
            romajiToKatakana.put("yo", "ヨ");
            romajiToKatakana.put("yy", "ッy");
            // ら行
            romajiToKatakana.put("ra", "ラ");
            romajiToKatakana.put("ri", "リ");
            romajiToKatakana.put("ru", "ル");
            romajiToKatakana.put("re", "レ");
            romajiToKatakana.put("ro", "ロ");
            romajiToKatakana.put("rya", "リャ");
            romajiToKatakana.put("ryu", "リュ");
            romajiToKatakana.put("ryo", "リョ");
            romajiToKatakana.put("rr", "ッr");
            // わ行
            romajiToKatakana.put("wa", "ワ");
            romajiToKatakana.put("wi", "ヰ");
            romajiToKatakana.put("we", "ヱ");
            romajiToKatakana.put("wo", "ヲ");
            romajiToKatakana.put("ww", "ッw");
            // This assigns the same map, not a copy, so a later change made through either name
            // shows in both. romajiToKana stays null when layoutVariant is not 3 and no earlier
            // call set it.
            romajiToKana = romajiToHiragana;
        }
        // A missing resource or bad XML is ignored. rootNode and candidates then keep their
        // earlier values, and loading goes on to reset kanaMode.
        try (InputStream in = res.openRawResource(R.raw.kjapaneset)) {
            // A new factory and builder are made on each call, and the whole resource is parsed
            // into a DOM tree before anything is kept.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Only the root element is kept, in the inherited rootNode.
            rootNode = builder.parse(in).getDocumentElement();
            // candidates is cleared only when parsing succeeded.
            candidates = "";
        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        } catch (IOException e) {
        }
        // Every call ends in hiragana mode (1), whatever mode was active before.
        kanaMode = 1;
    }
    
    /**
     * Commits the chosen candidate and clears all composition state. setComposingText swaps the
     * pending text for candidate, finishComposingText fixes it in the editor, then both buffers
     * and the candidate list are emptied before the display returns to the alpha row.
     */
    @Override
    public void onCandidate(CharSequence candidate) {
    	// Following the Android InputConnection contract, a cursor position of 1 places the cursor
    	// just after the inserted text.
    	inputConnection.setComposingText(candidate, 1);
        inputConnection.finishComposingText();
        kanaBuffer.setLength(0);
        composingText.setLength(0);
        candidates = "";
        updateCandidates();
        // After every pick the mode goes back to ALPHA, so updateDisplay below replaces any symbol
        // row that was showing.
        mode = KeyboardMode.ALPHA;
        updateDisplay();
    }
    
    /**
     * Deletes one code point, from the pending composition if there is one and from the committed
     * text otherwise. When a dead key is pending, reset handles it instead and no text is deleted.
     */
    @Override
    public void onBackspace() {
        if (deadKeyMap != null)
            reset();
        else {
            clearComposition();
            // Reads at most two chars before the cursor, enough to spot a surrogate pair. If this
            // returns null, the method ends without touching candidates.
            CharSequence cursorText = inputConnection.getTextBeforeCursor(2, 0);
            if (cursorText != null) {
                int len = cursorText.length();
                if (len > 0) {
                    int count;
                    // count becomes 2 only when ch1 is a high surrogate (0xd800–0xdbff) and ch2 a
                    // low surrogate (0xdc00–0xdfff), as in d840 dc0b for one supplementary
                    // character. A lone surrogate, a reversed pair or any ordinary pair gives 1.
                    if (len > 1) {
                        char ch1 = cursorText.charAt(0);
                        char ch2 = cursorText.charAt(1);
                        // Delete two chars only for a high/low surrogate pair
                        if (ch1 >= 0xdc00 || 0xd7ff >= ch1 || ch2 >= 0xe000 || 0xdbff >= ch2)
                            count = 1;
                        else
                            count = 2;
                    } else
                        count = 1;
                    // With no composition the deletion goes to the committed text. Otherwise only
                    // the composing buffers shrink, and committed editor text is left alone.
                    if (composingText.length() == 0) {
                        inputConnection.deleteSurroundingText(count, 0);
                        // The empty commit that follows the delete inserts no text.
                        inputConnection.commitText("", 1);
                    } else {
                        // kanaBuffer loses one char while composingText loses count, so a
                        // surrogate pair drops both halves from composingText but only one char
                        // from kanaBuffer.
                        kanaBuffer.setLength(kanaBuffer.length() - 1);
                        composingText.setLength(composingText.length() - count);
                        // candidates is rebuilt from what remains of the composition, or cleared
                        // when nothing is left.
                        if (composingText.length() == 0)
                            candidates = "";
                        else
                            candidates = lookupRomaji();
                        // Passing the shortened composingText replaces the editor's composing span
                        // with it; when it is empty the span becomes empty.
                        inputConnection.setComposingText(composingText, 1);
                    }
                }
                // This runs after both branches, so the candidate view is refreshed even when only
                // committed text was deleted.
                updateCandidates();
            }
        }
    }
    
    /**
     * Picks the row by a fixed priority: emoji mode first, then kanji mode unless symbolLock is
     * set, then the Shift rows, then the plain rows. Within Shift and plain, mode chooses symbol
     * or alpha, and then a dead key, AltGr, symbolLock and katakana mode are tried in that order,
     * with the hiragana row as the fallback. Example: ALPHA mode, no Shift, no dead key, no alt,
     * no symbolLock, kanaMode 2 and layoutVariant 1 gives kataAlphaRow.
     */
    @Override
    public void updateDisplay() {
		LinearLayout newRow;
    	if (mode == KeyboardMode.EMOJI)
    		newRow = emojiPanel;
    	else if (kanaMode == 3 && !symbolLock)
    		newRow = kanjiAlphaRow;
    	else if (modifierShift) {
		    // Any mode other than ALPHA counts as a symbol mode here, since EMOJI was handled
		    // above.
		    if (mode != KeyboardMode.ALPHA) {
		        // With a dead key, target is shown with the dead-key forms of the key caps of source.
		        if (deadKeyMap != null) {
		            // updateKeyLabels receives the dead-key row to show and the row whose key caps
		            // it mirrors. A katakana row is the source only when kanaMode is 2 and
		            // layoutVariant is not 3, the same test the other branches use.
		            LinearLayout target, source;
                    target = symbolDeadKeyRow;
		            if (kanaMode == 2 && layoutVariant != 3)
		                source = kataSymbolShiftRow;
		            else
		                source = symbolShiftRow;
		            updateKeyLabels(target, source);
		            newRow = symbolDeadKeyRow;
		        } else if (modifierAlt)
		            newRow = symbolAltGrShiftRow;
		        else if (symbolLock)
		            newRow = enSymbolShiftRow;
                else if (kanaMode == 2 && layoutVariant != 3)
                    newRow = kataSymbolShiftRow;
                else
                    newRow = symbolShiftRow;
            }
            else {
                // In the alpha branch a pending dead key outranks AltGr and symbolLock, so
                // alphaDeadKeyRow is shown even while alt is held.
                if (deadKeyMap == null) {
                    if (modifierAlt)
                        newRow = alphaAltGrShiftRow;
                    else if (symbolLock)
                        newRow = enAlphaShiftRow;
                    else if (kanaMode == 2 && layoutVariant != 3)
                        newRow = kataAlphaShiftRow;
                    else
                        newRow = alphaShiftRow;
                } else {
                    // Same dead-key handling as the symbol branch, with the alpha Shift rows as
                    // the source.
                    LinearLayout target, source;
                    target = alphaDeadKeyRow;
		            if (kanaMode == 2 && layoutVariant != 3)
                        source = kataAlphaShiftRow;
                    else
                        source = alphaShiftRow;
                    updateKeyLabels(target, source);
		            newRow = alphaDeadKeyRow;
                }
            }
    		
    	} else {
    		// Without Shift, the order matches the Shift branch but uses the unshifted rows.
    		if (mode != KeyboardMode.ALPHA) 
    		{
    			if (deadKeyMap == null) {
	                if (modifierAlt)
	                    newRow = symbolAltGrRow;
	                else if (symbolLock)
	                    newRow = enSymbolRow;
	                else if (kanaMode == 2 && layoutVariant != 3) 
                        newRow = kataSymbolRow;
	                else
	                    newRow = symbolRow;
    			} else {
	                // The unshifted symbol row, or its katakana form, supplies the caps mirrored
	                // onto symbolDeadKeyRow.
	                LinearLayout target, source;
	                target = symbolDeadKeyRow;
	                if (kanaMode == 2 && layoutVariant != 3)
	                    source = kataSymbolRow;
	                else
	                    source = symbolRow;
                    updateKeyLabels(target, source);
                    newRow = symbolDeadKeyRow;
    			}
            } else if (deadKeyMap == null) {
                // With layoutVariant 3, katakana mode still shows alphaRow, because the katakana
                // rows are chosen only for other variants.
                if (modifierAlt)
                    newRow = alphaAltGrRow;
                else if (symbolLock)
                    newRow = enAlphaRow;
                else if (kanaMode == 2 && layoutVariant != 3) 
                    newRow = kataAlphaRow;
                else
                    newRow = alphaRow;
            } else {
                // The unshifted alpha row, or its katakana form, supplies the caps mirrored onto
                // alphaDeadKeyRow.
                LinearLayout target, source;
                target = alphaDeadKeyRow;
                if (kanaMode == 2 && layoutVariant != 3)
                    source = kataAlphaRow;
                else
                    source = alphaRow;
                updateKeyLabels(target, source);
                newRow = alphaDeadKeyRow;
            }
    	}
    	// Rows are stacked views. Only the row held in currentRow is clickable and in front, so the
    	// clickable flags and the z-order change together to keep touches from reaching a hidden
    	// row. A row with the same id means nothing changes. currentRow must already be non-null
    	// before the first call.
    	if (newRow != null && newRow.getId() != currentRow.getId()) {
	    	currentRow.setClickable(false);
			currentRow = newRow;
			currentRow.setClickable(true);
			currentRow.bringToFront();
    	}
    	// Update sub-label on the space button
        Button spaceButton = currentRow.findViewById(R.id.Space);
        // Only a row that contains a Space button gets a label; otherwise findViewById returns
        // null and the label step is skipped.
        if (spaceButton != null) {
            String label = null;
            // A kanaMode outside 1 to 3 leaves label null, so the button keeps whatever text it
            // had.
            switch (kanaMode) {
                case 3:
                    label = "\u6f22\u5b57";  // 漢字 (kanji)
                    break;
                case 1:
                    label = "\u3072";  // ひ (hi)
                    break;
                case 2:
                    label = "\u30ab";  // カ (ka)
                    break;
            }
            if (label != null)
                spaceButton.setText(label);
        }
    }
}
