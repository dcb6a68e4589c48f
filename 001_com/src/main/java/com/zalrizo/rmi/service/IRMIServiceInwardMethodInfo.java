/*
 * Declares no members of its own and only extends IServiceInwardMethodInfo under a separate type.
 */
package com.zalrizo.rmi.service;

import com.zalrizo.net.service.IServiceInwardMethodInfo;

public interface IRMIServiceInwardMethodInfo extends IServiceInwardMethodInfo
{
}
