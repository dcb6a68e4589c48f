/*
 * Merges one key=value text file into another. The original's lines are read into an
 * insertion-ordered map, split at the first '='. The patch's lines then overwrite existing keys or
 * add new ones, and the map is written back line by line. format and revert return their input
 * unchanged.
 */
package com.zalrizo.directory.impl.plugin;

import com.zalrizo.util.IErrorHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

class ConfiguratorFilePatcher implements IFilePatcher {

    @Override
    public byte[] patch(byte[] originFile, byte[] file, IErrorHandler<Exception> errorHandler) {
        try {
            // Insertion order keeps each original key at its first position even when the patch
            // changes its value, and keys new in the patch land at the end.
            Map<String, String> attrMap = new LinkedHashMap<>();
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(originFile)))) {
                int index = 0;
                for(String line = reader.readLine(); line != null;line = reader.readLine()) {
                    String[] kv = line.split("=", 2);
                    if(kv.length == 2) {
                        // A key repeated in the original keeps its first position but takes its
                        // last value, so the later line disappears from the output.
                        attrMap.put(kv[0], kv[1]);
                    } else {
                        // lines without a key are kept in place under a synthetic "\0"-prefixed key
                        attrMap.put("\0" + index++, kv[0]);
                    }
                }
            }
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(file)))) {
                for(String line = reader.readLine(); line != null;line = reader.readLine()) {
                    String[] kv = line.split("=", 2);
                    // Patch lines without '=' are dropped, so comments and blank lines come only
                    // from the original.
                    if(kv.length == 2) {
                        attrMap.put(kv[0], kv[1]);
                    }
                }
            }
            StringBuilder node = new StringBuilder();
            // Example: original lines "a=1", "#c", "b=2" with patch "b=3", "c=4" yield
            // "a=1\n#c\nb=3\nc=4\n".
            for(Map.Entry<String, String> entry : attrMap.entrySet()) {
                String key = entry.getKey();
                // Synthetic keys are written as bare text, while an empty key from a line like
                // "=x" still gets its '=' back.
                if(key.isEmpty() || key.charAt(0) != '\0') {
                    node.append(key).append("=");
                }
                node.append(entry.getValue()).append("\n");
            }
            // Bytes are decoded and encoded with the platform default charset, and the result
            // always ends with a newline.
            return node.toString().getBytes();
        } catch (IOException e) {
            errorHandler.onError(e);
        }
        // Reached only after a read failure, so the caller gets the original bytes back.
        return originFile;
    }

    @Override
    public byte[] format(byte[] file) {
        return file;
    }

    @Override
    public byte[] revert(byte[] file) {
        return file;
    }
}
