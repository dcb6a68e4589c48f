/*
 * A value tagged with an int; DefaultFieldProvider stores fields under that tag.
 */
package com.zalrizo.util.comstock;

import com.zalrizo.util.value.Value;

public interface IField
{
    public int getTag();

    public Value getValue();
}
