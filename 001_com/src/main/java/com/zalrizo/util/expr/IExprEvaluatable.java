package com.zalrizo.util.expr;

import com.zalrizo.util.IValueProvider;

/**
 * @deprecated Use {@link IValueProvider <K, V>} instead
 */
@Deprecated
public interface IExprEvaluatable<K,V> extends IValueProvider<K,V> {
}
