/*
 * Represents one news message from the CSP: the header described below is stripped, and the source
 * code, a sequence number and the remaining text are kept. A message can arrive in parts. The
 * first part is built normally and later parts are appended with addDataFrom, while
 * isLastPartPresent reports whether the text ends with '}'. prepareData parses complete "FD0" text
 * into tag-keyed ICLField objects, which getField and getFields then read.
 */
package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.comstock.IField;
import com.zalrizo.util.comstock.INewsMessage;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.StringTokenizer;

public class ICLNewsMessage extends ICLMessage implements INewsMessage
{
/*
Each message begins with additional bytes sent by the CSP:
Off Len Desc
 0  3   CSP source
 3  4   Sequence number
 7  1   Extended Intelligence Field
 8  1   An instruction byte telling if the full message follows
 */

    protected static final int SRC_START_INDEX = 0;
    protected static final int SRC_LEN = 3;
    /**
     * With the offsets in the header comment these evaluate to: 3 for the sequence, 7 for both the
     * intelligence byte and the block byte, 8 for the instruction byte, 9 for first-part data and
     * 8 for later-part data.
     */
    protected static final int SEQ_INDEX = SRC_START_INDEX + SRC_LEN;
    protected static final int EIF_INDEX = SEQ_INDEX + 4;
    protected static final int BLK_INDEX = EIF_INDEX;
    protected static final int INSTRUCTION_BYTE_INDEX = BLK_INDEX + 1;
    protected static final int BLK_INDEX_EXTENDED = BLK_INDEX + 7;
    protected static final int START_DATA = INSTRUCTION_BYTE_INDEX + 1;
    protected static final int START_DATA_SUBSEQ = INSTRUCTION_BYTE_INDEX;
    protected static final int START_DATA_EXTENDED = BLK_INDEX_EXTENDED + 3;
    protected static final int START_DATA_EXTENDED_SUBSEQ = BLK_INDEX_EXTENDED + 2;

    public ICLNewsMessage(int messageId, byte[] data)
    {
        super(messageId, data);
        source_ = new String(data, SRC_START_INDEX, SRC_LEN);

        // Weights the four raw byte values by powers of 62 (238328 is 62 cubed, 3844 is 62
        // squared). Byte values 1, 2, 3 and 4 give 238328 + 7688 + 186 + 4 = 246206.
        seqNumber_ = data[SEQ_INDEX] * 238328 + data[SEQ_INDEX + 1] * 3844 +
                     data[SEQ_INDEX + 2] * 62 + data[SEQ_INDEX + 3];

        // When this byte equals 127, neither branch runs and data_ keeps the whole array, header
        // included.
        if (data[EIF_INDEX] != 127) // Extended not present
        {
            // A space means a first part: nine header bytes are dropped and completeness is read
            // from the last byte. Any other value drops eight bytes and leaves lastPartPresent_
            // false. A first part must therefore be at least 10 bytes long, or the last-byte read
            // throws.
            if (data[BLK_INDEX] == ' ')
            {
                data_ = new byte[data.length - START_DATA];
                System.arraycopy(data, START_DATA, data_, 0, data.length - START_DATA);
                lastPartPresent_ = data_[data_.length - 1] == '}';
            }
            else
            {
                data_ = new byte[data.length - START_DATA_SUBSEQ];
                System.arraycopy(data, START_DATA_SUBSEQ, data_, 0, data.length - START_DATA_SUBSEQ);
            }
        }
    }

    /**
     * Appends the next part's already stripped data and takes completeness from that part's last
     * byte. A part with no data changes nothing.
     */
    public void addDataFrom(ICLNewsMessage nextMsg)
    {
        if (nextMsg.getData() != null && nextMsg.getData().length > 0)
        {
            byte[] newData = data_;
            data_ = new byte[newData.length + nextMsg.getData().length];

            System.arraycopy(newData, 0, data_, 0, newData.length);
            System.arraycopy(nextMsg.getData(), 0, data_, newData.length, nextMsg.getData().length);

            lastPartPresent_ = nextMsg.getData()[nextMsg.getData().length - 1] == '}';
        }
    }

    /**
     * Returns false when the source is not "FD0" or the text is not yet complete. Each "FD0" call
     * parses again and replaces fields_.
     */
    public boolean prepareData()
    {
        if ("FD0".equals(source_))
        {
            fields_ = (new FD0FeedParser()).parseData(getStringData());
        }
        return fields_ != null;
    }

    public IField getField(int tag)
    {
        return fields_ == null ? null : (IField)fields_.get(tag);
    }

    public IField[] getFields()
    {
        return fields_ == null ? null : (IField[])fields_.values().toArray(new IField[fields_.size()]);
    }

    public boolean isLastPartPresent()
    {
        return lastPartPresent_;
    }

    public String getSource()
    {
        return source_;
    }

    public long getSeqNumber()
    {
        return seqNumber_;
    }

    ////////////////////////////////////////////////////////////////////////////
    protected String source_;
    protected long seqNumber_;
    protected boolean lastPartPresent_;
    protected IntToObjectHashMap fields_;

    protected class FD0FeedParser
    {
        // Reads the text before the first comma, the text from there up to '/',
        // and the '|' separated codes that follow the first '{'.
        public IntToObjectHashMap parseData(String data)
        {
            if (data == null || data.length() < 1)
                return null;

            // check if message is complete
            if (!isLastPartPresent())
                return null;

            IntToObjectHashMap fieldsMap = new IntToObjectHashMap();

            // For "AB,XYZ/rest{...", the text "AB" before the comma is stored under tag 114, and
            // "XYZ", between the comma and the first '/', under tag 0.
            int ind = data.indexOf(",");

            String dateInfo = data.substring(0, ind);

            ind = data.indexOf(",") + 1;
            int tmp = data.indexOf("/");
            String id = data.substring(ind, tmp);

            // set
            fieldsMap.put(0, new ICLField(0, id));
            fieldsMap.put(114, new ICLField(114, dateInfo));

            // parse rest
            data = data.substring(data.indexOf("{") + 1);
            // Only the text after the first '{' is split on '|'. StringTokenizer skips empty
            // tokens, so each token has at least one character.
            StringTokenizer st = new StringTokenizer(data, "|");
            while (st.hasMoreTokens())
            {
                data = st.nextToken();
                ICLField f = null;
                switch (data.charAt(0))
                {
                    case 'L':
                        try
                        {
                            // For example, "L42" stores 42 under tag 593; a token that does not
                            // parse as an integer is dropped.
                            f = new ICLField(593, Integer.parseInt(data.substring(1)));
                        }
                        catch (NumberFormatException e)
                        {
                        }
                        break;

                    case '6':
                        // The second character selects ISIN or SEDOL, and the value starts at
                        // index 3, so "6I:X1" gives "X1". Other second characters store nothing.
                        switch (data.charAt(1))
                        {
                            case 'I' :
                                f = new ICLField(ICL.ISIN, data.substring(3));
                                break;

                            case 'S':
                                f = new ICLField(ICL.SEDOL, data.substring(3));
                                break;
                        }
                        break;

                        case 't' :
                            f = new ICLField(ICL.PRIMARY_EXCHANGE, data.substring(1));
                            break;
                }

                // Unrecognised tokens leave f null and add nothing; for a repeated tag, the last
                // value wins.
                if (f != null)
                    fieldsMap.put(f.getTag(), f);

            }

            return fieldsMap;
        }

    }

}
