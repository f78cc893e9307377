/*
 * Checks ErrorCode naming: the localization key and upper snake case forms of a constant, lookup
 * by prefixed key or by name, and IllegalArgumentException for an unknown name.
 */
package com.ixlevan.encap.android.client.api.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorCodeTest {

    @Test
    public void namesKeysAndLookups() {
        ErrorCode code = ErrorCode.clientErrorOperationInProgress;
        assertEquals("client.error.operationInProgress", code.getLocalizationKey());
        assertEquals("CLIENT_ERROR_OPERATION_IN_PROGRESS", code.getUpperSnakeCaseName());
        // The "err." prefix given as the second argument is expected to be removed, and the
        // remainder matched against constant names.
        assertSame(ErrorCode.serverErrorNoSession, ErrorCode.createFromLocalizationKey("err.serverErrorNoSession", "err."));
        // every constant yields a client/server key and is found again by its name
        for (ErrorCode each : ErrorCode.values()) {
            String key = each.getLocalizationKey();
            assertTrue(key, key.startsWith("client.error.") || key.startsWith("server.error."));
            assertSame(each, ErrorCode.create(each.name()));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownNameIsRefused() {
        ErrorCode.create("serverErrorNoSuchThing");
    }
}
