/*
 * Checks EncryptedPreferences across two instances on the same Robolectric context. Bytes and
 * flags written by one are read back by the other, entry names are listed per store, and loading
 * an entry that was never stored throws StorageException.
 */
package com.ixlevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesListsAndReloadsValues() throws Exception {
        EncryptedPreferences prefs = new EncryptedPreferences(context, new CipherUtil());
        prefs.storeBytes("alpha", new byte[] { 1, 2, 3 }, "store");
        // An empty byte array is stored and must read back as empty rather than being treated as
        // missing.
        prefs.storeBytes("beta", new byte[0], "store");
        prefs.storeFlag("alpha", true, "flags");

        // a new instance, as on the next start, reads what the first wrote
        EncryptedPreferences reloaded = new EncryptedPreferences(context, new CipherUtil());
        assertArrayEquals(new byte[] { 1, 2, 3 }, reloaded.loadBytes("alpha", "store"));
        assertArrayEquals(new byte[0], reloaded.loadBytes("beta", "store"));
        assertTrue(reloaded.verifyValue("alpha", "flags"));
        // beta was never stored as a flag in flags, so verifyValue gives false for it.
        assertFalse(reloaded.verifyValue("beta", "flags"));
        String[] keys = reloaded.listEntries("store");
        // The order from listEntries is not relied on, so the keys are sorted before comparing.
        Arrays.sort(keys);
        assertEquals(Arrays.asList("alpha", "beta"), Arrays.asList(keys));
        // names are not kept in plain text
        assertFalse(context.getSharedPreferences("store", 0).contains("alpha"));
    }

    @Test(expected = StorageException.class)
    public void missingEntryThrows() throws Exception {
        new EncryptedPreferences(context, new CipherUtil()).loadBytes("absent", "store");
    }
}
