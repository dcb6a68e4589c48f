/*
 * A single no-argument hook for reacting to a database failover.
 */
package com.zalrizo.util.data.failoverdb;

public interface ISQLFailoverHandler {
    void handleFailover();
}
