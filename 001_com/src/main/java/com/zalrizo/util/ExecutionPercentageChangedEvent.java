package com.zalrizo.util;

/**
 * Event which communicates the percentage of an ongoing task that has
 * been executed
 */
public class ExecutionPercentageChangedEvent extends Event {
    /**
     * Initializes the event
     *
     * @param source             The event source
     * @param percentageExecuted The percentage of an ongoing task that has been
     *                           executed
     * @param commentText        The textual comment to be associated with the event
     */
    public ExecutionPercentageChangedEvent(Object source, int percentageExecuted,
            String commentText) {
        // The percentage is stored as given; no range check keeps it within 0..100.
        super(source);
        percentageExecuted_ = percentageExecuted;
        // May be null when there is no comment.
        commentText_ = commentText;
    }

    /**
     * Accesses the percentage of an ongoing task that has been executed
     *
     * @return The percentage executed
     */
    public int getPercentageExecuted() {
        return percentageExecuted_;
    }

    /**
     * Accesses the textual comment to be associated with the event
     *
     * @return The textual comment, or null, if none is present
     */
    public String getCommentText() {
        return commentText_;
    }

    /**
     * The percentage of an ongoing task that has been executed
     */
    private int percentageExecuted_;
    /**
     * The comment text
     */
    private String commentText_;
    /**
     * To ensure compatibility
     */
    private static final long serialVersionUID = 1L;
}
