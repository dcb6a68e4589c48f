/*
 * Table metadata that also reports the name of its groupers metadata.
 */
package com.zalrizo.report.table;

import com.zalrizo.util.metadata.IMetaData;

public interface IRPTTableMetaData extends IMetaData {

  Object getGroupersMetaDataName();
}
