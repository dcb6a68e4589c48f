/*
 * Merges DTD declarations. Both inputs are parsed into XMLDtd models, and each element and
 * attribute declaration of the patch is added to the original's model. The combined model is then
 * serialized back to bytes. format and revert return their input unchanged.
 */
package com.zalrizo.directory.impl.plugin;

import com.zalrizo.util.IErrorHandler;
import com.zalrizo.util.xml.dtd.XMLDtd;
import com.zalrizo.util.xml.dtd.XMLDtdAttributeDecl;

import java.util.Iterator;

public class DTDFilePatcher implements IFilePatcher{

    @Override
    public byte[] patch(byte[] originFile, byte[] file, IErrorHandler<Exception> errorHandler) {
        // Bytes become text with the platform default charset. Because errorHandler is never
        // called here, any exception from parsing reaches the caller.
        XMLDtd dtd = XMLDtd.valueOf(new String(originFile));
        XMLDtd patchDtd = XMLDtd.valueOf(new String(file));
        Iterator<String> i = patchDtd.makeElementList();
        while(i.hasNext()) {
            String element = i.next();
            // Elements are added in the order the patch's element list yields them, each with the
            // patch's content model.
            dtd.addElementDecl(element
                    , patchDtd.getElementDeclaration(element).getContentModel());
            Iterator<String> ii = patchDtd.getAttributeList(element);
            while(ii.hasNext()) {
                String attributeName = ii.next();
                XMLDtdAttributeDecl d = patchDtd.getAttributeDeclaration(
                        element
                        , attributeName);
                // Type, options, default value and the fixed and required flags are all copied, so
                // the added attribute declaration mirrors the patch's.
                dtd.addAttributeDecl(element, attributeName,
                        d.getAttributeType(), d.getOptions(),
                        d.getDefaultValue(), d.isFixed(), d.isRequired());
            }

        }
        // The output is the merged model re-rendered by XMLDtd, so its layout follows that
        // rendering rather than the input text.
        return dtd.stringValue(false).getBytes();
    }

    @Override
    public byte[] format(byte[] file) throws Exception {
        return file;
    }

    @Override
    public byte[] revert(byte[] file) throws Exception {
        return file;
    }
}
