/*
 * Holds the content of a loaded resource together with the full file name it was read from. Both
 * values are set once in the constructor and returned as given, since nothing changes them
 * afterwards.
 */
package com.zalrizo.util.resourceloader;

/**
 * A default implementation.
 * 
 */
public class LoadedResource<ContentType> implements ILoadedResource<ContentType> {

  
  private ContentType content;
  
  
  private String fullFileName;
  
  /**
   * Constructor
   * @param content 
   * @param fullFileName
   */
  public LoadedResource(ContentType content,String fullFileName) {
    this.content=content;
    this.fullFileName=fullFileName;
  }
  
  
  /*(non-Javadoc)
   * @see com.zalrizo.util.resourceloader.ILoadedResource#getContent()
   */
  public ContentType getContent() {
    return content;
  }

  /*(non-Javadoc)
   * @see com.zalrizo.util.resourceloader.ILoadedResource#getFullFileName()
   */
  public String getFullFileName() {
    return fullFileName;
  }
  
  
  
}
