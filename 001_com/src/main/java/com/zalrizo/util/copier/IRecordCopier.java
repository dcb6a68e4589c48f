package com.zalrizo.util.copier;

import java.util.List;

/**
 * Copies the fields of a source record into a destination record.
 *
 * @param <S> type of the source
 * @param <D> type of the destination
 */
public interface IRecordCopier<S, D> {

	/**
	 * @return what the copier has to report about the copy (e.g. fields it could not copy), or null
	 */
	List<Object> copy(S source, D destination);
}
