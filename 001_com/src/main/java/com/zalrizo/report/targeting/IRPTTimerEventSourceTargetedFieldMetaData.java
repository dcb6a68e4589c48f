package com.zalrizo.report.targeting;

/** Skeleton interface for separation purposes, field interface depends on targeting events source configuration in runtime.*/
public interface IRPTTimerEventSourceTargetedFieldMetaData {
}
