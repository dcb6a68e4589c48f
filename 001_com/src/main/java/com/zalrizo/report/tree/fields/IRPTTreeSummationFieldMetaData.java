/*
 * Metadata for tree summation fields that reports a precision and a summation type per level.
 * SummationTypeProvider parses a spec into either one type for every level or a per-level map.
 */
package com.zalrizo.report.tree.fields;

import java.util.HashMap;
import java.util.Map;

public interface IRPTTreeSummationFieldMetaData extends IRPTTreeFieldMetaData {

	public static enum SummationType{REGULAR, SQRT_OF_SQR};
	
	public int getPrecision();
	public SummationType getSummationType(Object levelIdentifier);
	
	public static class SummationTypeProvider{
		private SummationType dfault_;
		private Map<Object, SummationType> levelSummationTypes_;
		
		/**
		 * A spec that is exactly a type name sets it for all levels. Otherwise it needs exactly
		 * two ';'-separated parts of the form TYPE=level,level, for example
		 * "REGULAR=a,b;SQRT_OF_SQR=c". A bad type, a missing '=', a wrong part count or a level
		 * listed twice rethrows the first valueOf exception.
		 */
		public SummationTypeProvider(String summationSpec){
			try{
				SummationType st = SummationType.valueOf(summationSpec);
				dfault_ = st;
			}catch(IllegalArgumentException iae){
				boolean success = false;
				levelSummationTypes_ = new HashMap<Object, IRPTTreeSummationFieldMetaData.SummationType>();
				try{
					String levelSummationTypes[] = summationSpec.split(";");
					// One part or three parts fail and fall through to the rethrow.
					if(levelSummationTypes.length == 2){
						for(String lst : levelSummationTypes){
							int idx = lst.indexOf('=');
							SummationType st = SummationType.valueOf(lst.substring(0, idx));
							String levels[] = lst.substring(idx + 1).split(",");
							for(String lvl : levels){
								SummationType st2 = levelSummationTypes_.put(lvl, st);
								if(st2 != null)
									throw new IllegalArgumentException(lvl + " is definied more than once in " + summationSpec);
							}
						}
						success = true;
					}
				}catch(Exception ex){	
				}
				if(!success)
					throw iae;
			}
		}

		/**
		 * With a per-level map, levels that are not listed get REGULAR; with the example spec,
		 * level "d" gives REGULAR. Map keys are strings, so an identifier matches only if it
		 * equals that string.
		 */
		SummationType getSummationType(Object levelIdentifier){
			SummationType ret = dfault_;
			if(levelSummationTypes_ != null){
				ret = levelSummationTypes_.get(levelIdentifier);
				if(ret == null)
					ret = SummationType.REGULAR;
			}
			return ret;
		}
		
	}
}
