/*
 * Contract for a package step, performed with its own action element as context.
 */
package com.zalrizo.util.packages;

import com.zalrizo.util.IInitializable;
import com.zalrizo.util.xml.XMLData;

public interface IAction extends IInitializable
{

    void perform(XMLData context) throws Exception;


}
