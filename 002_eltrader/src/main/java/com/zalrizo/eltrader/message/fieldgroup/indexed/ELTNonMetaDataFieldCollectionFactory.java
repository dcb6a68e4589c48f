/*
 * Picks the non-metadata field collection for an indexed field group: the shared empty singleton
 * unless the metadata is message metadata, an insertion-ordered collection when pass-through is
 * enabled, otherwise an unordered collection over the request, report or common index chosen by
 * message type.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.engine.ELTPassThroughController;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;

class ELTNonMetaDataFieldCollectionFactory
{
    public static IELTNonMetaDataFieldCollection create(ELTIndexedFieldGroup fg)
    {
        ELTIndexedFieldGroupMetaData metadata = fg.getMetadata();


        // A null metadata also fails instanceof, so it gets the empty singleton too.
        if (!(metadata instanceof ELTIndexedMessageMetaData))
        {
            return ELTNonMetaDataFieldCollectionEmpty.Instance_;
        }
        
        IELTNonMetaDataFieldCollection collection;
        
        ELTIndexedMessageMetaData messageMetadata = (ELTIndexedMessageMetaData)metadata;

        if (ELTPassThroughController.getInstance().isEnabled()) 
        {
            collection = new ELTNonMetaDataFieldCollectionOrdered(fg);
        } 
        else {
            ELTNonMetaDataFieldCollectionIndex index;
            String messageType = messageMetadata.getMessageType();
            // Request is tested first, so a type matching both tests gets the request index.
            if (ELTUtilityFunctions.isRequestMessageType(messageType))
            {
                index = ELTNonMetaDataFieldCollectionIndex.getRequestIndex();
            }
            else
            if (ELTUtilityFunctions.isReportMessageType(messageType))
            {
                index = ELTNonMetaDataFieldCollectionIndex.getReportIndex();
            }
            else
            {
                index = ELTNonMetaDataFieldCollectionIndex.getCommonIndex();
            }

            collection = new ELTNonMetaDataFieldCollectionUnordered(fg, index);
        }

        return collection;
    }
}
