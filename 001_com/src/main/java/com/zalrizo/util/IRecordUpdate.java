package com.zalrizo.util;

/**
 * Marks a set of field changes that can be applied to a record.
 */
public interface IRecordUpdate
{
}
