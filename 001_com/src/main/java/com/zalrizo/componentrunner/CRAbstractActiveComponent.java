/*
 * Base for active components: act does nothing by default, and warm-up runs a single act call with
 * the given context.
 */
package com.zalrizo.componentrunner;

public abstract class CRAbstractActiveComponent extends CRAbstractComponent implements ICRActiveComponent {
    
    @Override
    public void act(ICRContext context) throws Exception {
    }

    @Override
    protected void warmUpImpl(ICRContext context, CRBlackHole bh)
        throws Exception
    {
        act(context);
    }
}
