/*
 * Timeout that can be armed, disarmed and rearmed again and again on one instance.
 */
package com.zalrizo.util.warden.reusable;

public interface IReusableWarden {

    void start();

    void stop();

    void restart();

}
