/*
 * Turns a format string with placeholders delimited by $( and ) into text, where an optional type
 * and pattern may follow a ':' inside a placeholder. The format first goes through ordered text
 * replacements (tab expansion, then escape keys such as a literal backslash-n), is parsed by
 * Parser into a SyntaxNode tree whose nodes come from a SyntaxNodeFactory backed by the registered
 * formatter creators, and is wrapped in a QuickFormatter that evaluates the tree against a value
 * filler. Syntax errors either propagate as SyntaxException or are logged and turned into a
 * formatter that prints the error message. Evaluation problems go to a given resolver, or else to
 * a LoggingProblemResolver built from this instance's error prefix, suffix and logging flag.
 * Visitors over the tree list the keys a format uses or find a lone plain key.
 */
package com.zalrizo.util.text;

import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IStringPostProcessor;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.lockchecker.NotThreadSafeMethod;
import com.zalrizo.util.map.OrderedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Parsing reads the replacements and registered formats, and formatting reads the error settings,
 * each time it runs. The value post-processor, however, is captured when a QuickFormatter is
 * created, so changing it does not affect formatters that already exist.
 */
public class TextFormatter {
	/**
	 * Number format type.
	 */
	public static final String NUMBER_FORMAT_TYPE = "N";
	
	/**
	 * String format type.
	 */
	public static final String STRING_FORMAT_TYPE = "S";
	
	/**
	 * Date format type.
	 */
	public static final String DATE_FORMAT_TYPE = "D";
	
	/**
	 * Regular expression formatter type. 
	 * Syntax: R.pattern<delimiter>replacement<delimiter>[modifiers]
	 * Modifiers:
	 * g - replace all occurences
	 * i - ignore case
	 */
	public static final String REGEXPR_FORMAT_TYPE = "R";
	
	/** Condition formatter. Supports next syntax:
	 * if.<boolean-expr>:<then-expr>[:<else-expr>]
	 */
	public static final String BOOL_EXPR_FORMAT_TYPE = "if";
	
	/**
	 * Math expression formatter. Supports next syntax:
	 * expr.<expr>
	 */
	public static final String MATH_EXPR_FORMAT_TYPE = "expr";
	
	/**
	 * Value Description formatter. Supports next syntax:
	 * $(value_key:VD) - replace value key by its description
     */
    public static final String VALUE_DESCRIPTION_FORMAT_TYPE = "VD";
    /**
     * Modifier letters and default delimiter used by the R format syntax.
     */
    public static final char GLOBAL_REPLACEMENT_KEY = 'g';
    public static final char IGNORE_CASE_KEY = 'i';
    public static final String DEFAULT_REGEXPR_FORMAT_DELIMITER = "#";

	/**
	 * Defaults wrapped around inline error text by the resolver that newProblemResolver builds;
	 * each instance can replace them through the setters.
	 */
	protected static final String DEFAULT_ERROR_PREFIX = "<error:";
	protected static final String DEFAULT_ERROR_SUFFIX = ">";

    public final static String VALUE_KEY_PREFIX = "$(";
	public final static String VALUE_KEY_SUFFIX = ")";
    public final static String VALUE_KEY_DELIMETER = ":";
	public static final char LPAREN = '(';
	public static final char RPAREN = ')';
	public static final char COMMA = ',';
	
	/**
	 * DEFAULT_LINEBREAK_KEY and DEFAULT_TAB_KEY are two-character escape sequences written
	 * literally in a format. processReplacements turns them into the platform line separator (or
	 * "\n" when that property is absent) and a real tab character.
	 */
	public static final String DEFAULT_LINEBREAK = "\n";
	public static final String DEFAULT_LINEBREAK_KEY = "\\n";
    public static final String DEFAULT_LINEBREAK_REPLACEMENT = System.getProperty("line.separator", DEFAULT_LINEBREAK);
	public static final String DEFAULT_TAB_KEY = "\\t";
	public static final String DEFAULT_TAB_REPLACEMENT = "\t";
	public static final String CARRIAGE_RETURN_SYMBOL = "\r";
	
	/**
	 * When true, processReplacements expands real tab characters into spaces before any key
	 * replacement runs.
	 */
	private boolean replaceTabsWithSpaces = true;
	/**
	 * Maps literal key text to replacement text. The constructor seeds it with the line break and
	 * tab entries.
	 */
	private Map<String, String> replacements = new OrderedMap<String, String>();

