/*
 * Represents a validation failure or warning raised during defaulting, always under the
 * ValidationError code. It records whether it is only a warning and whether execution should stop,
 * and can collect several messages into one exception.
 */
package com.zalrizo.util.defaulting;

public class DefaulterValidationException extends DefaulterException {

    private static final long serialVersionUID = 1L;

    private static final String VALIDATION_ERROR = "ValidationError";

    private boolean warning = true;

    private boolean breakExecution = false;

    public DefaulterValidationException(String message) {
        this(message, false, false);
    }

    public DefaulterValidationException(String message, boolean breakExecution) {
        this(message, false, breakExecution);
    }

    public DefaulterValidationException(String message, boolean isWarning, boolean breakExecution) {
        super(VALIDATION_ERROR);
        // A null or empty message is replaced by "<warning>" or "<error>" according to isWarning,
        // so message_ is never null after construction.
        this.message_ = message == null || message.length() <= 0 ? (isWarning ? "<warning>" : "<error>") : message;
        this.warning = isWarning;
        this.breakExecution = breakExecution;
    }

    public boolean isWarning() {
        return warning;
    }

    /**
     * This is package-private, so only code in this package can query the stop flag.
     */
    boolean shouldBreakExecution() {
        return breakExecution;
    }

    protected void addMessage(String message, boolean isWarning) {
        if (this.message_ != null) {
            StringBuffer sb = new StringBuffer();
            // The existing text is trimmed before the new message is added on its own line.
            this.message_ = this.message_.trim();
            sb.append(this.message_);
            sb.append("\n").append(message);
            this.message_ = sb.toString();
        } else {
            this.message_ = message;
        }
        // The result is a logical AND, so one added error turns the whole exception into an error
        // for good. For example, starting from a warning and adding one non-warning leaves warning
        // false.
        this.warning = this.warning && isWarning;
    }
}
