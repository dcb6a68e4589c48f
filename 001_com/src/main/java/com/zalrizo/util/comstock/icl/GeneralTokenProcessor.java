package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.comstock.ComStockException;
import com.zalrizo.util.comstock.IFieldProvider;
import com.zalrizo.util.dataloader.Tokenizer;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Processes quotes that have default ICL messages syntax: each data field
 * is separated by LEFT_FIGURE ('{') character and boundary characters
 * are LEFT_FIGURE & RIGHT_FIGURED ('{' & '}') characters. 
 *
 */
public class GeneralTokenProcessor {
    
    /** date string in MMDDYY format */
    protected SimpleDateFormat csDateFormat_MMDDYY = new SimpleDateFormat("MMddyy");
	
    /**
     * Tokenizes the <code>data</code> argument and passes each token, paired
     * with the field id at the same position, to the field provider.
     * @param csFields_ field ids in the order their values appear in the message
     * @param data the ICL message to process.
     * @param fieldProvider provider where values for quoted fields are written.
     */
    public void process(int[] csFields_, String data, IFieldProvider fieldProvider) throws ComStockException {
       
        // If the data has no '{', start is -1 and the substring below begins at index 0, so
        // everything up to the last '}' is tokenized.
        int start = data.indexOf((char)ICL.LEFT_FIGURED_BRACE);
        int end = data.lastIndexOf((char)ICL.RIGHT_FIGURED_BRACE);
        // Without a closing '}', the message runs to the end of the string.
        if (end < 0) end = data.length();
        Tokenizer tz = new Tokenizer(data.substring(start+1, end), "{");
        int i = 0;
        while (tz.hasMoreTokens()) {
            String token = tz.nextToken();
            // Tokens beyond the end of csFields_ are still passed on to the provider, with field
            // id -1, through the default branch.
            int fieldId = (i < csFields_.length ? csFields_[i] : -1);
            switch (fieldId) {
            
            case ICL.EXP_DATE:               
                try {
                    fieldProvider.setField(new ICLField(fieldId, csDateFormat_MMDDYY.parse(token)));
                } catch (ParseException e) {
                    // unparseable dates are skipped without setting the field
                } 
                break;
                 
            case ICL.DIVISOR_IND:
                try {
                    // The divisor indicator is hexadecimal: "1F" becomes 31. Anything that does
                    // not parse is stored as -1, so the field is always set.
                    fieldProvider.setField(new ICLField(fieldId, Integer.parseInt(token, 16)));
                } catch (NumberFormatException e) {         
                    fieldProvider.setField(new ICLField(fieldId, -1));
                }
                break;
                       
            default:
                fieldProvider.setField(new ICLField(fieldId, token));
                break;               
            }
            i++;            
        }
    }    
}
