/*
 * Drives the keyboard through Ime by tapping keys by their labels on the laid-out surface, and
 * checks the text that reaches the editor. The tests cover one-shot shift, caps lock, delete taps
 * and hold-repeat, symbol pages, long-press alternates, the enter action, suggestions, autocorrect
 * and next-word learning. Each test builds its own Ime, so keyboard state carries over only within
 * a single test.
 */
package com.pelribex.fluffkeyboard;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    @Test public void typesWithOneShotShift() throws Exception {
        Ime ime = new Ime();
        ime.tap("↑");
        // After one shift tap the letter keys are labelled in capitals, so the key is found as
        // "H"; the shift then drops, and the letters that follow are lower case.
        ime.tap("H");
        ime.type("ello world");
        assertEquals("Hello world", ime.text());
    }

    @Test public void deleteTapsAndRepeats() throws Exception {
        Ime ime = new Ime();
        ime.editor.setText("abcdef✈️👍🏽");
        // The cursor is placed at the end so each delete acts on the last characters.
        ime.editor.setSelection(ime.text().length());
        // One delete removes a whole emoji: one with its selector, one with a skin tone.
        ime.tap("⌫");
        assertEquals("abcdef✈️", ime.text());
        ime.tap("⌫");
        assertEquals("abcdef", ime.text());
        // Held 540 ms: repeats at 420, 475 and 530 ms, and the release deletes nothing more.
        ime.press("⌫", 540);
        assertEquals("abc", ime.text());
    }

    @Test public void capsLockStaysUntilShiftAgain() throws Exception {
        Ime ime = new Ime();
        ime.tap("↑");
        // A second shift tap soon after the first turns on caps lock; the Ime constructor's pause
        // keeps the first tap from pairing with anything earlier.
        ime.tap("⇧");
        ime.type("AB");
        // Without this pause, the next shift tap would count as part of a double tap instead of
        // releasing the lock.
        Ime.pause();
        ime.tap("⇧");
        ime.type("c");
        assertEquals("ABc", ime.text());
    }

    @Test public void symbolPagesAndBack() throws Exception {
        Ime ime = new Ime();
        ime.tap("?123");
        ime.tap("1");
        // Opens the second symbol page, where √ is found; "?123" there returns to the first page,
        // where # is found.
        ime.tap("=\\<");
        ime.tap("√");
        ime.tap("?123");
        ime.tap("#");
        ime.tap("ABC");
        ime.tap("q");
        assertEquals("1√#q", ime.text());
    }

    @Test public void longPressSendsAlternate() throws Exception {
        Ime ime = new Ime();
        // A 500 ms hold commits only the alternate, and the base letter is not committed at all.
        ime.press("a", 500);
        assertEquals("à", ime.text());
    }

    @Test public void enterPerformsActionOrNewline() throws Exception {
        Ime send = new Ime(EditorInfo.IME_ACTION_SEND, InputType.TYPE_CLASS_TEXT);
        List<Integer> actions = new ArrayList<>();
        send.editor.setOnEditorActionListener((v, id, e) -> actions.add(id));
        // With IME_ACTION_SEND the enter key is labelled "Send", and it fires the action without
        // inserting text.
        send.tap("Send");
        assertEquals(List.of(EditorInfo.IME_ACTION_SEND), actions);
        assertEquals("", send.text());

        Ime plain = new Ime();
        plain.type("a");
        plain.tap("Enter");
        assertEquals("a\n", plain.text());
    }

    @Test public void suggestionTapReplacesWord() throws Exception {
        Ime ime = new Ime();
        ime.type("hel");
        // Suggestions come from a worker thread, so the main looper is run until the chip appears.
        Ime.await(() -> Ime.withText(ime.view, "hello") != null);
        Ime.withText(ime.view, "hello").performClick();
        assertEquals("hello ", ime.text());
    }

    @Test public void spaceAutocorrects() throws Exception {
        Ime ime = new Ime();
        // One edit, swapped letters in a long word, and a short swap left as typed.
        for (String typed : new String[] {"wrld", "freind", "recieve", "hte"}) {
            ime.type(typed);
            // Lets the suggestion worker answer the last letter, so the space corrects against the
            // finished word.
            Ime.settle();
            ime.tap("space");
        }
        // "wrld" gains one letter, while "freind" and "recieve" have swapped letters; "hte" is
        // short enough to stay as typed.
        assertEquals("world friend receive hte ", ime.text());
    }

    @Test public void learnedWordsArePredictedNext() throws Exception {
        Ime ime = new Ime();
        ime.type("fluffy kitten ");
        ime.type("fluffy ");
        // After "fluffy " the bar offers "kitten", learned from the first time the pair was typed.
        Ime.await(() -> Ime.withText(ime.view, "kitten") != null);
    }
}
