package com.ixlevan.encap.android.client.util;

import com.ixlevan.XorObfuscator;

public class ObfuscatorFactory {

    public Object createObfuscator() {
        return new XorObfuscator();
    }

    public Object createObfuscator(int mask) {
        return new XorObfuscator(mask);
    }

}
