package com.zalrizo.util.remoteaction;

import java.io.Serializable;

/**
 * Base remote action specification frame. Should avoid using non-serializable or transient fields as it can be distributed among remote VMs what can lead to
 * malfunction.
 */
public interface IRemoteActionSpec extends Serializable
{

}
