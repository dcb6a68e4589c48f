/*
 * An immutable locator for a syntax node. It holds the whole source text plus start and end
 * indexes into it, and a SyntaxNode returns it from getPosition.
 */
package com.zalrizo.util.text;

public class SyntaxPosition {

    SyntaxPosition(String sourceText, int startIndex, int endIndex) {
        this.sourceText = sourceText;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String text() {
        return sourceText;
    }

    public int start() {
        return startIndex;
    }

    public int end() {
        return endIndex;
    }

    @Override
    public String toString() {
        return "Syntax position text: " + sourceText + ", start=" + startIndex + " end=" + endIndex;
    }
    
    private final String sourceText;
    private final int startIndex;
    private final int endIndex;

}
