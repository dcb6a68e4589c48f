/*
 * Holds per-field special-mode data: the field id, the text a renderer shows (by default
 * "<multiple>"), an optional origin-to-value map, and a flag that stays true only while every
 * reported value is set. LAZY_FACTORY builds a fresh instance from a field id for lazily filled
 * maps.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.map.lazy.IFactory;

import java.util.Map;

import javax.annotation.CheckForNull;

public class SpecialModeInfo {

    public static final String MULTIPLE = "<multiple>";

    public static final IFactory<Object, SpecialModeInfo> LAZY_FACTORY = new DefaultFactory();

    private final Object fieldId;

    private String rendererPresentation = MULTIPLE;

    /**
     * This is null when the object is built with the one-argument constructor, so readers must
     * check it.
     */
    private final Map<Object, Object> originToValue;

    private boolean allValuesSetFlag = true;

    public SpecialModeInfo(Object fieldId) {
        this(fieldId, null);
    }

    public SpecialModeInfo(Object fieldId, Map<Object, Object> originToValue) {
        this.fieldId = fieldId;
        this.originToValue = originToValue;
    }

    public void setRendererPresentation(String presentation) {
        this.rendererPresentation = presentation;
    }

    public String getRendererPresentation() {
        return this.rendererPresentation;
    }

    @CheckForNull
    public Map<Object, Object> getOriginToValue() {
        return this.originToValue;
    }

    public Object getFieldId() {
        return this.fieldId;
    }

    public void updateAllValuesAreSet(boolean valueIsSet) {
        // The &= means that once false, the flag stays false. For example, updates of true, false,
        // true leave allValuesAreSet false.
        this.allValuesSetFlag &= valueIsSet;
    }

    public boolean allValuesAreSet() {
        return this.allValuesSetFlag;
    }

    private static class DefaultFactory implements IFactory<Object, SpecialModeInfo> {

        @Override
        public SpecialModeInfo create(Object fieldId) {
            return new SpecialModeInfo(fieldId);
        }

    }

}
