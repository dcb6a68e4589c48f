/*
 * Contract for a parameter codec: initialize once to get tags, serialize each value, and on decode
 * call prepare, then processTag for each field, then deserialize.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.util.lockchecker.NotThreadSafeMethod;

import javax.annotation.Nonnull;

public interface IFastServiceParameterSerializer<V> {
    void initialize(Class<V> dataType, IFastServiceTagProvider tagProvider);

    //线程安全, 只对参数值进行编码
    void serialize(IFastMessage message, @Nonnull V value);

    //单线程执行
    @NotThreadSafeMethod
    void prepare();

    //单线程执行
    /**
     * @return true 表示当前tag已处理
     */
    @NotThreadSafeMethod
    boolean processTag(IFastMessage message, int tagIndex, int tag);

    //单线程执行
    @NotThreadSafeMethod
    V deserialize();
}
