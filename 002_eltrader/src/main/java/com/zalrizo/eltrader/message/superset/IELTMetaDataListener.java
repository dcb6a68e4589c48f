package com.zalrizo.eltrader.message.superset;

import java.util.EventListener;
import java.util.Set;

/**
 * Notified of changes to protocol versions and to the FIX reference data.
 */
public interface IELTMetaDataListener extends EventListener {
	/**
	 * вызывается, когда добавлена версия протоколов
	 */
	void protocolVersionAdded(String protocolVersionId);
	/**
	 * вызывается, когда удалена ненулевая версия протоколов
	 */
	void protocolVersionRemoved(String protocolVersionId, Set<String> affectedMetaDataIds);
	/**
	 * вызывается, когда изменилось имя нулевой версии протокола
	 */
	void protocolVersionRenamed(String newProtocolVersionId, Set<String> affectedMetaDataIds, String oldDefaultProtocolVersionId);
	
	/**
	 * вызывается, когда изменили fix-справочник
	 */
	void fixMetaDataSaved();
}
