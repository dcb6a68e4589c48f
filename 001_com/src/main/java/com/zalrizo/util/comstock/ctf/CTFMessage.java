/*
 * Holds one message as tagged fields, kept both as an ordered array and as a tag-to-field map. The
 * array sets the order for serialising, and the map answers lookups by tag. The first constructor
 * wraps a message read from the connection, keeping its raw text and reading the query tag from
 * its fields. The second builds an outgoing message from a field array and a given query tag. Both
 * output forms join fields as tag=value pairs separated by '|'.
 */
package com.zalrizo.util.comstock.ctf;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.comstock.IField;
import com.zalrizo.util.comstock.IMessage;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class CTFMessage implements IMessage {

	/**
	 * Zero when a parsed message has no query-tag field; the session's reader sends zero-tag
	 * messages to the quote listeners instead of to a waiting request.
	 */
	protected long queryTag_;
	protected IntToObjectHashMap tagToFieldMap_ = new IntToObjectHashMap();
	protected IField[] fields_;
	/**
	 * Raw text of a parsed message; when set, toString returns it unchanged instead of rebuilding
	 * from fields.
	 */
	protected String message_;
	protected static final SimpleDateFormat DATE_FORMAT_MMDDYY = new SimpleDateFormat("MMddyy");

	public CTFMessage(IntToObjectHashMap tagToFieldMap, IField[] fields, String message) {
		tagToFieldMap_ = tagToFieldMap;
		fields_ = fields;
		message_ = message;
		
		// The query tag comes from the field's value, so a parsed message keeps whatever tag the
		// sender put in it.
		IField idField = (IField)tagToFieldMap_.get(CTF.TOKEN_QUERY_TAG);
		if (idField == null) {
			queryTag_ = 0;
		} else {
			queryTag_ = idField.getValue().longValue();
		}
	}

	public CTFMessage(long idQuery, IField[] fields) {
		fields_ = fields;
		queryTag_ = idQuery;
		// The map is filled from the array so that getField and isFieldPresent also work on
		// messages built for sending.
		tagToFieldMap_.clear();
		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				tagToFieldMap_.put(fields[i].getTag(), fields[i]);
			}
		}
	}

	public IField getField(int tag) {
		return (IField)tagToFieldMap_.get(tag);
	}
	
	public void addField(IField field) {
		tagToFieldMap_.put(field.getTag(), field);
		// The array is rebuilt from the map's values, so after an add its order is whatever
		// values() gives, not the earlier wire order.
		fields_ = (IField[])tagToFieldMap_.values().toArray(new IField[tagToFieldMap_.size()]);
	}
	
	public IField[] getFields()
	{
		return fields_;
	}	
	
	public long getQueryTag() {
		return queryTag_;
	}
	
	public int getQueryStatus() {
		IField queryStatus = getField(CTF.TOKEN_ENUM_QUERY_STATUS);
		// A missing status field means QUERY_STATUS_NONE, which the session's reader treats as an
		// intermediate reply rather than a final one.
		if (queryStatus == null) {
			return CTF.QUERY_STATUS_NONE;
		}
		return queryStatus.getValue().integerValue(); 
	}	
	
	public boolean isFieldPresent(int tag) {
		return getField(tag) != null;
	}
	
	public byte[] toByteArray() {
		// The initial buffer size assumes about 20 bytes per field; the stream grows if more is
		// needed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(tagToFieldMap_.size()*20);
		try {
			for(int i = 0; fields_ != null && i < fields_.length; i++){
				IField field = fields_[i];
				bos.write(String.valueOf(field.getTag()).getBytes());
				bos.write('=');
				bos.write(field.getValue().stringValue().getBytes());
				// The separator goes only between fields; for example, tag 1 "A" and tag 2 "B"
				// give "1=A|2=B" with no trailing '|'.
				if(i<fields_.length-1){
					bos.write('|');
				}
			}
		} catch (IOException e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
		return bos.toByteArray();
	}	
	
	@Override
	public String toString() {
		if(message_!=null){
			return message_;
		}
		StringBuffer buff = new StringBuffer(10240);
		for (int i=0; i < fields_.length; i++) {
			buff.append(fields_[i].getTag()).append('=');
			buff.append(fields_[i].getValue().stringValue());
			if(i<fields_.length-1){
				buff.append('|');
			}
		}
		return buff.toString();
	}
	
	// Parses a decimal tag number from the ASCII digits in buf[offset .. offset+length)
	protected int createTag(byte[] buf, int offset, int length) {
		int tag = 0;
		double pow = 1.0;
    	
    	for (int i=0; i<length; i++) {
    		// Digits are read right to left with a growing power of ten; for "123", '3'*1 + '2'*10
    		// + '1'*100 gives 123, and length 0 gives 0.
    		tag = (int) (tag + (buf[offset+length-i-1]-'0') * pow);
    		pow *= 10.0;
    	}

    	return tag;
	}
}
