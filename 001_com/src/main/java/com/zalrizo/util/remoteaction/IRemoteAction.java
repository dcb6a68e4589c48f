package com.zalrizo.util.remoteaction;

/**
 * Responsible for performing specific task.
 * 
 * @param <Spec>
 *            remote action specification frame
 */
public interface IRemoteAction<Spec extends IRemoteActionSpec>
{
    /**
     * Receives the spec given to performAction; any exception reaches that caller unchanged.
     */
    public void perform(Spec spec) throws Exception;
}
