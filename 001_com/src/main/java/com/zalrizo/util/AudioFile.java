/*
 * Subclasses File with only a path constructor, adding no behaviour of its own.
 */
package com.zalrizo.util;

import java.io.File;

public class AudioFile extends File{

	private static final long serialVersionUID = 1L;

	public AudioFile(String filePath) {
		super(filePath);
	}
		
}
