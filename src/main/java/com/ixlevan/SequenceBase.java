package com.ixlevan;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A SEQUENCE: its elements in stored order.
 */
public abstract class SequenceBase extends PrimitiveBase {
    final Vector elements = new Vector();

    Enumeration enumerate() {
        return this.elements.elements();
    }
}
