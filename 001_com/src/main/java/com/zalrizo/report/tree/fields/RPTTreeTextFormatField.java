package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTIndicesCachingField;
import com.zalrizo.report.fields.IRPTTextFormatFieldMetaData;
import com.zalrizo.report.record.RPTCachingRecordValueFiller;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.text.TextFormatter;

/**
 * Tree field that renders a template against a node's values; it yields only strings, never
 * numbers.
 */
public class RPTTreeTextFormatField extends RPTTreeFieldBase implements IRPTIndicesCachingField
{
	/**
	 * Formatter built from the template string with variables and some literal strings
	 */
	private TextFormatter.QuickFormatter formatter;

	/**
	 * Record|Bean value filler
	 */
	protected RPTCachingRecordValueFiller valueFiller_;

	/**
	 * Identifiers of the formatter's fields that work on the same level as this field
	 */
	private Object[] sameLevelDependencies;

	/**
	 * Constructor, checks the meta data and parses the template
	 * @param meta field meta data 
	 */
	public RPTTreeTextFormatField(IRPTTreeFieldMetaData meta)
	{
		super(meta);
		// Runs before prepare(), so a wrong meta data type fails here instead of as a
		// ClassCastException during parsing.
		checkMetaData(meta);
		prepare();
	}

	protected void checkMetaData(IRPTTreeFieldMetaData meta)
	{
		if (!(meta instanceof IRPTTextFormatFieldMetaData))
		{
			throw new IllegalStateException("Field meta data should be of \""
					+ IRPTTextFormatFieldMetaData.class.getName() + "\" type");
		}
	}

	/**
	 * Template string parsing
	 */
	protected void prepare()
	{
		IFieldsMetaData fields = ((IRPTTextFormatFieldMetaData) getFieldMetaData()).getFieldsMetaData();
		TextFormatter fmt = new TextFormatter(false);
		formatter = fmt.createQuickFormatter(getTemplateString(), fields);

		// The filler is sized to the formatter's key count, so it must be rebuilt whenever the
		// formatter is.
		valueFiller_ = new RPTCachingRecordValueFiller(formatter.getKeyCount());

		// Only template keys that are also known field ids count as same-level dependencies; with
		// no fields meta data there are none.
		sameLevelDependencies = fields != null 
			? UtilityFunctions.findIntersectionOfArrays(formatter.getKeyIdentifiers(), fields.getAllFieldIds())
			: NO_FIELD_DEPENDENCIES; 
			
		// if the dependency list contains this field identifier we should just exclude it
		// 2nd call of prepare() is on clone
		sameLevelDependencies = UtilityFunctions.excludeFromArray(sameLevelDependencies, getIdentifier());
	}
	
	/**
	 * The same array is returned for every element spec and level identifier, since it is fixed
	 * by the template at prepare() time.
	 */
	public Object[] getSameLevelDependencies(RPTTreeElementSpec elSpec, Object levelIdentifier)
	{
		// formatter was populated with fields data metadata 
		return sameLevelDependencies;
	}

	public Object[] getLowerLevelDependencies(RPTTreeElementSpec elSpec, Object levelIdentifier)
	{
		return NO_FIELD_DEPENDENCIES;
	}

	public double getNumericValue(RPTNode childNode, RPTTreeElement treeElement, RPTEvent event)
	{
		throw new IllegalStateException(
			"RPTTreeTextFormatField cannot work with double values, only String can be used");
	}

	/**
	 * Fills the value filler with the node values and builds the formatted string from it
	 * @param node - tree node
	 * @param treeElement element from a template 
	 * @param event income event we should respond to
	 * @return formatted string
	 */
	public String getStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
	{
		// The shared filler is rebound to each node before formatting, so one field instance must
		// not format two nodes at once.
		valueFiller_.setRecord(node);
		return getFormatter(node).format(valueFiller_);
	}

	/**
	 * Override point
	 * @param node - tree node
	 * @return formatter for this particular node
	 */
	protected TextFormatter.QuickFormatter getFormatter(RPTNode node)
	{
		return formatter;
	}

	private String getTemplateString()
	{
		return ((IRPTTextFormatFieldMetaData) getFieldMetaData()).getTemplateString();
	}

	public void reset()
	{
		valueFiller_.reset();
	}

	public Object clone()
	{
		// The clone gets its own formatter and filler from prepare(), so it does not share
		// per-node state with this field.
		RPTTreeTextFormatField theClone = (RPTTreeTextFormatField) super.clone();
		theClone.prepare();
		return theClone;
	}
}
