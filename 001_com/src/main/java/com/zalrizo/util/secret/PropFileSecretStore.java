/*
 * Looks up secrets by name in a Java properties file. It rereads the file on every call, and
 * blanks all loaded values once each lookup ends.
 */
package com.zalrizo.util.secret;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 *  ISecretStore implementation that reads secrets from key-value file in
 *  {@link java.util.Properties} format.
 */
public class PropFileSecretStore implements ISecretStore {

    private final File file;
    
    public PropFileSecretStore( File file ) {
        this.file = file;
    }
    
    @Override
    public char[] getSecret( String secretName ) throws NoSuchSecretException {
        Properties props = new Properties();
        // Failures to open or read the file, including a missing file, become
        // NoSuchSecretException with the IOException as cause.
        try ( InputStream is = new FileInputStream( file ) ) {
            props.load( is );
            String secret = props.getProperty( secretName );
            if ( secret == null ) {
                // This is not an IOException, so it skips the catch below but still passes through
                // the shred.
                throw new NoSuchSecretException( secretName );
            }
            return secret.toCharArray();
            
        } catch ( IOException e ) {
            throw new NoSuchSecretException( secretName, e );
        } finally {
            // Runs after the char array is built, so the returned array is not affected while
            // every loaded value is blanked.
            shred( props );
        }
    }

    /**
     * Each value is overwritten with an empty string before the map is cleared, so no secret text
     * stays in the map when it is discarded.
     */
    void shred( Properties props ) {
        for ( Map.Entry< Object,Object > e : props.entrySet() ) {
            e.setValue( "" );
        }
        props.clear();
    }
}
