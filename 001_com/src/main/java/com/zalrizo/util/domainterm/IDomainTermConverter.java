/*
 * Maps domain keys to field names of an original helper, which is set before use and released via
 * uninitialize().
 */
package com.zalrizo.util.domainterm;

import com.zalrizo.util.defaulting.IDefaulterHelper;

public interface IDomainTermConverter<Original extends IDefaulterHelper> {

    public void setOriginalHelper(Original helper);

    public void uninitialize();

    public String getMatchingFieldName(String key);
}
