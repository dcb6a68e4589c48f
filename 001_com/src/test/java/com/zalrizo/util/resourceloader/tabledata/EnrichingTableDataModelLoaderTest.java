package com.zalrizo.util.resourceloader.tabledata;

import static org.junit.Assert.assertEquals;

import com.zalrizo.util.tabledata.TableDataModel;

import org.junit.Test;

/**
 * The enriching processor appends column E on loading and strips it again on saving.
 */
public class EnrichingTableDataModelLoaderTest {

	@Test
	public void savingStripsOnlyTheEnrichedColumn() throws Exception {
		// Loading appends column E, with every cell "N/A". Saving removes that column by its name,
		// never by cell value.
		ITableRowProcessor processor = new EnrichingTableDataModelLoader.EnrichingProcessor(new String[] { "E" },
			new EnrichingTableDataModelLoader.DefaultValueProvider("N/A"));
		// a loaded cell equal to the enriched value stays in its column
		TableDataModel model = TableDataModelLoader.csvToModel("A,B\r\n1,N/A\r\n", processor);
		assertEquals("A,B\r\n1,N/A\r\n", TableDataModelLoader.modelToCsv(model, processor));
		// a model without the enriched column is saved as it is
		assertEquals("A,B\r\n1,2\r\n", TableDataModelLoader.modelToCsv(TableDataModelLoader.csvToModel("A,B\r\n1,2\r\n"), processor));
	}
}
