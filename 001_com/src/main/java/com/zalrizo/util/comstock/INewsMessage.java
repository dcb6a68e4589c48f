package com.zalrizo.util.comstock;

/**
 * The fields of a news item, looked up by tag.
 */
public interface INewsMessage
    extends IMessage
{
    IField getField(int tag);

    // All fields
    IField[] getFields();

    // News source from ComStock
    public String getSource();
}
