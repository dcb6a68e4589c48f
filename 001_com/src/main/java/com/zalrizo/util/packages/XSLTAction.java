/*
 * Rewrites XML files in place with an XSLT stylesheet assembled from the action element. perform
 * resolves the semicolon-separated patterns in file and skips paths matching exclude. For each
 * remaining file it reads the file through openSource and builds a stylesheet with
 * buildStylesheet. It then transforms the file into memory, writes the bytes back and beautifies
 * the result. The private URIResolver sends relative references back through openSource, and the
 * first error ends the action with a printed warning.
 */
package com.zalrizo.util.packages;

import com.zalrizo.util.xml.XMLBeautify;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataUtil;
import com.zalrizo.util.xml.XMLImplemenation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class XSLTAction implements IAction
{
    private static final String XSL_HEADER = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"";
    private static final String XSL_FOOTER = "</xsl:stylesheet>";
    /**
     * Copies every node and attribute unchanged. The action's own templates match more
     * specifically, so by XSLT default priorities they win where they apply, and only the nodes
     * they target change.
     */
    private static final String IDENTITY_TEMPLATE = "\t<xsl:template match=\"@*|node()\" >\n"
                                                        + "\t\t<xsl:copy>\n"
                                                        + "\t\t\t<xsl:apply-templates select=\"@*|node()\" />\n"
                                                        + "\t\t</xsl:copy>\n"
                                                        + "\t</xsl:template>";

    static
    {
        XMLDataUtil.adjustXMLValidCharacters();
    }

    public void initialize(XMLData params)
    {
    }

    public void perform(XMLData context)
    {
        try
        {
            String[] fileMasks = context.getAttributeStringValue("file").split(";");
            // exclude is an optional regular expression tested with matches(), so it must match
            // the whole absolute path; case is ignored.
            String exceptFilesRegex = context.getAttributeStringValue("exclude", null);
            Pattern pattern = exceptFilesRegex != null ? Pattern.compile(exceptFilesRegex, Pattern.CASE_INSENSITIVE) : null;

            ResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();

            for (String fileMask : fileMasks)
            {
                Resource[] resources = resourceResolver.getResources(fileMask);
                for (Resource resource : resources)
                {
                    File file = resource.getFile();

                    String filePathAbsolute = file.getAbsolutePath();

                    // skip excluded files
                    if (pattern != null && pattern.matcher(filePathAbsolute).matches())
                    {
                        System.out.println("\t\tSkipping file " + filePathAbsolute);
                        continue;
                    }

                    System.out.println("\t\tApplying XSLT transformations to file " + filePathAbsolute);

                    Source source = openSource(filePathAbsolute);

                    String xslText = buildStylesheet(context, filePathAbsolute);
                    StreamSource xslt = new StreamSource(new StringReader(xslText));

                    // Output goes to memory first because the source file is still being read
                    // during the transform. The file is overwritten only after the transform
                    // finishes.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    // A new factory is made for each file, with the resolver set so xsl:include,
                    // xsl:import and document() hrefs go through openSource.
                    TransformerFactory factory = XMLImplemenation.createTransformerFactory();
                    factory.setURIResolver(new URIResolver());
                    Transformer transformer = factory.newTransformer(xslt);
                    // With US-ASCII output, characters outside ASCII are written as character
                    // references.
                    transformer.setOutputProperty(OutputKeys.ENCODING, "US-ASCII");
                    transformer.transform(source, new StreamResult(out));

                    try (FileOutputStream fos = new FileOutputStream(filePathAbsolute))
                    {
                        fos.write(out.toByteArray());
                    }

                    System.out.println("\t\tBeautifying XML file " + filePathAbsolute);
                    XMLBeautify.XMLByPathBeautify(XMLBeautify.Operation.beautify, new File(filePathAbsolute), true);
                }
            }
        }
        catch (Exception exc)
        {
            System.out.println("WARNING: " + exc.getMessage());
        }
    }

    /**
     * Assembles the stylesheet in this order: the header, then every action attribute whose name
     * contains a colon, such as xmlns:p="urn:x", so that prefixes used in templates are declared.
     * Next come the closing >, two variables, each child element serialized, the identity template
     * and the footer.
     */
    private static String buildStylesheet(XMLData context, String fileForName)
    {
        StringBuilder result = new StringBuilder();
        result.append(XSL_HEADER);
        for (XMLData.XMLAttrNameValuePair attribute : context.getAttributeList())
        {
            String name = attribute.getKey();
            if (name.contains(":"))
            {
                result.append(" ").append(name).append("=\"").append(attribute.getValue()).append("\"");
            }
        }
        // After the start tag, currentPath and currentFileName are declared as single-quoted XPath
        // string literals; for /data/app.xml the second is app.xml.
        result.append(">");

        // current file path and name
        result.append("<xsl:variable name=\"currentPath\" select=\"'" + fileForName + "'\" />");
        result.append("<xsl:variable name=\"currentFileName\" select=\"'" + new File(fileForName).getName() + "'\" />");

        Iterator<XMLData> iterChildren = context.getChildElements();
        while (iterChildren.hasNext())
        {
            XMLData child = iterChildren.next();
            result.append(child.stringValue(true, false));
        }
        result.append(IDENTITY_TEMPLATE);
        result.append(XSL_FOOTER);
        return result.toString();
    }

    private static Source openSource(String filePath) throws IOException
    {
        // A colon at index 1 marks a drive-letter path such as C:\conf\a.xml; that or a leading
        // slash is tried as a local file first. Otherwise, a path with no colon is read from the
        // classpath, and one with a colon, such as file:/x.xml, is opened as a URL.
        int colonIndex = filePath.indexOf(':');
        if (colonIndex == 1 || filePath.startsWith("/"))
        {
            File f = new File(filePath);
            if (f.exists())
            {
                return new StreamSource(f);
            }
        }
        if (colonIndex < 0)
        {
            ClassPathResource classPathResource = new ClassPathResource(filePath);
            // The path is passed as the system id so relative references inside the document have
            // a base.
            return new StreamSource(classPathResource.getInputStream(), filePath);
        }
        else
        {
            return new StreamSource(new URL(filePath).openStream(), filePath);
        }
    }

    private static class URIResolver implements javax.xml.transform.URIResolver
    {


        public Source resolve(String href, String base) throws TransformerException
        {
            try
            {
                // With no base, as for the stylesheet built from a string, or no slash in base,
                // lastSlash is -1 and href is used unchanged.
                int lastSlash = base == null ? -1 : base.lastIndexOf('/');
                // For example, base file:/conf/main.xsl and href part.xsl give
                // file:/conf/part.xsl, which openSource opens as a URL.
                return openSource(lastSlash < 0 ? href : base.substring(0, lastSlash + 1) + href);
            }
            catch (IOException e)
            {
                throw new TransformerException(e);
            }
        }

    }

}
