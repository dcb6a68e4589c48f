package com.zalrizo.util;

import java.io.FileDescriptor;
import java.security.Permission;

/**
 * Facilitates intercepting application attempt to shutdown the VM
 * and use Thread's stack tracing capability to find out who is
 * causing such a nasty intrusion.
 */

public class ExitTrackingSecurityManager extends SecurityManager {
    public ExitTrackingSecurityManager() {
        // Announces installation so that exit tracing can be seen to be active.
        System.out.println(getClass() + " - installed!!!");
    }

    @Override
    public void checkExit(int status) {
        // Only logs the caller's stack; the exit still proceeds because nothing is thrown.
        new Exception("====System.exit(" + status + ") was called.====").printStackTrace();
    }

    /**
     * Empty overrides grant every permission, so only exit calls are observed.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkRead(String file) {
    }

    @Override
    public void checkRead(FileDescriptor fd) {
    }

    @Override
    public void checkRead(String file, Object context) {
    }
}
