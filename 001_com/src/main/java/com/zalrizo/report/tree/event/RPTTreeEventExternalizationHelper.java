/*
 * Builds one record externalization helper per level of a limited tree context, in that context's
 * order. Each helper pairs a limited level with the level of the same identifier in the standard
 * context. Helpers can be looked up by position or by level identifier.
 */
package com.zalrizo.report.tree.event;

import com.zalrizo.report.RPTEventExternalizationHelper;
import com.zalrizo.report.record.RPTRecordExternalizationHelper;
import com.zalrizo.report.tree.IRPTNodeContext;

import java.util.HashMap;

public class RPTTreeEventExternalizationHelper extends RPTEventExternalizationHelper {

	private RPTRecordExternalizationHelper []levelHelpers_;
	
	private HashMap <Object, RPTRecordExternalizationHelper> levelHelpersByIdentifier_;
	
	public RPTTreeEventExternalizationHelper(RPTTreeEventContext standardEventContext, RPTTreeEventContext limitedEventContext){
		super(limitedEventContext);
		
		IRPTNodeContext []contexts = limitedEventContext.getNodeContexts();
		int length = limitedEventContext.getLevelCount();		
		
		levelHelpers_ = new RPTRecordExternalizationHelper[length];
		// If two levels share an identifier, the later helper replaces the earlier one in the map,
		// but both stay in the array.
		levelHelpersByIdentifier_ = new HashMap<Object, RPTRecordExternalizationHelper>(length);

		for(int i = 0; i < length; i++){
			IRPTNodeContext lnc = contexts[i];
			Object ni = lnc.getLevelIdentifier();
			// The standard context returns null for an identifier it lacks, and that null is
			// passed on to the helper as is.
			RPTRecordExternalizationHelper leh = new RPTRecordExternalizationHelper(standardEventContext.getLevelContext(ni), lnc);
			levelHelpers_[i] = leh;
			levelHelpersByIdentifier_.put(ni, leh);
		}
	}
	
	public RPTRecordExternalizationHelper getLevelExternalizationHelperAt(int index){
		return levelHelpers_[index];
	}
	
	public RPTRecordExternalizationHelper getLevelExternalizationHelper(Object levelIdentifier){
		return levelHelpersByIdentifier_.get(levelIdentifier);
	}

	public boolean isLastLevel(Object levelIdentifier){
		// The last-level test is delegated to the limited context; when that context came from
		// mergeWith, its last level is the specific context's.
		return ((RPTTreeEventContext)limitedEventContext_).isLastLevel(levelIdentifier);
	}
}
