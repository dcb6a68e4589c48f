/*
 * Holds events keyed by int number up to a fixed count, evicting the entry at oldestKey when a put
 * arrives at capacity. When remove takes the oldest key, it moves oldestKey up to the next key
 * still present, wrapping to 0, so eviction follows ascending keys such as those from
 * generateEventNumber.
 */
package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.map.IntToObjectHashMap;

/**
 * This class maintains a maximum number of elements. If more elements are added, the oldest is
 * removed.
 */
public class ESEventCache{
  private IntToObjectHashMap entries;
  private int oldestKey,
          maxCacheSize,
          nextEventNumber;

  public ESEventCache(int maxCacheSize){
    entries = new IntToObjectHashMap(maxCacheSize);
    this.maxCacheSize = maxCacheSize;
  }

  public ESEventBase put(int key, ESEventBase value){
    if(entries.isEmpty()){
      oldestKey = key;
    }
    else{
      // With maxCacheSize 3 and keys 5,6,7 held, putting 8 evicts 5 first, leaving oldestKey at 6.
      if(size() == getMaxCacheSize()){
        remove(oldestKey);
      }
    }
    return (ESEventBase)entries.put(key, value);
  }

  public ESEventBase get(int key){
    return (ESEventBase)entries.get(key);
  }

  public ESEventBase remove(int key){
    ESEventBase result = (ESEventBase)entries.remove(key);
    if((null != result) && (! entries.isEmpty())){
      if(key == oldestKey){
        // Ends because entries is non-empty, but gaps between keys cost one lookup per missing
        // number.
        do{
          if(Integer.MAX_VALUE == oldestKey){
            oldestKey = 0;
          }
          else{
            ++oldestKey;
          }
        }while(null == get(oldestKey));
      }
    }
    return result;
  }

  public int generateEventNumber(){
    // Yields 0 up to MAX_VALUE-1, then 0 again, so MAX_VALUE itself is never returned.
    if(Integer.MAX_VALUE == nextEventNumber){
        nextEventNumber = 0;
    }
    return nextEventNumber++;
  }

  public int size(){
    return entries.size();
  }

  public int getMaxCacheSize(){
    return maxCacheSize;
  }
}
