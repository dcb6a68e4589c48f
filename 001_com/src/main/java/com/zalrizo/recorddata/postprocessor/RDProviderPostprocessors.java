package com.zalrizo.recorddata.postprocessor;

import com.zalrizo.recorddata.IRDProviderPostprocessor;
import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityForProvider;
import com.zalrizo.recorddata.IRDRecordFieldChecker;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.xml.XMLData;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * An aggregating <code>IRDProviderPostprocessor</code>.  This implementation reads
 * the collection of post processors described in the supplied configuration
 * and adheres to the {@link IRDProviderPostprocessor} interface by invoking
 * all post processors of the collection in sequence.  The post processors are
 * configured in a 'PostProcessors' section of the XMLData using the following sample:<pre>
 *   &lt;PostProcessors&gt;
 *     &lt;PostProcessor implClass="com.example.Processor1"/&gt;
 *     &lt;PostProcessor implClass="com.example.Processor2" param="special"/&gt;
 *     .
 *     .
 *  &lt;/PostProcessors&gt;</pre>
 * <p>
 * The <code>implClass</code> attribute denotes the implementation class, which must conform to the
 * {@link IRDProviderPostprocessor} interface.  If it also implements
 * {@link com.zalrizo.util.IInitializable}, it is initialized with its
 * <code>PostProcessor</code> element.</p>
 * <p>
 * If a <code>String</code>-accepting constructor is available in the implClass
 * and an optional <code>param</code> attribute is supplied, then the post
 * processor is constructed with the <code>param</code> value; otherwise the
 * default constructor is used.</p>
 * 
 * @see com.zalrizo.recorddata.IRDProviderPostprocessor
 */
public class RDProviderPostprocessors implements IRDProviderPostprocessor {
    /// <constant value="PostProcessors" />
    private static final String POST_PROCESSORS_TAG = "PostProcessors";
    /// <constant value="PostProcessor" />
    private static final String POST_PROCESSOR_TAG  = "PostProcessor";
    
    /// <constant value="implClass" />
    private static final String IMPL_CLASS_ATTR = "implClass";
    /// <constant value="param" />
    private static final String PARAM_ATTR      = "param";

    /// <member  access="private" type="IRDProviderPostprocessor []" />
    private final IRDProviderPostprocessor[] postProcessors;

    /**
     * Empty collection, so initialize and process do nothing and the empty-collection warning is
     * logged.
     */
    public RDProviderPostprocessors() {
        postProcessors = new IRDProviderPostprocessor[0];
        logConfiguration();
    }
    
    /**
     * Primary Constructor taking the location of an <code>XMLData</code> specification to
     * define the post processor collection configuration.
     * 
     * @param jxPath <code>String</code> URL of the post processor 
     * specification.
     */
    public RDProviderPostprocessors(final String jxPath) {
        // Raw list filled in configuration order; process and initialize later call the post
        // processors in this same order.
        final ArrayList collection = new ArrayList();

        // Any failure, including a missing section, an unknown class or a failing constructor,
        // ends the loop; post processors built before the failure are kept.
        try {
            final XMLData cfg = XMLData.valueOfUrlWithException(jxPath);
            // Passing false here and dereferencing myData without a null check means a missing
            // section surfaces as an exception caught below.
            final XMLData myData = cfg.getDocumentPart(POST_PROCESSORS_TAG, false);
            
            for (final XMLData xmlData : myData.getChildrenByTagName(POST_PROCESSOR_TAG)) {
                final String   implClass = xmlData.getAttributeStringValue(IMPL_CLASS_ATTR);
                final String   param     = xmlData.getAttributeStringValue(PARAM_ATTR, null);

                final Class              ppClass       = Class.forName(implClass); 
                Constructor              paramConstr   = null;
                // The String constructor is looked up only when a param attribute is present;
                // without one, the default constructor is always used.
                if (param != null) {
                    try {
                        // A missing String constructor is ignored, so the no-argument constructor
                        // is used and the param value is dropped.
                        paramConstr = ppClass.getConstructor(new Class[] {String.class});
                    }
                    catch (final NoSuchMethodException noucs) {
                    }
                }
                // A class that does not implement the interface throws ClassCastException here,
                // which aborts loading of the remaining entries.
                final IRDProviderPostprocessor post = paramConstr == null ? (IRDProviderPostprocessor)ppClass.newInstance() :
                                                                            (IRDProviderPostprocessor)paramConstr.newInstance( new Object[] { param } );

                // Initialization receives the PostProcessor element itself, so any extra
                // attributes on it are visible to the post processor.
                if (post instanceof IInitializable) {
                    ((IInitializable)post).initialize(xmlData);
                }
                collection.add(post);
            }
        }
        catch (final Throwable t) {
            // Failures are only logged as a warning and construction continues, so a bad entry
            // never stops the owning provider from starting.
            GlobalSystem.getLogFacility().warning().write("RDProviderPostprocessors(...) exception: " + t);
        }

        // The array is fixed after construction; later calls never see configuration changes.
        postProcessors = (IRDProviderPostprocessor[])collection.toArray(new IRDProviderPostprocessor[collection.size()]);
        
        logConfiguration();
    }
    /**
     * Logs initialization activity
     */
    private void logConfiguration() {
        GlobalSystem.getLogFacility().info().write(this);
        // An empty collection is legal but usually means a configuration error, hence the warning
        // rather than an exception.
        if (postProcessors.length == 0) {
            GlobalSystem.getLogFacility().warning().write("RDProviderPostprocessors is initalized with no post processors in collection");            
        }
    }
    
    /**
     * Performs any necessary initialization.
     * 
     * @param targetFacility <code>IRDRecordFacilityForProvider</code>.
     */
    @Override
    public void initialize(final IRDRecordFacilityForProvider targetFacility) {
        for (final IRDProviderPostprocessor postProcessor : postProcessors) {
            postProcessor.initialize(targetFacility);
        }
    }
    
    /**
     * Performs post processing.
     * 
     * @param target <code>IRDRecord</code>.
     */
    @Override
    public void process(final IRDRecord target, final IRDRecordFieldChecker fieldChecker) {
        for (final IRDProviderPostprocessor postProcessor : postProcessors) {
            postProcessor.process(target, fieldChecker);
        }
    }
    /**
     * Generates a string representation of this object.
     * 
     * @return <code>String</code>.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("\nRDProviderPostprocessors {\n");
        for (final IRDProviderPostprocessor postProcessor : postProcessors) {
            builder.append("  ")
                   .append(postProcessor)
                   .append("\n");

        }
        builder.append("} //RDProviderPostprocessors");
        return builder.toString();
    }
}
