/*
 * Contract through which a field group asks its owner about group layout: membership, bounds,
 * sizes, count tags and member tags.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.util.IIntIterator;

public interface IELTFieldGroupOwner {

    IIntIterator getGroupFieldTags(int group);

    int getFirstFieldInGroup(int group);

    boolean isFieldInGroup(int group, int field);

    int getLastFieldInGroup(int group);

    boolean isNumOfGroupsField(int tag);

    int getGroupSize(int group);

    int getIndexOfFirstFieldInGroup(int group);

}
