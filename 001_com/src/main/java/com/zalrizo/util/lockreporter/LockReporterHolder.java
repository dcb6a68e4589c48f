package com.zalrizo.util.lockreporter;

import java.util.concurrent.locks.Lock;

import javax.annotation.Nonnull;

/**
 * Returns LockReporter object. Linking lock report functionality to the agent is here.
 */
public class LockReporterHolder {
    /** Current reporter instance. */
    private static volatile ILockReporter instance = new LockReporterEmpty();

    /**
     * Specify lock reporter.
     * 
     * @param instanceToSet instance to set.
     */
    public static void setInstance(@Nonnull ILockReporter instanceToSet) {
        // volatile so instrumented code on any thread sees the new reporter on its next
        // getInstance call.
        instance = instanceToSet;
    }

    /**
     * Retrieve a lock reporter object.
     * 
     * @return current lock reporter.
     */
    public static ILockReporter getInstance() {
        // Never returns null while only non-null instances are set; instrumented code calls this
        // and invokes the result directly.
        return instance;
    }

    /** Empty implementation of reporter. */
    private static class LockReporterEmpty implements ILockReporter {
        /*
         * (non-Javadoc)
         * 
         * @see com.zalrizo.util.lockreporter.ILockReporter#onSynchronizedMethodEnter(java.lang.Object, java.lang.Object)
         */
        @Override
        public void onSynchronizedMethodEnter(Object lockObject, Object context) {
            /** does nothing. */
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.zalrizo.util.lockreporter.ILockReporter#onSynchronizedBlockEnter(java.lang.Object, java.lang.Object)
         */
        @Override
        public void onSynchronizedBlockEnter(Object lockObject, Object context) {
            /** does nothing. */

        }

        /*
         * (non-Javadoc)
         * 
         * @see com.zalrizo.util.lockreporter.ILockReporter#onLockMethodCalled(java.util.concurrent.locks.Lock, java.lang.Object)
         */
        @Override
        public void onLockMethodCalled(Lock lock, Object context) {
            /** does nothing. */
        }

    }
}
