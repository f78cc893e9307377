/*
 * Uses Robolectric EditText widgets to check two things in EditTextUtil. Field comparison must be
 * exact, so a different last digit or a shorter text is unequal. Wiping a field must empty it and
 * leave its key listener in place.
 */
package com.ixlevan.encap.android.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditTextUtilTest {

    private static EditText field(String text) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setText(text);
        return editText;
    }

    @Test
    public void comparesAndWipesPinFields() {
        EditTextUtil util = new EditTextUtil();
        assertTrue(util.areTextsEqual(field("1234"), field("1234")));
        assertFalse(util.areTextsEqual(field("1234"), field("1235")));
        assertFalse(util.areTextsEqual(field("1234"), field("123")));

        EditText pin = field("1234");
        // A specific listener instance is installed so that assertSame can show wipeEditText
        // leaves that same object on the field rather than a replacement.
        KeyListener listener = DigitsKeyListener.getInstance("0123456789");
        pin.setKeyListener(listener);
        util.wipeEditText(pin);
        assertEquals(0, pin.getText().length());
        assertSame(listener, pin.getKeyListener());
    }
}
