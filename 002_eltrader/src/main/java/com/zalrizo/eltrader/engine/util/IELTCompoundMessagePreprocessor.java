package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.IELTMessagePreprocessor;

import java.util.Iterator;

/**
 * Message preprocessor that represents a collection of both primitive and compound message processors. Optionally a compound
 * preprocessor may be hierarchical i.e. contain other compound preprocessors.
 */
public interface IELTCompoundMessagePreprocessor extends IELTMessagePreprocessor  {
    
    /**
     * Obtains iterator over children preprocessors.
     * @return iterator over child preprocessors
     */
    Iterator<IELTMessagePreprocessor> getChildPreprocessorIterator();

    /**
     * Checks whether it contains any child preprocessors 
     * of the specified type.
     * @param clazz the class to check for
     * @return true if found, false otherwise
     */
    boolean getHasChildOfClass(Class<? extends IELTMessagePreprocessor> clazz);

}
