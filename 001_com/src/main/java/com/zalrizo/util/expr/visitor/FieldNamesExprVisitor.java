/*
 * Adds each visited field's identifier, converted with String.valueOf, to the caller's collection,
 * skipping identifiers equal to the excluded one; walking the other nodes is inherited from
 * RecursiveExprVisitor.
 */
package com.zalrizo.util.expr.visitor;

import com.zalrizo.util.expr.IField;

import java.util.Collection;
import java.util.Objects;

/** Visitor adds field names to passed in Collection.
 */
public class FieldNamesExprVisitor extends RecursiveExprVisitor {

    private final Collection<? super String> names;
    private final Object excludedIdentifier;

    public FieldNamesExprVisitor(Collection<? super String> nameSet, Object excludedIdentifier) {
        this.names = nameSet;
        this.excludedIdentifier = excludedIdentifier;
    }

    @Override
    public void visit(IField field) {
        Object identifier = field.getIdentifier();
        // Objects.equals makes a null exclusion skip only null identifiers.
        if (!Objects.equals(identifier, excludedIdentifier)) {
            names.add(String.valueOf(identifier));
        }
    }
}
