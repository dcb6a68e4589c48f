package com.zalrizo.util.text.date;

/**
 * <p>Class <code>TextPatternPart</code> repesents a static
 * text part of a date formatting pattern and the source line.
 * <code>TextPatternPart</code>is independent of its location, i.e. whether
 * it is a pattern or the source line.</p>
 * <p>The point is that static text in date formatting patterns and in the source
 * lines in the data format of corresponding position should be equal.</p>
 * <p>For example, if the date formatting pattern is <code>yyyy-MM-dd</code>,
 * then <code>yyyy</code> part matches some source string of digits,
 * and <code>MM</code> and <code>dd</code> are supposed to match two-digit
 * source strings as pair, but <code>-</code> here is a static text part, 
 * that does not heed any pattern reflections.</p>
 */
class TextPatternPart implements IPatternPart {
	
	private final int startIndex;
	private final String text;
	
	public TextPatternPart(int startIndex, String text) {
		this.startIndex = startIndex;
		this.text = text;
	}
	
	/**
	 * {@inheritDoc}.
	 * <nobr>Always returns <code>PatternPartType.TEXT</code></nobr>
	 */
	public PatternPartType getType() {
		return PatternPartType.TEXT;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getStartIndex() {
		return startIndex;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getText() {
		return text;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		// getClass() prints as "class " followed by the full class name.
		return "[" + getClass() + '@' + getStartIndex() + "; " + getText() + ']';
	}

}
