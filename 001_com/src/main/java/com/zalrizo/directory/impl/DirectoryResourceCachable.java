/*
 * A directory resource that also carries the backend modification time. It is serialized by
 * writing that time after the fields that DefaultDirectoryResource writes.
 */
package com.zalrizo.directory.impl;

import com.zalrizo.directory.DefaultDirectoryResource;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DirectoryResourceCachable extends DefaultDirectoryResource {
    static final long serialVersionUID = -1013921715256549232L;
    private long modificationTime;

    public DirectoryResourceCachable() {
    }

    public DirectoryResourceCachable(long modificationTime, byte[] directoryValue, boolean compresss) {
        super(directoryValue, compresss);
        this.modificationTime = modificationTime;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The long follows the superclass data, and readExternal must read it back at the same
        // position.
        out.writeLong(modificationTime);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Passes a fresh StringBuilder so that both read entry points share one implementation.
        readExternal(in, new StringBuilder());
    }

    public void readExternal(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException {
        super.readExternal(in, sb);
        modificationTime = in.readLong();
    }
}
