package com.zalrizo.report.distribution.adapters.eventservice;

/**
 * Layer of interfaces abstracting distributed report using event service.
 */
interface IRPTESEventListenerAdapter {

}
