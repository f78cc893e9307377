/*
 * Character-level string helpers: one spaces out characters, and the others turn camelCase names
 * into separated forms. toUpperSnakeCase, toLowerSnakeCase and toLowerSnakeAndCamelCase all build
 * on toSnakeCase.
 */
package com.ixlevan.encap.android.client.util;

public class StringUtil {
    
    /**
     * Appends a space after every character, including the last, so "ab" becomes "a b ".
     */
    public static StringBuilder insertSpace(CharSequence text) {
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < text.length(); ++i) {
            spaced.append(text.charAt(i));
            spaced.append(" ");
        }
        return spaced;
    }
    
    public static StringBuilder toSnakeCase(CharSequence string, char separator, boolean toUpper) {
        // Capacity is only a size hint. A separator goes before every uppercase char, even at
        // index 0, so "AbC" with '_' and toUpper gives "_AB_C".
        StringBuilder buffer = new StringBuilder(string.length() * 2);
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (Character.isUpperCase(c)) {
                buffer.append(separator);
            }
            buffer.append(toUpper ? Character.toUpperCase(c) : Character.toLowerCase(c));
        }
        return buffer;
    }
    
    public static String toUpperSnakeCase(CharSequence string, char separator) {
        return toSnakeCase(string, separator, true).toString();
    }
    
    public static String toLowerSnakeCase(CharSequence string, char separator) {
        return toSnakeCase(string, separator, false).toString();
    }
    
    public static String toLowerSnakeAndCamelCase(CharSequence string, char separator, int firstUpperCaseIndex) {
        // snake-case the part before firstUpperCaseIndex, then append the rest with its first character lowercased
        StringBuilder prefix = new StringBuilder();
        // firstUpperCaseIndex must be below string.length(), or charAt throws. The separator
        // between the two parts is always added, even when the char at that index is already
        // lowercase.
        prefix.append(string.subSequence(0, firstUpperCaseIndex));
        StringBuilder result = toSnakeCase(prefix, separator, false);
        result.append(separator);
        result.append(Character.toLowerCase(string.charAt(firstUpperCaseIndex)));
        result.append(string.subSequence(firstUpperCaseIndex + 1, string.length()));
        return result.toString();
    }

}
