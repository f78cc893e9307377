/*
 * An Iso8601Date fixed to yyyy-MM-dd HH:mm:ss in Locale.US, so it has no 'T' separator and no zone
 * offset.
 */
package com.ixlevan.encap.android.client.util;

import java.util.Locale;

public class HumanIso8601Date extends Iso8601Date {
    
    public static final String ISO8601_HUMAN_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    public HumanIso8601Date() {
        super(ISO8601_HUMAN_FORMAT, Locale.US);
    }
    
}
