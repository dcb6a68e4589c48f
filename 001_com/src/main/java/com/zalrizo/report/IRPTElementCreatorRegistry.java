/*
 * Registry of element factories that are registered, and then removed, looked up and tested by
 * spec class. It can also be counted, can list its spec classes, and can build a report element
 * from a spec.
 */
package com.zalrizo.report;

public interface IRPTElementCreatorRegistry {

    public IRPTElement createReportElement(IRPTElementSpec elementSpec) throws RPTReportCreationException;

    public void registerElementFactory(IRPTElementCreator elementCreator);

    public void unregisterElementFactory(Class elementSpecClass);

    public int getRegisteredElementFactoryCount();

    public IRPTElementCreator getElementFactory(Class elementSpecClass);

    public Class[] getRegisteredElementSpecClasses();

    public boolean isElementFactoryRegisteredFor(Class elementSpecClass);

}
