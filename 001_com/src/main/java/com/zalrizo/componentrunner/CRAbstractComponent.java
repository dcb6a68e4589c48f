/*
 * Base component that holds the lifecycle state and fixes the public initialize, uninitialize and
 * warm-up steps, leaving subclasses only the protected Impl hooks. Each public step stores
 * whatever state its hook returns and hands that same state back to the caller. The default hooks
 * report READY on initialize and UNINITIALIZED on uninitialize, and do nothing on warm-up.
 */
package com.zalrizo.componentrunner;

import java.util.List;

public abstract class CRAbstractComponent implements ICRComponent {
    
    /**
     * Starts as UNINITIALIZED, so the runner's initialization passes call initialize on a new
     * component.
     */
    private CRComponentState state_ = CRComponentState.UNINITIALIZED;
    
    @Override
    public final CRComponentState initialize(ICRContext context, List<ICRComponent> deps)
        throws Exception
    {
        setState(initializeImpl(context, deps));
        return getComponentState();
    }
    
    /**
     * Returning WAITING_FOR_DEPENDENCIES instead of READY makes the runner call initialize again
     * on its next pass.
     */
    protected CRComponentState initializeImpl(ICRContext context, List<ICRComponent> deps)
        throws Exception
    {
        return CRComponentState.READY;
    }

    @Override
    public final CRComponentState getComponentState() {
        return state_;
    }

    private final void setState(CRComponentState state) {
        this.state_ = state;
    }

    @Override
    public final CRComponentState uninitialize(ICRContext context)
        throws Exception
    {
        setState(uninitializeImpl(context));
        return getComponentState();
    }
    
    protected CRComponentState uninitializeImpl(ICRContext context)
        throws Exception
    {
        return CRComponentState.UNINITIALIZED;
    }

    @Override
    public final void warmUp(ICRContext context, CRBlackHole bh)
        throws Exception
    {
        warmUpImpl(context, bh);
    }
    
    protected void warmUpImpl(ICRContext context, CRBlackHole bh)
        throws Exception
    {
    }
}
