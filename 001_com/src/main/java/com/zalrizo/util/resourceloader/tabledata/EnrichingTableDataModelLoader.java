/*
 * Installs a row processor on TableDataModelLoader that adds computed "enriching" columns while
 * loading and strips them again before saving, so their values are never stored. Values come
 * either from a fixed defaultValue, allowed for a single field only, or from a configured
 * IValueProvider class. When loading, the field names are appended to the header and one value per
 * field is appended to each non-empty row, in the order the fields are configured. When saving,
 * cells and header entries whose names match a field are removed.
 */
package com.zalrizo.util.resourceloader.tabledata;

import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.Pair;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * Special loader class for cases when you need to add values to saved table
 * which are not in tabledata.
 *
 */
public class EnrichingTableDataModelLoader extends TableDataModelLoader {
	private static final String ENRICHING_FIELDS_ATTR = "enrichingFields";
	private static final String DEFAULT_VALUE_ATTR = "defaultValue";
	private static final String VALUE_PROVIDER_ATTR = "valueProvider";
	private static final String PROVIDER_CONFIG_TAG = "ProviderConfig";

	@SuppressWarnings("unchecked")
	@Override
	public void initialize(XMLData config) {
		// The superclass is initialized first, and the processor chosen here is installed
		// afterwards.
		super.initialize(config);
		
		// When no enrichingFields are configured, the processor stays null and is set that way, so
		// nothing is enriched.
		ITableRowProcessor processor = null;
		// Names may be separated by comma, semicolon, tab or pipe, so "a,b|c" gives three fields.
		String[] enrichingFields = config.getAttributeArrayValue(ENRICHING_FIELDS_ATTR,
			",;\t|", true, null);
		if (enrichingFields != null && enrichingFields.length > 0) {
			String defaultValue = config.getAttributeStringValue(DEFAULT_VALUE_ATTR, null);
			if (defaultValue != null) {
				// One fixed value for several fields is rejected; multiple fields need a provider
				// that can tell them apart.
				if (enrichingFields.length > 1)
					throw new IllegalArgumentException("Default value may be set only is " +
						"one field specified in \"" + ENRICHING_FIELDS_ATTR + "\". For multiple " +
						"fields set up custom value provider class using \"" +
						VALUE_PROVIDER_ATTR + "\" attribute");
				processor = createEnrichingProcessor(enrichingFields,
					new DefaultValueProvider(defaultValue));
			} else {
				String providerClass = config.getAttributeStringValue(VALUE_PROVIDER_ATTR, null);
				if (providerClass == null)
					throw new IllegalArgumentException("Default value or value provider need to be " +
						"specified for enriching processor.");
				XMLData providerConfig = config.getDocumentPart(PROVIDER_CONFIG_TAG, false);
				// The provider is built from ProviderConfig, or from an empty document when that
				// element is absent.
				Object o = UtilityFunctions.instantiateObject(
					(providerConfig != null ? providerConfig : XMLData.EMPTY_DOCUMENT), providerClass);
				// Only the raw interface can be checked at runtime; the generic cast below is
				// unchecked, hence the suppressed warning.
				if (!(o instanceof IValueProvider))
					throw new IllegalArgumentException("Wrong value provider configuration.");
				processor = createEnrichingProcessor(enrichingFields, (IValueProvider)o);
			}
		}
		
		setRowProcessor(processor);
	}
	
	/**
	 * Creates enriching row processor with given arguments. May be overriden
	 * to provide custom processor instance.
	 *
	 * @param enrichingFields names of fields to be enriched
	 * @param provider value provider for fields values
	 * @return processor instance to be set in {@link TableDataModelLoader}
	 */
	protected ITableRowProcessor createEnrichingProcessor(String[] enrichingFields,
			IValueProvider<Pair<String, FieldsContainer>, String> provider) {
		return new EnrichingProcessor(enrichingFields, provider);
	}

	/**
	 * Ignores its argument, which is why processLoadingRow passes null instead of building a pair
	 * for it.
	 */
	protected static class DefaultValueProvider implements IValueProvider<Pair<String, FieldsContainer>, String> {
		private String defaultValue;
		