	private static final int TAB_WIDTH = 8;
	/**
	 * SPACES[n] holds n spaces for n from 0 to 8. The static block stores the builder before
	 * appending, so index 0 is empty and index 8 holds eight spaces, covering every shift that
	 * expandTabs can compute.
	 */
	private static final String[] SPACES = new String[TAB_WIDTH+1];
	static {
		StringBuilder spacesBuilder = new StringBuilder();
		for (int i = 0; i < SPACES.length; ++i) {
			SPACES[i] = spacesBuilder.toString();
			spacesBuilder.append(' ');
		}
	}
	
	/**
	 * Shared instance used by the static defaultFormat methods. Only the five format overloads
	 * overridden here are synchronized; the setters still run unlocked.
	 */
	protected static final TextFormatter defaultFormatter_ = new TextFormatter() {
		/* synchronize format methods because default formatter is used 
		 * without synchronization by static "defaultFormat" methods
		 */
		@Override
		public synchronized String format(String format, IValueFiller valueFiller, IFieldsMetaData fieldsMetaData) {
			return super.format(format, valueFiller, fieldsMetaData);
		}

		@Override
		public synchronized String format(String format, IValueProvider valueProvider,
		                                  IFieldsMetaData fieldsMetaData) {

			return super.format(format, valueProvider, fieldsMetaData);
		}

		@Override
		public synchronized String format(String format, IValueProvider valueProvider,
		                                  IFieldsMetaData fieldsMetaData, IEvaluationProblemResolver errorResolver) {
			return super.format(format, valueProvider, fieldsMetaData, errorResolver);
		}

		@Override
		public synchronized String format(String format, IValueFiller valueFiller,
		                                  IFieldsMetaData fieldsMetaData, IEvaluationProblemResolver errorResolver) {
			return super.format(format, valueFiller, fieldsMetaData, errorResolver);
		}

		@Override
		public synchronized String format(String format, IValueFiller valueFiller,
		                                  IFieldsMetaData fieldsMetaData, boolean processReplacements) {
			return super.format(format, valueFiller, fieldsMetaData, processReplacements);
		}
	};

	/**
	 * Per-instance formatter creators, filled by registerDefaultFormatTypes in the constructor and
	 * consulted by a new SyntaxNodeFactory on every parse.
	 */
	private final DefaultFormatterRepository formatterRepository = new DefaultFormatterRepository();

	private String errorPrefix = DEFAULT_ERROR_PREFIX;
	private String errorSuffix = DEFAULT_ERROR_SUFFIX;
	private boolean logErrors = true;

	private final Parser parser = new Parser();
	/**
	 * Starts non-null, and setValuePostProcessor rejects null, so QuickFormatters created here
	 * always receive a post-processor.
	 */
	private IStringPostProcessor valuePostProcessor = new DefaultValuePostProcessor();


	/**
	 * this() runs first, so default formats and replacements are in place before the logging flag
	 * is set.
	 */
	public TextFormatter(boolean logErrors) {
		this();
		setLogErrors(logErrors);
	}

	/**
	 * The anonymous subclass behind defaultFormatter_ also runs this constructor, so the shared
	 * instance gets the same seven formats and default replacements.
	 */
	public TextFormatter() {
		registerDefaultFormatTypes();

		applyDefaultReplacements();
	}

	/**
	 * The shared instance's format overloads are synchronized. Changing its replacements, error
	 * settings or registered formats still affects every defaultFormat caller.
	 */
	public static TextFormatter getInstance() {
		return defaultFormatter_;
	}

	/**
	 * Parses with replacements and no metadata. A syntax error becomes a text-only tree through
	 * createQuickFormatter, so the result is then an empty array rather than an exception.
	 */
	public String[] getKeys(String format) {
		QuickFormatter quickFormatter = createQuickFormatter(format);
		return quickFormatter.getKeyIdentifiers();
	}
	
	public <C extends Collection<? super String>> C getKeys(String format, C keysCollection) {
		QuickFormatter quickFormatter = createQuickFormatter(format);
		return quickFormatter.getKeyIdentifiers(keysCollection);
	}

	/**
	 * Returns the identifier only when the tree is one non-complex, plain-formatted placeholder,
	 * possibly inside a one-child composite. Text around the placeholder yields a composite with
	 * two or more children, and therefore null.
	 */
	public Object getSingleKeyIfSimpleExpression(String format) {
		QuickFormatter quickFormatter = createQuickFormatter(format);
		return quickFormatter.getSingleKeyIfSimpleExpression();
	}
    	
