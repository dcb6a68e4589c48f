package com.zalrizo.collections;

/**
 * Identity equals wrapper.
 *
 * It allows to have a hash, when storing a reference.
 * Plus it allows to have reference equality in a structure
 * having their entries compared by equality.
 *
 */
public final class IdentityEqualsWrapper
{
    private final Object reference;


    public IdentityEqualsWrapper( Object reference )
    {
        this.reference = reference;
    }


    @Override
    public boolean equals( Object o )
    {
        if ( o instanceof IdentityEqualsWrapper )
        {
            // Two wrappers are equal only when they wrap the very same object, so equal but
            // distinct referents stay distinct.
            return this.reference == ( ( IdentityEqualsWrapper )o )
                .reference;
        }

        // A bare object compares equal when it is the wrapped reference itself, but that object's
        // own equals will not return true for the wrapper.
        return this.reference == o;
    }


    @Override
    public int hashCode()
    {
        // Hashes by the referent's identity hash, so identical referents always land in the same
        // bucket; a null reference gives 0.
        return System.identityHashCode( this.reference );
    }
}
