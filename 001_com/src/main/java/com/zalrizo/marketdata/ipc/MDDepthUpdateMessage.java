/*
 * Reads and writes an incremental depth-of-book update. The layout is a type byte, an int id, an
 * int instruction count, then fixed 31-byte instructions, each carrying an operation code, a book
 * position and quote fields. create streams instructions from a DepthInstructionGenerator and
 * fills in the count afterwards. The readers use a cursor set by setInstructionIndex, and toString
 * walks every instruction through it and then appends the tag values.
 */
package com.zalrizo.marketdata.ipc;

import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.ipc.IPCUtils;
import com.zalrizo.ipc.message.IPCBaseMessage;
import com.zalrizo.ipc.tagvalues.TagValueProcessorFillStringBuilder;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MDDepthUpdateMessage
extends IPCBaseMessage
{
	//
	//	Public constants:
	//------------------------------
	//
	public static final byte	MSG_TYPE = 'd';
	
	/**
	 * Each instruction holds code (1 byte), position (2), price (8), size (4), time (8) and source
	 * (8), which is 31 bytes. Within an instruction these sit at offsets 0, 1, 3, 11, 15 and 23.
	 */
	public static final int QUOTE_DATA_LENGTH = 31;
		
	/**
	 * Codes 0 to 2 act on the bid side and codes 3 to 5 on the ask side, in the order update,
	 * insert, delete.
	 */
	public static final byte INSTRUCTION_CODE_UPDATE_BID = 0;
	public static final byte INSTRUCTION_CODE_INSERT_BID = 1;
	public static final byte INSTRUCTION_CODE_DELETE_BID = 2;
	public static final byte INSTRUCTION_CODE_UPDATE_ASK = 3;
	public static final byte INSTRUCTION_CODE_INSERT_ASK = 4;
	public static final byte INSTRUCTION_CODE_DELETE_ASK = 5;
	
	//
	//	Static variables:
	//------------------------------
	//
	private static final TagValueProcessorFillStringBuilder tagProcessor = new TagValueProcessorFillStringBuilder();
	
	//
	//	Constructors:
	//-------------------------------------
	//
	public MDDepthUpdateMessage()
	{
	}
	
	//
	//	Getters and setters:
	//----------------------------------------
	//
	@Override
	public int getHeaderLength() {
		// For example, 3 instructions give 9 + 31 * 3 = 102 bytes.
		return 1 + 4 + 4 + QUOTE_DATA_LENGTH * getInstructionCount();
	}
	
	public int getId() {
		return ByteUtils.bytesToInt(buffer_.array(), 1 + offset_);
	}
	
	public int getInstructionCount() {
		return ByteUtils.bytesToInt(buffer_.array(), 5 + offset_);
	}
	
	/**
	 * Shared cursor read by getCode through getSrc; setInstructionIndex must run first, so reading
	 * two instructions alternately needs a set before each.
	 */
	private int instructionOffset;
	
	public void setInstructionIndex(final int position) {
		// Instruction 0 starts at byte 9 past offset_, and instruction 2 at offset_ + 9 + 62.
		instructionOffset = 9 + offset_ + position * QUOTE_DATA_LENGTH;
	}
	
	public byte getCode() {
		return buffer_.get(instructionOffset);
	}
	
	public short getPosition() {
		return ByteUtils.bytesToShort(buffer_.array(), 1 + instructionOffset);
	}
	
	public long getPx() {
		return ByteUtils.bytesToLong(buffer_.array(), 3 + instructionOffset);
	}
	
	public int getSize() {
		return ByteUtils.bytesToInt(buffer_.array(), 11 + instructionOffset);
	}
	
	public long getTime() {
		return ByteUtils.bytesToLong(buffer_.array(), 15 + instructionOffset);
	}
	
	public long getSrc() {
		return ByteUtils.bytesToLong(buffer_.array(), 23 + instructionOffset);
	}
	
	//	WARNING: not thread safe
	@Override
	public String toString() {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return toString(dateFormat);
	}
	
	public String toString(final SimpleDateFormat dateFormat) {
		final StringBuilder sb = new StringBuilder("MDDepthUpdate:");
		sb.append(getId());
		
		final int instructionCount = getInstructionCount();
		
		sb.append(",instructions=[");
		for (int i = 0; i < instructionCount; i++) {
			setInstructionIndex(i);
			appendInstruction(sb, dateFormat);
		}
		sb.append("],tags:[");
		
		// The static processor is shared by all instances and holds one StringBuilder at a time,
		// so binding it and parsing tags happen together under its lock.
		synchronized (tagProcessor) {
			tagProcessor.setStringBuilder(sb);
			parseTagValues(tagProcessor);
		}
		sb.append("]");
		
		return sb.toString();
	}
	
	private void appendInstruction(final StringBuilder sb, final SimpleDateFormat dateFormat) {
		String codeString = "";
		// Any code outside 0 to 5 is printed as "?" rather than rejected, so a bad byte still
		// yields a readable line.
		switch(getCode()) {
			case INSTRUCTION_CODE_UPDATE_BID:
				codeString = "upd bid";
				break;
			case INSTRUCTION_CODE_INSERT_BID:
				codeString = "ins bid";
				break;
			case INSTRUCTION_CODE_DELETE_BID:
				codeString = "del bid";
				break;
			case INSTRUCTION_CODE_UPDATE_ASK:
				codeString = "upd ask";
				break;
			case INSTRUCTION_CODE_INSERT_ASK:
				codeString = "ins ask";
				break;
			case INSTRUCTION_CODE_DELETE_ASK:
				codeString = "del ask";
				break;
			default:
				codeString = "?";
				break;
		}

		sb.append(codeString);
		sb.append(',');
		sb.append(getPosition());
		sb.append(',');
		sb.append(IPCUtils.unwrapPrice(getPx()));
		sb.append(',');
		sb.append(getSize());
		sb.append(',');
		sb.append(dateFormat.format(new Date(getTime())));
		sb.append(',');
		sb.append(ByteUtils.longToString(getSrc()).trim());
		sb.append(';');
	}
	
	//
	//	Interface methods:
	//---------------------------------
	//
	public static void create(final ByteBuffer buf, final int id, final DepthInstructionGenerator instructions) {
		// The base call starts the message; the readers expect the id to follow a one-byte type.
		create(buf, MSG_TYPE);
		
		buf.putInt(id);
		
		// Four bytes are reserved because the count is known only after the generator is drained.
		// The absolute putInt that fills them afterwards leaves the position after the last
		// instruction.
		final int bidCountPosition = buf.position();
		
		//	Set the buffer position for skipping 4 bytes (which aren't known yet) and write the instructions:
		buf.position(bidCountPosition + (Integer.SIZE / Byte.SIZE));
		
		int instructionCount = 0;
		// The count is incremented once per written instruction, so an empty generator yields a
		// count of 0 and a 9-byte header.
		while(instructions.next()) {
			++instructionCount;
			buf.put(instructions.code());
			buf.putShort(instructions.position());
			buf.putLong(instructions.price());
			buf.putInt(instructions.size());
			buf.putLong(instructions.time());
			buf.putLong(instructions.src());
		}

		//	Go back into the already skipped space and write the instructionCount int:
		buf.putInt(bidCountPosition, instructionCount);
		
		return;
	}
}
