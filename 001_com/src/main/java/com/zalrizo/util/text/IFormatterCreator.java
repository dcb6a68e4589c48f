/*
 * A creator returns a formatter when it owns the descriptor and null otherwise. OfType matches by
 * a case-insensitive prefix.
 */
package com.zalrizo.util.text;

public interface IFormatterCreator {

  IFormatter createIfMatches(String descriptor);
  
  abstract static class OfType implements IFormatterCreator {
    private final String type;
    
    public OfType(String type) {
      this.type = type.toUpperCase();
    }

    public String getType() {
      return type;
    }
    
    @Override
    public IFormatter createIfMatches(String descriptor) {
      IFormatter formatter = null;
      String upperCaseDescriptor = descriptor.toUpperCase();
      if (upperCaseDescriptor.startsWith(type)) {
        // The rest keeps its original case; for example, type F with fg32 passes g32.
        formatter = create(descriptor.substring(type.length()));
      }
      return formatter;
    }
    
    protected abstract IFormatter create(String argument);
  }
  
}
