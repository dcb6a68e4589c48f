package com.zalrizo.util.expr;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.visitor.ExprToStringVisitor;
import com.zalrizo.util.expr.visitor.ExprToStringWithValuesVisitor;
import com.zalrizo.util.expr.visitor.FieldNamesExprVisitor;
import com.zalrizo.util.expr.visitor.IExprVisitable;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.text.translate.AggregateTranslator;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.EntityArrays;
import org.apache.commons.lang3.text.translate.JavaUnicodeEscaper;
import org.apache.commons.lang3.text.translate.LookupTranslator;
import org.apache.commons.lang3.text.translate.OctalUnescaper;
import org.apache.commons.lang3.text.translate.UnicodeUnescaper;

/**
 * Static helpers that run expression visitors and escape or unescape string literals.
 */
public class ExprUtils {
	/** Translator object for escaping Java. */
    private static final CharSequenceTranslator escapeTranslator = 
            new LookupTranslator(
                new String[][] { 
                    {"\"", "\\\""},
                    {"'", "\\'"},
                    {"\\", "\\\\"},
                }
            ).with(
                new CharSequenceTranslator[] {new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_ESCAPE())}
            ).with(
                new CharSequenceTranslator[] {JavaUnicodeEscaper.outsideOf(32, 0x7f)}
            );
    
    /**
     * Translator object for unescaping Java.
     * While {@link #unescapeString(String)} is the expected method of use, this
     * object allows the Java unescaping functionality to be used
     * as the foundation for a custom translator.
     */
    public static final CharSequenceTranslator UNESCAPE_EXPR = 
            new AggregateTranslator(new CharSequenceTranslator[] {
    				new OctalUnescaper(),
            		new UnicodeUnescaper(),
            		new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_UNESCAPE()),
            		new LookupTranslator(new String[][] { { "\\\\", "\\" }, { "\\\"", "\"" }, {"\\'", "'"},})
    });

    /**
     * Renders the expression as text through a fresh visitor, so separate calls share no state.
     */
    public static String toString(IExprVisitable visitable) {
    	ExprToStringVisitor visitor = new ExprToStringVisitor();
    	visitable.accept(visitor);
    	return visitor.getValue();
    }
    
    /**
     * Same as toString, but each field is rendered with the value the provider supplies for it.
     */
    public static String toString(IExprVisitable visitable, IValueProvider provider) {
    	ExprToStringVisitor visitor = new ExprToStringWithValuesVisitor(provider);
    	visitable.accept(visitor);
    	return visitor.getValue();
    }
    
    public static String toString(IExprVisitable visitable, IValueFiller provider) {
    	ExprToStringVisitor visitor = new ExprToStringWithValuesVisitor(provider);
    	visitable.accept(visitor);
    	return visitor.getValue();
    }

    /**
     * Format flags must be set before accept, since the visitor builds its text while visiting.
     */
    public static String toSQLString(IExprVisitable visitable, boolean sqlFormat) {
    	ExprToStringVisitor visitor = new ExprToStringVisitor();
    	visitor.setSqlFormat(sqlFormat);
    	visitable.accept(visitor);
    	return visitor.getValue();
    }

    /**
     * Always renders in SQL format; the two flags only tune how that SQL is produced.
     */
    public static String toSQLString(IExprVisitable visitable, boolean sumRemainedFieldsIfInMacro, boolean setIntegersIfDecimals) {
    	ExprToStringVisitor visitor = new ExprToStringVisitor();
    	visitor.setSqlFormat(true);
    	visitor.setSqlParams(sumRemainedFieldsIfInMacro, setIntegersIfDecimals);
    	visitable.accept(visitor);
    	return visitor.getValue();
    }

    /**
     * A LinkedHashSet drops repeated field names and keeps them in first-seen order.
     */
    public static String[] getFieldNames(IExprVisitable visitable) {
        Set<String> fieldNames = new LinkedHashSet<String>();
    	addFieldNames(visitable, fieldNames);
    	return fieldNames.toArray(new String[fieldNames.size()]);
    }
    
    public static void addFieldNames(IExprVisitable visitable, Collection<? super String> fieldNames) {
    	addFieldNames(visitable, fieldNames, null);
    }

	/**
	 * Returns the same collection it was given, after adding the names, so calls can be chained.
	 */
	public static <C extends Collection<? super String>> C getFieldNames(IExprVisitable visitable, C fieldNames) {
		addFieldNames(visitable, fieldNames);
		return fieldNames;
	}
    
    /**
     * Passing null as excludeFieldName is what the two-argument overload does.
     */
    public static void addFieldNames(IExprVisitable visitable, Collection<? super String> fieldNames, Object excludeFieldName) {
    	visitable.accept(new FieldNamesExprVisitor(fieldNames, excludeFieldName));
    }

    /**
     * Returns null, not an empty predicate, when values is null or empty; e.g. ("A", {"x","o'k"})
     * gives A IN ('x','o''k'). propName is appended unquoted.
     */
    public static String createInPredicate(String propName, String[] values){
    	String str = null;
    	if(values!=null && values.length>0){
    		StringBuilder sb = new StringBuilder();
    		sb.append(propName);
    		sb.append(" IN (");
    		for(int n=0;n<values.length;n++){
    			sb.append("'").append(quoteSqlLiteral(values[n])).append("'");
    			if(n!=values.length-1){
    				sb.append(",");
    			}
    		}
    		sb.append(")");
    		str = sb.toString();
    	}
    	return str;
    }

    /**
     * Doubles each single quote so the value stays inside one SQL string literal.
     */
    private static String quoteSqlLiteral(String value) {
    	return value == null ? null : value.replace("'", "''");
    }
    
	/**
	 * Escapes the characters in a <code>String</code> using Java String rules.
	 * 
	 * @param str
	 *            String to escape values in, may be null
	 * @return String with escaped values, <code>null</code> if null string
	 *         input
	 */
	public static String escapeString(String str) {
		return escapeTranslator.translate(str);
	}

	/**
	 * Unescapes any Java literals found in the <code>String</code>.
	 * For example, it will turn a sequence of <code>'\'</code> and
	 * <code>'n'</code> into a newline character, unless the <code>'\'</code>
	 * is preceded by another <code>'\'</code>.
	 * 
	 * @param str
	 *            the <code>String</code> to unescape, must not be null
	 * @return A new unescaped <code>String</code>
	 */
	public static String unescapeString(String str) {
		// only translate when the string contains a backslash
		return str.indexOf('\\') >= 0 ? UNESCAPE_EXPR.translate(str) : str;
	}

}
