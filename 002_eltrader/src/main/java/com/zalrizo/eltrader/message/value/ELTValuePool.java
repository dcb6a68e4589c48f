package com.zalrizo.eltrader.message.value;

import java.util.ArrayList;

/** A collection of ELTValues for re-use.
 * <p>
 * If you are creating large numbers of ELTValues you can use this
 * pool for them.  Clients using the SharePool must put every
 * ELTValue instance back in the pool when done working with it.  If
 * the client forgets to do this, the instance will be
 * garbage-collected.  Use this pool if you are completely certain you
 * know what you're doing.
 * <p>
 * The ELTValue will have type 0 and be cleared when in the pool.
 * <p>
 *
 * A ELTValuePool is not synchronized, though it is thread-safe.
 * 
 */
public final class ELTValuePool
{
    /** The share pool.
     * <p> Every class/interface can share this pool. Don't call this
     * pool if you're not quite certain about what you're doing.
     */
    public static ELTValuePool getSharePool()
    {
        return sharePool;
    }

    /** Create an empty pool with the default capacity.
     */
    public ELTValuePool()
    {
        this(1000);
    }

    public ELTValuePool(int initCapacity)
    {
        // The capacity only sizes the initial storage. Nothing here limits how many instances the
        // pool holds.
        this.pool_ = new ArrayList(initCapacity);
    }
    /** Get an instance from the pool, or a new ELTValue
     * of type 0 if the pool is empty.
     */
    public ELTValue getInstance()
    {
        // Locks on the list so the shared pool can be used from several threads. Removing the last
        // element reuses the most recently returned instance first.
        synchronized (pool_)
        {
            int index = pool_.size() - 1;
            // An empty pool yields a fresh type-0 ELTValue, so this method never returns null.
            if (index < 0)
                return new ELTValue();
            else
                return (ELTValue)pool_.remove(index);
        }
    }

    /** Get an instance from the pool of a given type.
     */
    public ELTValue getInstance(int type)
    {
        ELTValue result = getInstance();
        result.setType(type);
        return result;
    }

    /** Get an instance and set the type and value.
     */
    public ELTValue getInstance(String str, int type)
    {
        ELTValue result = getInstance();
        // The type is set before the value so that the string is read under the requested type.
        result.setType(type);
        result.setValue(str);
        return result;
    }

    /** Get instance and copy values from another ELTValue.
     */
    public ELTValue getInstance(ELTValue toCopy)
    {
        ELTValue result = getInstance();
        // The type is copied before the content, mirroring the String overload.
        result.setType(toCopy.type());
        result.copyContentFrom(toCopy);
        return result;
    }

    /** Put an ELTValue back into the pool.
     * <p>
     * After putting, the caller should no longer work with that
     * ELTValue.
     */
    public void putInstance(ELTValue toPut)
    {
        synchronized (pool_)
        {
	    // Each instance is reset to type 0 and cleared before being stored, so every pooled
	    // instance is in that state when handed out again.
	    toPut.setType(0);
	    toPut.clear();
            this.pool_.add(toPut);
        }
    }

    private ArrayList pool_; // Stack-like container for ELTValue
    private static final int initialCapacity = 1000;
    /** The standard pool */
    private static final ELTValuePool sharePool = new ELTValuePool();
}
