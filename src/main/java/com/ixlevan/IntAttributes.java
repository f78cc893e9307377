/*
 * Adds count and limit accessors to the BinaryAttributes contract.
 */
package com.ixlevan;

public interface IntAttributes extends BinaryAttributes {
    int getCount();

    void setCount(int value);

    int getLimit();

    void setLimit(int limit);
}