		public DefaultValueProvider(String defaultValue) {
			this.defaultValue = defaultValue;
		}
		
		public String getValue(Pair<String, FieldsContainer> extraInfo) {
			return defaultValue;
		}
	}
	
	/**
	 * fieldNames is shared by all four methods, so the loading order and the saving match use the
	 * same list.
	 */
	protected static class EnrichingProcessor implements ITableRowProcessor {
		private String[] fieldNames;
		private IValueProvider<Pair<String, FieldsContainer>, String> provider;
		
		public EnrichingProcessor(String[] fieldNames, IValueProvider<Pair<String, FieldsContainer>, String> provider) {
			this.fieldNames = fieldNames;
			this.provider = provider;
		}
		
		public void initialize(XMLData config) {
		}
		
		/**
		 * Example: header ["id","name","calc"] with field "calc" becomes ["id","name"]; the
		 * oversized buffer is trimmed to the kept count k.
		 */
		public String[] processSavingHeader(String[] header) {
			if (header != null && header.length > 0) {
				int len = header.length;
				// Enriching fields missing from the header are simply not removed.
				String[] res = new String[len];
				int k = 0;
				for (int i = 0; i < len; i++) {
					String name = header[i];
					if (indexOfField(name, fieldNames) < 0) {
						res[k] = name;
						k++;
					}
				}
				header = Arrays.copyOf(res, k);
			}
			return header;
		}
		
		public String[] processLoadingHeader(String[] header) {
			if (header != null && header.length > 0) {
				int len = header.length;
				// Example: ["id","name"] plus field "calc" gives ["id","name","calc"]. A null or
				// empty header is returned unchanged, with no columns added.
				String[] res = new String[len + fieldNames.length];
				System.arraycopy(header, 0, res, 0, len);
				int sz = fieldNames.length;
				for (int i = 0; i < sz; i++)
					res[i+len] = fieldNames[i];
				header = res;
			}
			return header;
		}
		
		@SuppressWarnings("unchecked")
		public List<Object> processSavingRow(List<Object> row, String[] header) {
			// Cells are matched by their position in the given header; cells beyond the header's
			// length are always kept.
			if (row != null && !row.isEmpty()) {
				// Cells are removed by index, from the end, so other columns keep their values.
				for (int i = row.size() - 1; i >= 0; i--)
					if (header != null && i < header.length && indexOfField(header[i], fieldNames) >= 0)
						row.remove(i);
			}
			return row;
		}
		
		public List<Object> processLoadingRow(List<String> row, String[] header) {
			if (row == null)
				return null;
			
			// Loaded strings are copied into a new list so the enriched values can be appended
			// without touching the input row.
			List<Object> res = new ArrayList<Object>(row.size());
			for (String value : row) {
				res.add(value);
			}
			// Empty rows stay empty; any other row gets exactly one value per field, appended
			// after the loaded cells.
			if (!res.isEmpty())
				for (String fieldName : fieldNames) {
					// Building a pair is skipped for the default provider, since that provider
					// ignores its argument.
					Pair<String, FieldsContainer> pair = provider instanceof DefaultValueProvider ?
						null : createProviderPair(fieldName, header, row);
					res.add(provider.getValue(pair));
				}
			return res;
		}

		private int indexOfField(String fieldName, String[] header) {
			return UtilityFunctions.indexOfInArray(fieldName, header); //TODO use INameMapping here
		}
		
		private Pair<String, FieldsContainer> createProviderPair(String fieldName,
				String[] header, List<String> row) {
			// Header names are paired with row cells by position, up to the shorter of the two.
			// The header must be non-null here. A new container is built for each field, and it
			// reflects only the loaded cells, not values appended for earlier fields.
			FieldsContainer fc = new FieldsContainer();
			int len = header.length;
			int rowSize = row.size();
			for (int i = 0; i < len; i++)
				if (i < rowSize) {
					String value = row.get(i);
					fc.setFieldValue(header[i], value);
				}
			
			return new Pair<String, FieldsContainer>(fieldName, fc);
		}
	}
}
