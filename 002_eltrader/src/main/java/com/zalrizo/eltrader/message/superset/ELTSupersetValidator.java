/*
 * Checks field metadata that is loaded from several named metadata sets for consistency, and
 * gathers every problem in one shared ELTValidatorErrorHolder. Clashes inside a single set,
 * meaning a repeated tag or a repeated identifier, are reported as soon as a field is added
 * through FieldsMetaDataWithValidation. SAX parse problems go to the same holder through
 * ParseErrorHandler. Clashes across sets are found later: add passes each field to three indexes
 * keyed by name, tag and type, and doCheck then reports every key that maps to more than one
 * value. Callers should add all fields, optionally call remove, and then call doCheck.
 */
package com.zalrizo.eltrader.message.superset;

import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.value.Value;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class ELTSupersetValidator {
	
	private final List<IValidator> validators = new ArrayList<IValidator>();
	/**
	 * Held in its own field as well as in the list because remove clears entries only from the
	 * type index.
	 */
	private final TypeValidator typeValidator;
	private final ELTValidatorErrorHolder errorHolder;
	
	public ELTSupersetValidator() {
		errorHolder = new ELTValidatorErrorHolder();
		typeValidator = new TypeValidator();
		validators.add(new TagValidator());
		validators.add(new NameValidator());
		validators.add(typeValidator);
	}
	
	public FieldsMetaData createFieldsMetaData(String metaDataName) {
		return new FieldsMetaDataWithValidation(metaDataName, errorHolder);
	}
	
	public ErrorHandler createParserErrorHandler(String metaDataName) {
		return new ParseErrorHandler(metaDataName, errorHolder);
	}
	
	/**
	 * Records the field under metaDataName in the tag, name and type indexes; nothing is reported
	 * until doCheck.
	 */
	public void add(AbstractFieldMetaData fieldMetaData, String metaDataName) {
		for (IValidator validator : validators) {
			validator.add(fieldMetaData, metaDataName);
		}
	}
	
	/**
	 * Drops whole tags from the type index only, so those tags are no longer type-checked but are
	 * still checked for name and tag clashes.
	 */
	public void remove(IFieldMetaData[] data) {
		typeValidator.remove(data);
	}
	
	/**
	 * Runs the tag, name and type checks in the order they were registered, appending their
	 * messages to the shared holder.
	 */
	public void doCheck() {
		for (IValidator validator : validators) {
			validator.check(errorHolder);
		}
		
	}
	
	public ELTValidatorErrorHolder getErrorHolder() {
		return errorHolder;
	}
	
	private static class FieldsMetaDataWithValidation extends FieldsMetaData {
		FieldsMetaDataWithValidation(String metaDataName, ELTValidatorErrorHolder errorHolder) {
			this.metaDataName = metaDataName;
			this.errorHolder = errorHolder;
		}
		
		private final String metaDataName;
		private final ELTValidatorErrorHolder errorHolder;
		
		@Override
		public void addFieldMetaData(IFieldMetaData fieldMetaData) {
			if (!(fieldMetaData instanceof AbstractFieldMetaData)) {
				throw new IllegalArgumentException("This class operates only with AbstractFieldMetaData");
			}
			AbstractFieldMetaData afmd = (AbstractFieldMetaData) fieldMetaData;
			// Both lookups run before the super call, so the new field is compared only with
			// fields added earlier to this set; even on a clash it is still passed to super.
			IFieldMetaData metaDataByTag = getFieldMetaDataByTag(afmd.getTag());
			if (metaDataByTag != null) {
				errorHolder.addError("Field metadatas with names " + metaDataByTag.getIdentifier()
						+ " and " + afmd.getIdentifier() + " have the same tag " + afmd.getTag()
						+ " in metadata " + metaDataName);
			}
			
			IFieldMetaData metaDataById = getFieldMetaDataById(afmd.getIdentifier());
			if (metaDataById != null) {
				errorHolder.addError("Field metadatas with tags " + 
						((AbstractFieldMetaData) metaDataById).getTag() + " and " + afmd.getTag()
						+" have the same name " + afmd.getIdentifier() + " in metadata " + metaDataName);
			}
			super.addFieldMetaData(afmd);
		}
	}
	
	/**
	 * Warnings are stored as non-errors, while errors and fatal errors are stored as errors. None
	 * of the methods rethrows, so this handler never stops the parse itself.
	 */
	private static class ParseErrorHandler implements ErrorHandler {
		ParseErrorHandler(String metaDataName, ELTValidatorErrorHolder errorHolder) {
			this.metaDataName = metaDataName;
			this.errorHolder = errorHolder;
		}
		
		private final String metaDataName;
		private final ELTValidatorErrorHolder errorHolder;
		
		@Override
		public void warning(SAXParseException exception) throws SAXException {
			errorHolder.add(formatMessage(exception), false);
		}
		
		@Override
		public void error(SAXParseException exception) throws SAXException {
			errorHolder.addError(formatMessage(exception));
			
		}
		
		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
			errorHolder.addError(formatMessage(exception));
			
		}
		
		private String formatMessage(SAXParseException exception) {
			return MessageFormat.format("Problem in metadata \"{0}\" at {1}:{2}: {3}",
					metaDataName, exception.getLineNumber(), exception.getColumnNumber(),
					exception.getMessage());
		}
		
	}
	
	private static interface IValidator {
		void add(AbstractFieldMetaData fileldMetaData, String metaDataName);
		
		void check(ELTValidatorErrorHolder errorHolder);
	}
	
	/**
	 * Indexes the metadata names by key1, then by key2. A key1 whose fields disagree on key2 ends
	 * up with more than one key2 entry, and check reports it.
	 */
	private static abstract class AbstractValidator<K1,K2> implements IValidator {
		
		private final Map<K1, Map<K2, Set<String>>> index = new HashMap<K1, Map<K2, Set<String>>>();
		
		@Override
		public void add(AbstractFieldMetaData fileldMetaData, String metaDataName) {
			
			Map<K2, Set<String>> map = index.get(getKey1(fileldMetaData));
			if (map == null) {
				map = new HashMap<K2, Set<String>>();
				index.put(getKey1(fileldMetaData), map);
			}
			Set<String> set = map.get(getKey2(fileldMetaData));
			if (set == null) {
				set = new HashSet<String>();
				map.put(getKey2(fileldMetaData), set);
			}
			// The set ignores duplicates, so adding the same field and set name twice changes
			// nothing.
			set.add(metaDataName);
		}
		
		@Override
		public void check(ELTValidatorErrorHolder errorHolder) {
			for (Map.Entry<K1, Map<K2, Set<String>>> entry : index.entrySet()) {
				Map<K2, Set<String>> map = entry.getValue();
				if (map.size() > 1) {
					StringBuilder sb = new StringBuilder();
					// Despite its name, this flag becomes true once something has been appended,
					// and it puts a ", " before every entry after the first.
					boolean first = false;
					for (Map.Entry<K2, Set<String>> map2Entry : map.entrySet()) {
						if (first) {
							sb.append(", ");
						}
						sb.append(map2Entry.getKey() + " in "+map2Entry.getValue());
						first = true;
					}
					// Example: name Price with tag 44 in v1 and tag 45 in v2 gives "...has
					// different tags in metadatas: 44 in [v1], 45 in [v2]". The order follows
					// HashMap iteration.
					errorHolder.addError(MessageFormat.format(getMessageFormat(),entry.getKey(), sb));
				}
			}
		}

		protected abstract K1 getKey1(AbstractFieldMetaData fileldMetaData);
		
		protected abstract K2 getKey2(AbstractFieldMetaData fileldMetaData);
		
		protected abstract String getMessageFormat();
	}
	
	
	private static class TagValidator extends AbstractValidator<String, Integer> {
		
		@Override
		protected String getKey1(AbstractFieldMetaData fileldMetaData) {
			return fileldMetaData.getName();
		}

		@Override
		protected Integer getKey2(AbstractFieldMetaData fileldMetaData) {
			return fileldMetaData.getTag();
		}

		@Override
		protected String getMessageFormat() {
			return "Field with name {0} has different tags in metadatas: {1}";
		}
	}

	
	private static class NameValidator extends AbstractValidator<Integer, String> {

		@Override
		protected Integer getKey1(AbstractFieldMetaData fileldMetaData) {
			return fileldMetaData.getTag();
		}

		@Override
		protected String getKey2(AbstractFieldMetaData fileldMetaData) {
			return fileldMetaData.getName();
		}

		@Override
		protected String getMessageFormat() {
			// The ##### pattern prints the tag without grouping separators, so 10001 appears as
			// 10001 and not as 10,001.
			return "Field with tag {0,number,#####} has different names in metadatas: {1}";
		}
	}

	/**
	 * Indexes each tag by type classifier, then by concrete type, then by metadata name. A tag is
	 * reported when its types fall under more than one classifier.
	 */
	private static class TypeValidator implements IValidator {
		
		private Map<Integer, Map<TypeClassifier, Map<Integer, Set<String>>>> versionsByTag = 
				new HashMap<Integer, Map<TypeClassifier,Map<Integer,Set<String>>>>(); 

		@Override
		public void add(AbstractFieldMetaData fileldMetaData, String metaDataName) {
			Map<TypeClassifier, Map<Integer, Set<String>>> versionsByType = 
					versionsByTag.get(fileldMetaData.getTag());
			if (versionsByType == null) {
				versionsByType = new HashMap<TypeClassifier, Map<Integer,Set<String>>>();
				versionsByTag.put(fileldMetaData.getTag(), versionsByType);
			}
			
			TypeClassifier type = TypeClassifier.getClassifier(fileldMetaData.getType());
			Map<Integer, Set<String>> versionsByTypeValue = versionsByType.get(type);
			if (versionsByTypeValue == null) {
				versionsByTypeValue = new HashMap<Integer, Set<String>>();
				versionsByType.put(type, versionsByTypeValue);
			}
			Set<String> versions = versionsByTypeValue.get(fileldMetaData.getType());
			if (versions == null) {
				versions = new HashSet<String>();
				versionsByTypeValue.put(fileldMetaData.getType(), versions);
			}
			versions.add(metaDataName);
		}
		
		
		void remove(IFieldMetaData[] data) {
			
			for (IFieldMetaData afmd : data) {
				// Each element must be an AbstractFieldMetaData, or the cast throws
				// ClassCastException.
				versionsByTag.remove(((AbstractFieldMetaData) afmd).getTag());
			}
		}
		
		@Override
		public void check(ELTValidatorErrorHolder errorHolder) {
			for (Map.Entry<Integer, Map<TypeClassifier, Map<Integer, Set<String>>>> entry : versionsByTag
					.entrySet()) {
				Map<TypeClassifier, Map<Integer, Set<String>>> map = entry.getValue();
				// Several concrete types under one classifier are not reported; only a tag spread
				// over two or more classifiers is.
				if (map.size() > 1) {
					
					StringBuilder sb = new StringBuilder();
					boolean firstMainType = false;
					for (Map.Entry<TypeClassifier, Map<Integer, Set<String>>> mainTypeEntry : map.entrySet()) {
						if (firstMainType) {
							sb.append(" but ");
						}
						Map<Integer, Set<String>> subMap = mainTypeEntry.getValue();
						boolean first = false;
						for (Map.Entry<Integer, Set<String>> map2Entry : subMap.entrySet()) {
							if (first) {
								sb.append(" and ");
							}
							sb.append(Value.convertTypeToString(map2Entry.getKey())
									+ " in "+map2Entry.getValue());
							first = true;
						}
						firstMainType = true;
					}
					// Classifier groups are joined with " but " and the types inside a group with
					// " and ". isIncompatible decides whether the message counts as an error or
					// only a warning.
					errorHolder.add("Field with tag " + entry.getKey() + " has incompatible types in metadata versions: "
							+sb, isIncompatible(map));
				}
			}
		}
		
		/**
		 * Returns false, meaning warning only, just when there are exactly two classifiers, one of
		 * them DEFAULT_CLASSIFIER, and that group holds DEFAULT_TYPE and no other type. Example:
		 * {default: {28}, other: {5}} is a warning, while {default: {28, 30}, other: {5}} is an
		 * error.
		 */
		private boolean isIncompatible(Map<TypeClassifier, Map<Integer, Set<String>>> map) {
			if (map.size() > 2) {
				return true;
			}
			Map<Integer, Set<String>> defaultTypeSet = map.get(DEFAULT_CLASSIFIER);
			if (defaultTypeSet == null) {
				//ни один классификатор не дефолтный
				return true;
			}
			if ((defaultTypeSet.get(DEFAULT_TYPE) == null) || (defaultTypeSet.size() > 1)) {
				return true;
			}
			return false;
		}

		private static final int DEFAULT_TYPE = 28;
		
		/**
		 * Created during TypeValidator's static initialization, before any add runs, so it is the
		 * first entry in CLASSIFIERS.
		 */
		private static final TypeClassifier DEFAULT_CLASSIFIER = TypeClassifier.getClassifier(DEFAULT_TYPE);
	}
	
	/**
	 * Equality is not overridden. Map lookups by classifier therefore work only because
	 * getClassifier returns one shared instance for each group.
	 */
	private static class TypeClassifier {
		
		TypeClassifier(int type) {
			this.type = type;
		}
		
		private final int type;

		@Override
		public String toString() {
			return Value.convertTypeToString(type);
		}
		
		/**
		 * Scans the classifiers in creation order and returns the first one whose representative
		 * type Value.isTypesFIXCompatible accepts. If none matches, it creates a new classifier
		 * and appends it. Grouping therefore depends on which types were seen first.
		 */
		static TypeClassifier getClassifier(int type) {
			TypeClassifier classifier = null;
			for (TypeClassifier tc : CLASSIFIERS) {
				if (Value.isTypesFIXCompatible(type, tc.type)) {
					classifier = tc;
					break;
				}
			}
			if (classifier == null) {
				classifier = new TypeClassifier(type);
				CLASSIFIERS.add(classifier);
			}
			return classifier;
		}
		
		/**
		 * Static and shared by every validator instance, and it is never cleared, so it keeps
		 * growing across validations.
		 */
		private static List<TypeClassifier> CLASSIFIERS = new ArrayList<TypeClassifier>();
	}
}
