package com.zalrizo.util.resourceloader.directory;

/**
 * Interface that allows extraction of identifier from name using reversed strategy to resolution.
 * 
 * 
 * @param <Identifier>
 */
public interface IFileNameParser<Identifier>
{

    /**
     * Extract identifier object from fileName.
     * 
     * @param fileName
     * @return
     */
    Identifier parseFileName( String fileName );
}
