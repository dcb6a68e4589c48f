package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.engine.ELTEngineUtil;

public final class ELTMessageFieldsUtils {

    /**
     * Each argument must be an ELTMessage or an ELTFieldGroup. Anything else fails with
     * ClassCastException.
     */
    public static void copyFields( IELTMessageFields from, IELTMessageFields to ){
        ELTFieldGroup fromGroup;
        if( from instanceof ELTMessage )
            fromGroup = ( (ELTMessage)from ).getFields();
        else
            fromGroup = (ELTFieldGroup)from;
        ELTFieldGroup toGroup;
        if( to instanceof ELTMessage )
            toGroup = ( (ELTMessage)to ).getFields();
        else
            toGroup = (ELTFieldGroup)to;
        toGroup.addFieldsFromGroup( fromGroup );
    }

    /**
     * Null is ignored. Types other than ELTMessage and ELTFieldGroup are rejected.
     */
    public static void removeSessionCriticalFields( IELTMessageFields fields ) {
        if ( fields instanceof ELTMessage )
            ELTEngineUtil.removeSessionCriticalFields( ((ELTMessage)fields).getFields() );
        else if ( fields instanceof ELTFieldGroup)
            ELTEngineUtil.removeSessionCriticalFields( (ELTFieldGroup)fields );
        else
            if ( null != fields )
                throw new IllegalArgumentException( "Not supported for " + fields.getClass().getSimpleName() );
    }

    /**
     * Builds reply routing for the first message by swapping sender and target fields taken from
     * the second. Fields unset in the second message are left untouched in the first.
     */
    public static void copyRelevantHeaderFields( IELTMessageFields first, IELTMessageFields second ) {
        //copies the second message's routing header fields into the first one with sides swapped
        //TargetCompID (56) - first message, SenderCompID (49) - second message
        copyField( first, 56, second, 49 );
        //SenderCompID (49) - first message, TargetCompID (56) - second message
        copyField( first, 49, second, 56 );
        //TargetSubID (57) - first message, SenderSubID (50) - second message
        copyField( first, 57, second, 50 );
        //SenderSubID (50) - first message, TargetSubID (57) - second message
        copyField( first, 50, second, 57 );
        //DeliverToCompID (128) - first message, OnBehalfOfCompID (115) - second message
        copyField( first, 128, second, 115 );
        //OnBehalfOfCompID (115) - first message, DeliverToCompID (128) - second message
        copyField( first, 115, second, 128 );
        //DeliverToSubID (129) - first message, OnBehalfOfSubID (116) - second message
        copyField( first, 129, second, 116 );
        //OnBehalfOfSubID (116) - first message, DeliverToSubID (129) - second message
        copyField( first, 116, second, 129 );
    }

    /**
     * Copies only when the source field is set, so existing values in the target survive.
     */
    private static void copyField( IELTMessageFields first, int firstFieldNum, IELTMessageFields second, int secondFieldNum ){
        if( second.isFieldSet( secondFieldNum ) )
            first.setStringFieldValue( firstFieldNum, second.getStringFieldValue( secondFieldNum ) );
    }
}