	public String getValueKeyPrefix() {
		return VALUE_KEY_PREFIX;
	}

	public String getValueKeySuffix() {
		return VALUE_KEY_SUFFIX;
	}

	public String getValueKeyDelimiter() {
		return VALUE_KEY_DELIMETER;
	}
	    	
	public void setErrorPrefix(String errorPrefix) {	    	
		this.errorPrefix = errorPrefix;
	}

	public void setErrorSuffix(String errorSuffix) {
		this.errorSuffix = errorSuffix;
	}

	public String getErrorPrefix() {
		return errorPrefix;
	}

	public String getErrorSuffix() {
		return errorSuffix;
	}

	public void setLogErrors(boolean logErrors) {
		this.logErrors = logErrors;
	}

	public boolean getLogErrors() {
		return logErrors;
	}
	
	public void setValuePostProcessor(IStringPostProcessor valuePostProcessor) {
		if (valuePostProcessor == null)
			throw new NullPointerException("stringPostProcessor");
		this.valuePostProcessor = valuePostProcessor;
	}
	
	/**
	 * A null, empty or whitespace-only format is returned unchanged: null stays null and "  "
	 * stays "  ". The instance format with a filler instead returns "" for null or empty input.
	 */
	public static String defaultFormat(String format, IValueProvider valueProvider, IFieldsMetaData metaData) {
		return (format != null) && (format.trim().length() > 0) ? 
				defaultFormatter_.format(format, valueProvider, metaData) : format;
	}

	/**
	 * With ThrowingProblemResolver, an absent key or failed expression raises
	 * IllegalArgumentException instead of writing error text into the output.
	 */
	public static String defaultFormatWithException(String format, IValueProvider valueProvider, IFieldsMetaData metaData) {
		return (format != null) && (format.trim().length() > 0) ?
				defaultFormatter_.format(format, valueProvider, metaData, new ThrowingProblemResolver()) : format;
	}

	public static String defaultFormat(String format, IValueProvider valueProvider) {
		return defaultFormat(format, valueProvider, null);
	}

	public static String defaultFormat(String format, IValueFiller valueFiller, IFieldsMetaData metaData) {
		return defaultFormat(format, valueFiller, metaData, true);
	}

	public static String defaultFormat(String format, IValueFiller valueFiller, IFieldsMetaData metaData,
	                                   boolean processReplacements) {
		return (format != null) && (format.trim().length() > 0) ?
				defaultFormatter_.format(format, valueFiller, metaData, processReplacements) : format;
	}

	public static String defaultFormatWithProblemResolver(String format, IValueProvider valueProvider,
                                                          IEvaluationProblemResolver problemResolver) {
		return (format != null) && (format.trim().length() > 0) ?
				defaultFormatter_.format(format, valueProvider, null, problemResolver) : format;
	}

	public static String defaultFormatWithProblemResolver(String format, IValueFiller valueFiller,
                                                          IEvaluationProblemResolver problemResolver) {
		return (format != null) && (format.trim().length() > 0) ? defaultFormatter_.format(format, valueFiller,
				null, problemResolver) : format;
	}

	public static String defaultFormat(String format, IValueFiller valueFiller) {
		return defaultFormat(format, valueFiller, null);
	}

	/**
	 * processReplacements applies keys one after another in map order, so a later key is matched
	 * against text already changed by earlier ones.
	 */
	public void putReplacement(String key, String replacement) {
		replacements.put(key, replacement);
	}
	
	public String getReplacement(String key) {
		return replacements.get(key);
	}
	
	/**
	 * This also removes the line break and tab entries; applyDefaultReplacements puts them back.
	 */
	public void clearReplacements() {
		replacements.clear();
	}

	public void setReplaceTabsWithSpacesEnabled(boolean replaceTabsWithSpaces) {
		this.replaceTabsWithSpaces = replaceTabsWithSpaces;
	}

    public void applyDefaultReplacements() {
        putReplacement(DEFAULT_LINEBREAK_KEY, DEFAULT_LINEBREAK_REPLACEMENT);
        putReplacement(DEFAULT_TAB_KEY, DEFAULT_TAB_REPLACEMENT);
    }

