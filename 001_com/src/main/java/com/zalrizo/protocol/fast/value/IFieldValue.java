/*
 * Serializable field value whose content can be reset through clear.
 */
package com.zalrizo.protocol.fast.value;

import java.io.Serializable;

public interface IFieldValue extends Serializable {

    public void clear();

}
