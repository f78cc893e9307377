package com.ixlevan.encap.android.client.util;

/**
 * Declares two CharSequence-to-CharSequence operations that implementations supply.
 */
public interface Obfuscator {
    
    CharSequence obfuscate(CharSequence text);
    
    CharSequence deObfuscate(CharSequence text);
    
}
