package com.zalrizo.util.text.date;

import com.zalrizo.util.Pair;

import java.text.DateFormatSymbols;

/**
 * Class <code>TextSourceAnalyzer</code> implements pure text
 * between non-standard token analyzer.
 * Since any part that is a part of pattern is non-standard,
 * patterns met between non-standard pattern tokens have no specific content.
 * So this analyzer applies simple algorith to align the text pattern one to
 * source line: simply compare the longest equal initial segment of the pattern and
 * part of the source line. The contents of the segment cannot be considered
 * as appropriate value, in contrast to <code>StandardSourceAnalyzer</code>.
 * 
 * @see com.zalrizo.util.text.date.StandardSourceAnalyzer
 */
class TextSourceAnalyzer implements ISourceStringAnalyzer<IPatternPart> {

	private static class TextSourceAnalisisResult extends AbstractSourceStringAnalysisResult {
		TextSourceAnalisisResult(boolean aborted, int startIdx) {
			super(aborted, startIdx);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ISourceStringAnalysisResult analyzeSourceString(String source, int startIdx, Pair<IPatternPart, IPatternPart> neighbours, DateFormatSymbols symbolSet) {
		// The first neighbour supplies the static text to match against the source.
		String pattern = neighbours.getFirst().getText(); // neighbours.getFirst() should be a TextPatternPart here
		String sourcePart = source.substring(startIdx);
		
		int commonLength = commonPrefixLength(pattern, sourcePart);
		
		// With no common prefix the result is aborted and the index moves past the whole pattern;
		// otherwise it moves past the matched characters.
		return new TextSourceAnalisisResult(commonLength == 0, commonLength == 0 ? startIdx + pattern.length() : startIdx + commonLength);
	}
	
	private int commonPrefixLength(String a, String b) {
		int la = a.length(), lb = b.length();
		int mn = Math.min(la, lb);
		int diff = -1;
		char[] ca = a.toCharArray(), cb = b.toCharArray();
		for (int i = 0; i < mn; ++i) {
			if (ca[i] != cb[i]) {
				diff = i;
				break;
			}
		}
		// A mismatch gives its index. With no mismatch, a source shorter than the pattern gives
		// lb, but equal length or a longer source gives 0, which the caller treats as aborted.
		return diff >= 0 ? diff : (la > lb ? lb : 0);
	}
}
