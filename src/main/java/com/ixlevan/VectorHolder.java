package com.ixlevan;

import java.util.Vector;

/**
 * The members of a SEQUENCE or SET, in the order they were added.
 */
public class VectorHolder {
    final Vector items = new Vector();
}