	/**
	 * Tab expansion runs before the key replacements. A backslash-t escape therefore becomes a
	 * real tab that stays a tab, while a tab already in the format becomes spaces.
	 */
	protected String processReplacements(String format) {
		if (replaceTabsWithSpaces)
			format = expandTabs(format);

		// Order of replacements will be the same as keys in replacements
		// list because 'replacements' is OrderedMap
		String[] keys	= replacements.keySet().toArray(new String[replacements.size()]);
		for (int keyIdx = 0; keyIdx < keys.length; ++keyIdx) {
			format = UtilityFunctions.replace(format, keys[keyIdx], replacements.get(keys[keyIdx]));
		}
		return format;
	}

	/**
	 * Each tab is padded to the next multiple of TAB_WIDTH, counting columns from the start of the
	 * whole string, not from the last line break. For "ab\tc", tabPos is 2 and shift is 8 - 2 = 6,
	 * so six spaces put c at column 8. A tab at a multiple of 8 gets the full eight spaces. Each
	 * pass rescans from the start, so later tab positions already include earlier expansions.
	 */
	private static String expandTabs(String str) {
		while (true) {
			int tabPos = str.indexOf("\t");
			if (tabPos < 0)
				break;

			int shift = TAB_WIDTH - (tabPos % TAB_WIDTH); 
			StringBuffer strBuilder = new StringBuffer(str);
			strBuilder.replace(tabPos, tabPos+1, SPACES[shift]);
			str = strBuilder.toString();
		}
		return str;
	}

	/**
	 * Null or empty input returns "" without parsing. A syntax error is logged when logging is on,
	 * and the output is the error message itself.
	 */
	public String format(String format, IValueFiller valueFiller, IFieldsMetaData fieldsMetaData,
	                     boolean processReplacements) {
		if(format != null && !format.isEmpty()) {
			QuickFormatter quickFormatter = createQuickFormatter(format, fieldsMetaData, processReplacements);
			return quickFormatter.format(valueFiller);
		}
		else return "";
	}
	
	public String format(String format, IValueFiller valueFiller, IFieldsMetaData fieldsMetaData) {
        return format(format, valueFiller, fieldsMetaData, true);
	}

	public String format(final String format, final IValueFiller valueFiller) {
		return format(format, valueFiller, null/*fieldsMetaData*/);
	}

	/**
	 * Always applies replacements and uses no metadata. Only a SyntaxException yields false; any
	 * other exception propagates to the caller.
	 */
	public boolean isFormatCorrect(String format) {
		try {
			parser.parse(processReplacements(format), new SyntaxNodeFactory(null, formatterRepository), true);
		} catch (SyntaxException ex) {
			return false;
		}
		return true;
	}
	
	/**
	 * Syntax errors are absorbed by createQuickFormatter. In the two overloads below, which take a
	 * resolver, a SyntaxException reaches the caller, and the resolver handles only evaluation
	 * problems.
	 */
	public String format(String format, IValueProvider valueProvider, IFieldsMetaData fieldsMetaData) {
		QuickFormatter quickFormatter = createQuickFormatter(format, fieldsMetaData);
		return quickFormatter.format(valueProvider);
	}

    public String format(String format, IValueProvider valueProvider, IFieldsMetaData fieldsMetaData,
                         IEvaluationProblemResolver errorResolver) {
        QuickFormatter quickFormatter = createQuickFormatterWithException(format, fieldsMetaData, true, errorResolver);
        return quickFormatter.format(valueProvider);
    }

    public String format(String format, IValueFiller valueFiller, IFieldsMetaData fieldsMetaData,
                         IEvaluationProblemResolver errorResolver) {
        QuickFormatter quickFormatter = createQuickFormatterWithException(format, fieldsMetaData, true, errorResolver);
        return quickFormatter.format(valueFiller);
    }

    public String format(String format, IValueProvider valueProvider) {
		return format(format, valueProvider, null/*fieldsMetaData*/);
	}

	public TextFormatter.QuickFormatter createQuickFormatter(String format) {
		return createQuickFormatter(format, null);
	}
	
	public TextFormatter.QuickFormatter createQuickFormatter(String format, IFieldsMetaData fieldsMetaData) {
		return createQuickFormatter(format, fieldsMetaData, true);
	}
	
	/**
	 * On a SyntaxException the fallback formatter holds a single text node with the message, has
	 * key count 0, no metadata and no post-processor, and resolves problems with
	 * newProblemResolver when it formats.
	 */
	public QuickFormatter createQuickFormatter(String format, IFieldsMetaData fieldsMetaData,
                                               boolean processFormatReplacements) {
		try {
			return createQuickFormatterWithException(format, fieldsMetaData, processFormatReplacements);
		} catch (SyntaxException e) {
			if(logErrors)
				GlobalSystem.getLogFacility().error().write(LogUtil.message(e.getMessage(), format, e.getPosition(), -1));
			return new QuickFormatter(null,
					new SyntaxNodeFactory(fieldsMetaData, formatterRepository).newTextNode(null, e.getMessage()), 0, null);
		}
	}
	
