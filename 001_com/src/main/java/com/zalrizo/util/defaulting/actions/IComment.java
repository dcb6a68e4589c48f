package com.zalrizo.util.defaulting.actions;

/**
 * Interface for the actions which may have some comment.
 *
 */
public interface IComment extends IDefaulterAction {

    /**
     * Used to set a comment for this action.
     * 
     * @param comment to set.
     */
    public void setComment(String comment);

}
