/*
 * Supplies a writing event with separate header and body streams, each available both as raw bytes
 * and as an object stream.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.util.AccessibleByteArrayOutputStream;

import java.io.ObjectOutputStream;

public interface IESEventWriteExternalContext
{
	AccessibleByteArrayOutputStream getHeaderByteOutStream();
	AccessibleByteArrayOutputStream getBodyByteOutStream();

	ObjectOutputStream getHeaderObjectOutStream();
	ObjectOutputStream getBodyObjectOutStream();
}