	public QuickFormatter createQuickFormatterWithException(String format, IFieldsMetaData fieldsMetaData,
                                                            boolean processFormatReplacements) throws SyntaxException {
        return createQuickFormatterWithException(format, fieldsMetaData, processFormatReplacements, null);
	}

    public QuickFormatter createQuickFormatterWithException(String format,
                                                            IFieldsMetaData fieldsMetaData,
                                                            boolean processFormatReplacements,
                                                            IEvaluationProblemResolver errorResolver) throws SyntaxException {
        // The parser sees the text after replacements, so tabs and escapes are converted before
        // any placeholder is recognised. The flag is also passed on to the parser.
        String processedFormat = processFormatReplacements ? processReplacements(format) : format;
        SyntaxNodeFactory syntaxNodeFactory = new SyntaxNodeFactory(fieldsMetaData, formatterRepository);
        SyntaxNode syntaxTree = parser.parse(processedFormat, syntaxNodeFactory, processFormatReplacements);
        // The key count is read from the factory only after parsing has filled it. A null
        // errorResolver makes each format call build a fresh resolver from the current settings.
        return new QuickFormatter(fieldsMetaData, syntaxTree, syntaxNodeFactory.getKeyCount(), valuePostProcessor,
                errorResolver);
    }

	/**
	 * Takes effect for formats parsed after this call, because each parse builds its factory from
	 * the repository.
	 */
	public void registerFormat(IFormatterCreator formatterCreator) {
		formatterRepository.add(formatterCreator);
	}
	
	public void unregisterFormat(IFormatterCreator formatterCreator) {
		formatterRepository.remove(formatterCreator);
	}
	
	/**
	 * Seven creators are registered. Being protected, this method lets a subclass change the set
	 * of formats available by default.
	 */
	protected void registerDefaultFormatTypes() {
		registerFormat(PlainFormatter.getCreator());
		registerFormat(DecimalFormatter.getCreator());
		registerFormat(FractionFormatter.getCreator());
		registerFormat(StringFormatter.getCreator());
		registerFormat(DateFormatter.getCreator());
		registerFormat(RegExprFormatter.getCreator());
		registerFormat(ValueDescriptionFormatter.getCreator());
	}
    
	/**
	 * Holds a parsed tree that can format many times with different fillers. As an inner class it
	 * reads the enclosing formatter's current error settings whenever it formats without its own
	 * resolver.
	 */
	@NotThreadSafe
	public class QuickFormatter {
		/**
		 * Changed through setFieldsMetaData and passed to the tree on each format call.
		 */
		private IFieldsMetaData fieldsMetaData;
		private final SyntaxNode syntaxNode;
		private final IStringPostProcessor valuePostProcessor;
        private final IEvaluationProblemResolver problemResolver;
		private final int keyCount;
		
		private QuickFormatter(IFieldsMetaData fieldsMetaData, SyntaxNode syntaxNode, int keyCount,
                               IStringPostProcessor valuePostProcessor) {
            this(fieldsMetaData, syntaxNode, keyCount, valuePostProcessor, null);
		}

        private QuickFormatter(IFieldsMetaData fieldsMetaData, SyntaxNode syntaxNode, int keyCount,
                               IStringPostProcessor valuePostProcessor, IEvaluationProblemResolver problemResolver) {
			this.fieldsMetaData		= fieldsMetaData;
			this.syntaxNode			= syntaxNode;
			this.keyCount			= keyCount;
			this.valuePostProcessor	= valuePostProcessor;
            this.problemResolver    = problemResolver;
		}

		public int getKeyCount() {
			return keyCount;
		}

		/** gets array of key identifiers used by analyzed format */
		public String[] getKeyIdentifiers() {
			Collection<String> keys = getKeyIdentifiers(new ArrayList<String>());
			return keys.toArray(new String[keys.size()]);
		}
		
		public <C extends Collection<? super String>> C getKeyIdentifiers(C keysCollection) {
            return getKeyIdentifiers(keysCollection, null);
        }

