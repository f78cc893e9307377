/*
 * Compares and erases EditText contents char by char. wipeEditText detaches the key listener,
 * overwrites the text through wipeEditable with random chars of the same length, clears it, and
 * then reattaches the saved listener.
 */
package com.ixlevan.encap.android.client.util;

import android.text.Editable;
import android.text.method.KeyListener;
import android.widget.EditText;

import java.security.SecureRandom;

public class EditTextUtil {

    // methods

    public boolean areTextsEqual(EditText editTextA, EditText editTextB) {
        // Checking the length first means the loop never indexes past the end of either text; the
        // comparison is then exact per UTF-16 char.
        if (editTextA.getText().length() != editTextB.getText().length()) {
            return false;
        }
        for (int i = 0; i < editTextA.getText().length(); i++) {
            if (editTextA.getText().charAt(i) != editTextB.getText().charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public void wipeEditText(EditText editText) {
        // backup current listener
        KeyListener previousListener = editText.getKeyListener();
        // With a null key listener the view takes no key input while its buffer is rewritten; the
        // saved listener is set back afterwards.
        editText.setKeyListener(null);
        // wipe text
        wipeEditable(editText.getText());
        // restore listener
        editText.setKeyListener(previousListener);
    }

    public void wipeEditable(Editable text) {
        // fill with random chars
        int length = text.length();
        SecureRandom randomGenerator = new SecureRandom();
        StringBuilder stringBuilder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(65536) can produce any char value, surrogates included, and replacing the
            // whole range keeps the length unchanged until clear empties it.
            stringBuilder.append((char) randomGenerator.nextInt(65536));
        }
        text.replace(0, length, stringBuilder);
        // clear
        text.clear();
    }

}
