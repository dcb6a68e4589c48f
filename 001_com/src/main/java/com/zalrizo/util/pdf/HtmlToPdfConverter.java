package com.zalrizo.util.pdf;

import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.xml.XMLImplemenation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Pipeline: tidy the HTML into a DOM, transform it with an XSL-FO stylesheet, then render the FO
 * with FOP to PDF.
 */
public class HtmlToPdfConverter {
    
    public static void convert(byte[] htmlDocument, String xslStylePath,
            String resultPath) throws ResourceLoaderException, IOException,
            TransformerException, SAXException, ParserConfigurationException {
        convert(new ByteArrayInputStream(htmlDocument), xslStylePath, resultPath);
    }
    
    /**
     * @param htmlPath Path to html template.
     * @param xslStylePath Path to XSL style document (must be a xsl-fo document).
     * @param resultPath Path to store result.
     */
    public static void convert(String htmlPath, String xslStylePath,
                String resultPath) throws IOException, TransformerException, SAXException,
                ParserConfigurationException, ResourceLoaderException {
        
        convert(ResourceLoader.load(htmlPath), xslStylePath, resultPath);
    }


    /**
     * @param htmlStream Stream with html template.
     * @param xslStylePath Path to XSL style document (must be a xsl-fo document).
     * @param resultPath Path to store result.
     */
    public static void convert(InputStream htmlStream, String xslStylePath,
                String resultPath) throws IOException, TransformerException, SAXException,
                ParserConfigurationException, ResourceLoaderException {
        // The order matters: the stylesheet must produce XSL-FO, because renderToPdf feeds its
        // output straight to FOP.
        Document html = parseHtml(htmlStream);
        html = applyStylesheet(html, xslStylePath);
        renderToPdf(html, resultPath);
    }
    

    // parses html data out of html stream (tidies html)
    private static Document parseHtml(InputStream htmlStream) {
        Tidy tidyParser = new Tidy();
        // JTidy repairs malformed HTML into a DOM, so input need not be well-formed XML; a null
        // second argument means no tidied copy is written out.
        return tidyParser.parseDOM(htmlStream, null);
    }
    
    // applies XSL style to the input document
    private static Document applyStylesheet(Document document, String xslStylePath)
            throws TransformerException, IOException, SAXException,
            ParserConfigurationException, ResourceLoaderException {
        
        InputStream xslStream = new ByteArrayInputStream(ResourceLoader.load(xslStylePath));
        Document xslStylesheet = parseXml(xslStream);
        DOMSource xslStylesheetSource = new DOMSource(xslStylesheet);
        Transformer transformer = XMLImplemenation.createTransformerFactory().newTransformer(xslStylesheetSource);
        
        // apply style (htmlDocument -> transformer -> xslFoHtmlDocument)
        DOMSource source = new DOMSource(document);
        DOMResult domResult = new DOMResult();
        transformer.transform(source, domResult);
        return (Document)domResult.getNode();
    }

    // parses xml data out of input stream
    private static Document parseXml(InputStream inputStream)
            throws ResourceLoaderException, SAXException, IOException,
            ParserConfigurationException {
        
        DocumentBuilderFactory factory = XMLImplemenation.createDocumentBuilderFactory(); 
        // Namespace awareness is needed so the xsl: elements are seen as XSLT instructions.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(inputStream);
    }

    // renders document (PDF is generated)
    private static void renderToPdf(Document document, String resultPath)
            throws IOException, SAXException, TransformerException, ResourceLoaderException {

        OutputStream out = null;
        try {
            FopFactory fopFactory = FopFactory.newInstance();
            // step.2: setup user agent
            FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
            
            // step.3: create output object
            out = new ByteArrayOutputStream();
            // create a new Fop object with the given parameters
            Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);
            
            // step.4: create identity transformer
            Transformer transformer = XMLImplemenation.createTransformerFactory().newTransformer();
            // step.5: get reference to the default handler of the Fop object
            ContentHandler defaultHandler = fop.getDefaultHandler();
            SAXResult transformationResult = new SAXResult(defaultHandler);
            DOMSource xslFoHtmlSource = new DOMSource(document);
            transformer.transform(xslFoHtmlSource, transformationResult);
            
            ResourceLoader.save(resultPath, ((ByteArrayOutputStream)out).toByteArray());
        }
        catch (SAXException e) {
            throw e;
        }
        catch (TransformerException e) {
            throw e;
        } catch (ResourceLoaderException e) {
            throw e;
        } finally {
            // Closing the in-memory buffer has no effect; it frees no resources.
            if (out != null) {
                out.close();
            }
        }
    }

}