        /**
         * For simple placeholders, keyToFilterOut is compared with Objects.equals; for complex
         * expressions it goes to ExprUtils. Whether duplicates are kept depends on the collection:
         * an ArrayList keeps them, a Set does not.
         */
        public <C extends Collection<? super String>> C getKeyIdentifiers(C keysCollection, Object keyToFilterOut) {
            syntaxNode.accept(new GetKeysVisitor(keysCollection, keyToFilterOut));

			return keysCollection;
		}
		
		public Object getSingleKeyIfSimpleExpression() {
			return syntaxNode.accept(new GetSimpleKeyVisitor());
		}
		
		public SyntaxNode getSyntaxTreeRoot() {
			return syntaxNode;
		}

		/**
		 * The adapter is built with allowNull false, so a null from the provider counts as an
		 * absent key.
		 */
		public String format(IValueProvider valueProvider) {
			return format(new ValueProviderToFillerAdapter(valueProvider));
		}

		/**
		 * The caller's filler comes first in the composite and the system-variable filler after
		 * it. A stored resolver is reused; otherwise a new one is built from the outer formatter's
		 * settings on every call.
		 */
		@NotThreadSafeMethod
		public String format(IValueFiller valueFiller) {
			// append default system value filler
			ICompoundValueFiller compoundValueFiller =
					CompositeValueFiller.compose(valueFiller, new SecurityUtilities.SysVarValueFiller(""));

			return syntaxNode.format(compoundValueFiller, fieldsMetaData, valuePostProcessor,
					problemResolver != null ? problemResolver : newProblemResolver());
		}

		public IFieldsMetaData getFieldsMetaData() {
			return fieldsMetaData;
		}

		public void setFieldsMetaData(IFieldsMetaData fieldsMetaData) {
			this.fieldsMetaData = fieldsMetaData;
		}
    }

    /**
     * When logging is off, the resolver gets no log writer but still uses the current prefix and
     * suffix.
     */
    IEvaluationProblemResolver newProblemResolver() {
        return new LoggingProblemResolver(errorPrefix, errorSuffix,
                logErrors ? GlobalSystem.getLogFacility().error() : null);
    }

    /**
     * Text nodes add nothing. Simple expression nodes add their identifier unless it equals
     * ignoredKey. Complex expressions and if-conditions hand field-name extraction to ExprUtils,
     * and if nodes then walk both branches. Composites visit their children in order, so keys are
     * added in the order they appear.
     */
    static class GetKeysVisitor implements ISyntaxNodeVisitor<Void> {
        private final Collection<? super String> keys;
        private final Object ignoredKey;

        GetKeysVisitor(Collection<? super String> keys, Object ignoredKey) {
            this.keys = keys;
            this.ignoredKey = ignoredKey;
        }

        @Override
        public Void visitTextNode(SyntaxNode.TextNode node) {
            return null;
        }

        @Override
        public Void visitExprNode(SyntaxNode.ExprNode node) {
            if(node.complex()) {
                ExprUtils.addFieldNames(node.expression(), keys, ignoredKey);
            }
            else {
                Object key = node.getIdentifier();
                if(!Objects.equals(key, ignoredKey)) {
                    keys.add((String)key);
                }
            }
            return null;
        }

        @Override
        public Void visitIfNode(SyntaxNode.IfNode node) {
            ExprUtils.addFieldNames(node.expression(), keys, ignoredKey);
            node.getThenNode().accept(this);
            node.getElseNode().accept(this);
            return null;
        }

        @Override
        public Void visitCompositeNode(SyntaxNode.CompositeNode node) {
            for(SyntaxNode iter : node.getNodes()) {
                iter.accept(this);
            }
            return null;
        }
    }

    /**
     * Any if node or multi-child composite yields null. For example, "$(a)$(b)" has two children
     * and gives null even though each child is a plain key.
     */
    static class GetSimpleKeyVisitor implements ISyntaxNodeVisitor<Object> {
        @Override
        public Object visitTextNode(SyntaxNode.TextNode node) {
            return null;
        }

        @Override
        public Object visitExprNode(SyntaxNode.ExprNode node) {
            return !node.complex() && node.hasPlainFormatter() ? node.getIdentifier() : null;
        }

        @Override
        public Object visitIfNode(SyntaxNode.IfNode node) {
            return null;
        }

        @Override
        public Object visitCompositeNode(SyntaxNode.CompositeNode node) {
            return node.getNodes().size() == 1 ? node.getNodes().get(0).accept(this) : null;
        }
    }
}
