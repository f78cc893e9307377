/*
 * Adds title, note, owner, comment and alias accessors to BinaryAttributes; the alias getter is
 * named getAlias2 while its setter is setAlias.
 */
package com.ixlevan;

public interface StringAttributes extends BinaryAttributes {
    void setTitle(String value);

    String getTitle();

    String getNote();

    void setNote(String value);

    String getOwner();

    void setOwner(String owner);

    String getComment();

    void setComment(String comment);

    String getAlias2();

    void setAlias(String alias);
}
