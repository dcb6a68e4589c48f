/*
 * Base for passive components; it adds nothing to the shared lifecycle base.
 */
package com.zalrizo.componentrunner;

public abstract class CRAbstractPassiveComponent extends CRAbstractComponent implements ICRPassiveComponent {
    // Nothing here.
}
