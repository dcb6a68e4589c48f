/*
 * A callback run on a list-entity helper for one target field id; it may throw DefaulterException.
 */
package com.zalrizo.util.defaulting;

public interface IDefaulterListActionFunctor {

    void perform(IListEntityDefaulterHelper listEntityDefaulterHelper, String targetFieldId) throws DefaulterException;

}
