/*
 * Singleton compound exporter that writes event data as XML. It is created lazily, with tree
 * events mapped to the tree exporter and a fallback for unregistered event types.
 */
package com.zalrizo.report.converter.xml;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.converter.IRPTEventDataExporter;
import com.zalrizo.report.converter.RPTCompoundEventDataExporter;
import com.zalrizo.report.converter.xml.tree.RPTXmlTreeEventDataExporter;
import com.zalrizo.report.tree.event.RPTTreeEvent;

import java.io.IOException;
import java.io.Writer;

public class RPTXmlEventDataExporter extends RPTCompoundEventDataExporter {

   /**
    * Double-checked locking: the volatile flag is written only after instance is set, so a thread
    * that sees it true also sees the instance.
    */
   public static RPTXmlEventDataExporter getInstance(){
       if(!initialized){
           synchronized(RPTXmlEventDataExporter.class){
               if(!initialized){
                   initialize();
               }
           }
       }
       return instance;
   }

   protected IRPTEventDataExporter createDefaultExporter() {
       return new IRPTEventDataExporter() {
           public void exportEventData(RPTEvent event, Writer out) throws IOException {
               // Emits an XML comment naming the event class, so the output stays XML instead of
               // the export failing.
               out.write("<!--Exporter for " + event.getClass().getName() +  " isn't registered-->");
           };
       };
   }

   private RPTXmlEventDataExporter(){
       super();
   }

    private static void initialize(){
        if(initialized){
            throw new IllegalStateException("Already initialized.");
        }
        instance = new RPTXmlEventDataExporter();
        instance.registerEventExporter(RPTTreeEvent.class, new RPTXmlTreeEventDataExporter());
        initialized = true;
    }

   private static volatile boolean initialized;
   private static RPTXmlEventDataExporter instance;
}
