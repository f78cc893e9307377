package com.ixlevan;

import com.ixlevan.encap.android.client.api.Purpose;

/**
 * The purpose a PIN is asked for.
 */
public final class PinRequest {
    private final Purpose purpose;

    public PinRequest(Purpose purpose) {
        this.purpose = purpose;
    }

    public Purpose getPurpose() {
        return purpose;
    }
}
