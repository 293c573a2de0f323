/*
 * Builds one Robolectric activity holding a focused EditText, starts GarnozaInputMethodService
 * against it and then drives the service the way the system would. The constructor needs a fixed
 * order: create the service, create its candidate and input views, apply a subtype, set the editor
 * options, start input with the editor's connection, then drain the looper. Only after that does
 * it swap the service's privileged operations for a recorder, so systemCalls lists only the calls
 * that later actions make. press, touch and hardKey feed input in. text, composing, frontRow and
 * candidates read state back, and line joins them for printing. watchInputMethodManager replaces a
 * static cache that persists across tests, so each caller must undo it with
 * unwatchInputMethodManager.
 */
package com.garnoza.japanese;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.EditText;

import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.android.internal.view.IInputMethodManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import app.japanese.input.RomajiKeyboard;

/** Plays the system's part for the keyboard: starts the service, hands it a subtype and an editor, and touches keys. */
public class ImeHost {
    public final GarnozaInputMethodService service;
    public final RomajiKeyboard keyboard;
    public final EditText editor;
    /** Names of the calls that the app made to the system's input-method services. */
    public final List<String> systemCalls = new ArrayList<>();

    /**
     * layout is 1 to 3 and picks the subtype. imeOptions are put on the editor before
     * onCreateInputConnection fills the EditorInfo, so the options reach the service through that
     * info.
     */
    public ImeHost(int layout, int imeOptions) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new EditText(host);
        host.setContentView(editor);
        editor.requestFocus();
        service = Robolectric.setupService(GarnozaInputMethodService.class);
        keyboard = service.keyboard;
        // The editor has asked for input, so showing the candidates shows no window of its own
        ReflectionHelpers.setField(service, "mShowInputRequested", true);
        // setupService does not create these views, so they are built by hand before the subtype
        // and the editor reach the service.
        service.onCreateCandidatesView();
        service.onCreateInputView();
        changeSubtype(layout);
        editor.setImeOptions(imeOptions);
        // A multi-line editor always asks for a plain Enter, so one with an action is single-line
        if (imeOptions != EditorInfo.IME_ACTION_UNSPECIFIED) editor.setSingleLine();
        // The same info, filled in by the editor, goes to both startInput and onStartInputView, so
        // both calls see the same options.
        EditorInfo info = new EditorInfo();
        service.onCreateInputMethodInterface().startInput(editor.onCreateInputConnection(info), info);
        service.onStartInputView(info, false);
        editor.getViewRootImpl().windowFocusChanged(true);
        // This runs any work posted during startup before the recorder goes in, so systemCalls
        // starts empty.
        idle();
        // The system's own operations for this keyboard, such as switching to the next one
        ReflectionHelpers.<InputMethodPrivilegedOperations>getField(service, "mPrivOps")
            .set(recorder(IInputMethodPrivilegedOperations.class, systemCalls));
    }

    /**
     * This class is loaded by name, and its static sServiceCache is the field that gets swapped.
     */
    static final String INVOKER = "android.view.inputmethod.IInputMethodManagerGlobalInvoker";

    /** Lets the input-method manager's calls to the system be seen; returns their names. */
    public static List<String> watchInputMethodManager() throws Exception {
        List<String> calls = new ArrayList<>();
        ReflectionHelpers.setStaticField(Class.forName(INVOKER), "sServiceCache",
            recorder(IInputMethodManager.class, calls));
        return calls;
    }

    public static void unwatchInputMethodManager() throws Exception {
        // Puts null back in the cache, so the recorder does not outlive the test that set it.
        ReflectionHelpers.setStaticField(Class.forName(INVOKER), "sServiceCache", null);
    }

    /** A system service that records each call by name and answers with nothing. */
    public static <T> T recorder(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName());
            // Proxy passes null args for a method with no parameters, so an empty array stands in.
            // Any CompletableFuture argument is completed with TRUE so a caller waiting on it does
            // not block.
            for (Object arg : args == null ? new Object[0] : args) {
                if (arg instanceof CompletableFuture) ((CompletableFuture<Object>) arg).complete(Boolean.TRUE);
            }
            Class<?> r = method.getReturnType();
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        }));
    }

    public void changeSubtype(int layout) {
        // The index is layout minus 1, so layout 3 reads subtypeExtraValue3. A layout outside 1 to
        // 3 throws ArrayIndexOutOfBoundsException. The built subtype carries only this extra
        // value.
        String extra = service.getString(new int[] {R.string.subtypeExtraValue1,
            R.string.subtypeExtraValue2, R.string.subtypeExtraValue3}[layout - 1]);
        service.onCreateInputMethodInterface().changeInputMethodSubtype(
            new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeExtraValue(extra).build());
    }

    public static void idle() {
        // This runs only tasks that are already due. Delayed tasks, such as key repeat, need
        // idleFor, as the repeat test uses.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public View view(String name) {
        int id = service.getResources().getIdentifier(name, "id", service.getPackageName());
        // Candidate buttons and the prev and next page keys are looked up in candidatePanel, and
        // every other name only in the current row. A key that is not on that row gives null.
        View parent = name.startsWith("Cand") || name.equals("prev") || name.equals("next")
            ? keyboard.candidatePanel : keyboard.currentRow;
        return parent.findViewById(id);
    }

    public void touch(View view, int action) {
        // Times and coordinates are all zero, so only the action tells the view anything.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Presses keys by id name; a KEYCODE_ name is a physical key. */
    public void press(String... names) {
        for (String name : names) {
            if (name.startsWith("KEYCODE_")) {
                hardKey(KeyEvent.keyCodeFromString(name), 0);
            } else {
                View view = view(name);
                if (view == null) throw new IllegalArgumentException(name + " is not on the row in front");
                // The looper is idled between down and up, so work posted on the press runs before
                // the release is delivered.
                touch(view, MotionEvent.ACTION_DOWN);
                idle();
                touch(view, MotionEvent.ACTION_UP);
            }
        }
    }

    public boolean hardKey(int code, int meta) {
        // Both events carry the same meta state, and only the key-down result is returned. The
        // key-up result is ignored.
        boolean consumed = service.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
        service.onKeyUp(code, new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
        idle();
        return consumed;
    }

    public String text() {
        return editor.getText().toString();
    }

    public String composing() {
        Editable e = editor.getText();
        int start = BaseInputConnection.getComposingSpanStart(e);
        // With no composing span the start is -1 and the result is "". For text "はkaか" with "ka"
        // composing, it returns "ka".
        return start < 0 ? "" : e.subSequence(start, BaseInputConnection.getComposingSpanEnd(e)).toString();
    }

    public String frontRow() {
        // Returns the resource entry name of the row in front, for example "alpha" or "kataalpha".
        return service.getResources().getResourceEntryName(keyboard.currentRow.getId());
    }

    public String candidates() {
        StringBuilder s = new StringBuilder();
        // Always joins eight buttons with seven commas, so a panel with no candidates reads
        // ",,,,,,,".
        for (int i = 0; i < 8; i++) s.append(((Button) view("Cand" + i)).getText()).append(i < 7 ? "," : "");
        return s.toString();
    }

    public String line(String key) {
        // Gives "key | row | text | composing | candidates". A " | system [...]" part is added
        // only once a system call has been recorded.
        return key + " | " + frontRow() + " | " + text() + " | " + composing() + " | " + candidates()
            + (systemCalls.isEmpty() ? "" : " | system " + systemCalls);
    }
}
