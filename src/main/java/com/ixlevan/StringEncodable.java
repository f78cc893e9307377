/*
 * Adds no members to StringPrimitive; the string value classes here implement it.
 */
package com.ixlevan;

public interface StringEncodable extends StringPrimitive {
}
