/*
 * Represents a set that is either the members of a backing set (positive) or everything except
 * them (negative), so the total set fits in an empty backing set. Each public constructor builds a
 * pair of objects that share one backing set and hold opposite signs, and getComplement returns
 * the other object of the pair; sign or member changes made through either one show in both.
 * Membership updates and set algebra never enumerate the universe: they rewrite the backing set by
 * cases on the two signs and sometimes flip the sign.
 */
package com.zalrizo.util.complset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SimpleComplementableSet<E, S extends Set<E>> implements
		ComplementableExtSet<E, S>, Serializable {

	private static final long serialVersionUID = -8703002999794617021L;

	/**
	 * Shared with the complement peer and stored without copying, so changes the caller makes to
	 * it change this set's members.
	 */
	private final S backingSet;
	/**
	 * The peer holding the same backing set with the opposite sign; the two objects refer to each
	 * other.
	 */
	private final SimpleComplementableSet<E, S> complement;
	private boolean negative;

	public SimpleComplementableSet(final S backingSet) {
		this(backingSet, false);
	}

	public SimpleComplementableSet(final S backingSet, final boolean negative) {
		if (backingSet == null)
			throw new NullPointerException("backingSet");
		this.backingSet = backingSet;
		// The peer must exist before setNegativeFlags runs, because that method also writes the
		// peer's flag.
		this.complement = new SimpleComplementableSet<E, S>(this);
		setNegativeFlags(negative);
	}

	/**
	 * Builds only the peer; its flag is set to the opposite value by the outer constructor's call
	 * to setNegativeFlags.
	 */
	private SimpleComplementableSet(final SimpleComplementableSet<E, S> peer) {
		this.backingSet = peer.backingSet;
		this.complement = peer;
	}

	public static <E, S extends Set<E>> SimpleComplementableSet<E, S> newInstance(
			S backingSet) {
		return newInstance(backingSet, false);
	}

	public static <E, S extends Set<E>> SimpleComplementableSet<E, S> newInstance(
			S backingSet, boolean negative) {
		return new SimpleComplementableSet<E, S>(backingSet, negative);
	}

	/**
	 * A new LinkedHashSet keeps members in insertion order.
	 */
	public static <E> SimpleComplementableSet<E, Set<E>> newInstance(boolean negative) {
		return new SimpleComplementableSet<E, Set<E>>(new LinkedHashSet<E>(),
				negative);
	}

	/**
	 * A negative set with no exclusions, which is the total set.
	 */
	public static <E> SimpleComplementableSet<E, Set<E>> newInstanceEverything() {
		return newInstance(true);
	}

	public static <E> SimpleComplementableSet<E, Set<E>> newInstanceNothing() {
		return newInstance(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#getBackingSet()
	 */
	@Override
	public S getBackingSet() {
		return backingSet;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#isNegative()
	 */
	@Override
	public boolean isNegative() {
		return negative;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#getComplement()
	 */
	@Override
	public SimpleComplementableSet<E, S> getComplement() {
		return complement;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return !negative && backingSet.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#isTotal()
	 */
	@Override
	public boolean isTotal() {
		return negative && backingSet.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(E e) {
		// XOR of the sign and backing membership: for -{a}, contains(a) is true ^ true = false and
		// contains(b) is true ^ false = true.
		return negative ^ backingSet.contains(e);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#add(java.lang.Object)
	 */
	@Override
	public SimpleComplementableSet<E, S> add(E e) {
		updateElement(e, true);
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#remove(java.lang.Object)
	 */
	@Override
	public SimpleComplementableSet<E, S> remove(E e) {
		updateElement(e, false);
		return this;
	}

	private void updateElement(E e, boolean update) {
		// Adding to a positive set or removing from a negative one puts e into the backing set;
		// the other two cases take it out. E.g. remove(a) on -{} adds a, giving -{a}.
		if (negative ^ update) {
			backingSet.add(e);
		} else {
			backingSet.remove(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#containsAll(com.zalrizo.util.complset.
	 * ComplementableSet)
	 */
	@Override
	public boolean containsAll(ComplementableSet<E> set) {
		// Tests whether this set's complement is disjoint from the other set, which holds exactly
		// when the other is a subset of this one. E.g. +{a,b} containsAll +{a} passes true, so
		// {a,b}.containsAll({a}) decides it and gives true.
		return checkRelation(!negative, backingSet, set.isNegative(),
				set.getBackingSet());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#containsAny(com.zalrizo.util.complset.
	 * ComplementableSet)
	 */
	@Override
	public boolean containsAny(ComplementableSet<E> set) {
		// A shared member exists exactly when the two sets are not disjoint.
		return !checkRelation(negative, backingSet, set.isNegative(), set
				.getBackingSet());
	}

	/**
	 * Returns whether the set described by thisNegative and thisSet is disjoint from the one
	 * described by otherNegative and otherSet. Two negative sets are never reported disjoint; a
	 * negative and a positive set are disjoint when every positive member is excluded by the
	 * negative one.
	 */
	private static boolean checkRelation(boolean thisNegative, Set<?> thisSet,
			boolean otherNegative, Set<?> otherSet) {
		boolean relationship;
		if (thisNegative) {
			if (otherNegative) {
				relationship = false;
			} else {
				relationship = thisSet.containsAll(otherSet);
			}
		} else {
			if (otherNegative) {
				relationship = otherSet.containsAll(thisSet);
			} else {
				relationship = Collections.disjoint(thisSet, otherSet);
			}
		}
		return relationship;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#addAll(com.zalrizo.util.complset.
	 * ComplementableSet)
	 */
	@Override
	public SimpleComplementableSet<E, S> addAll(ComplementableSet<E> set) {
		combineWith(this.negative, set.isNegative(), set.getBackingSet());
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#removeAll(com.zalrizo.util.complset.
	 * ComplementableSet)
	 */
	@Override
	public SimpleComplementableSet<E, S> removeAll(ComplementableSet<E> set) {
		// Passes this set's sign inverted: e.g. +{a,b} removeAll +{b} gives (true, false),
		// removing b from the backing set and leaving +{a}.
		combineWith(!this.negative, set.isNegative(), set.getBackingSet());
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#retainAll(com.zalrizo.util.complset.
	 * ComplementableSet)
	 */
	@Override
	public SimpleComplementableSet<E, S> retainAll(ComplementableSet<E> set) {
		// Inverts both signs: e.g. -{a} retainAll -{b} gives (false, false), uniting the backing
		// sets into -{a,b}.
		combineWith(!this.negative, !set.isNegative(), set.getBackingSet());
		return this;
	}

	// Combines the other backing set into this one; the two flags select
	// intersection, difference, reversed difference (with toggled sign) or union
	// of the backing sets.
	private void combineWith(boolean neg1, boolean neg2,
			Set<E> them) {
		if (neg1) {
			if (neg2) {
				// Intersecting a set with itself changes nothing, so the shared case is skipped.
				if (backingSet != them) {
					backingSet.retainAll(them);
				}
			} else {
				// Subtracting a set from itself leaves nothing, so the shared case just clears.
				if (backingSet != them) {
					backingSet.removeAll(them);
				} else {
					backingSet.clear();
				}
			}
		} else {
			if (neg2) {
				if (backingSet != them) {
					// The new backing set is them minus the current one, gathered before clearing
					// because the test reads the current members. E.g. +{a} addAll -{a,b} collects
					// [b], and the toggled sign yields -{b}.
					List<Object> bigList = new ArrayList<Object>(them.size());
					for (Object obj : them) {
						if (!backingSet.contains(obj)) {
							//otherwise do in vain
							bigList.add(obj);
						}
					}
					backingSet.clear();
					backingSet.addAll((List) bigList);
				} else {
					backingSet.clear();
				}
				// The sign flips whether or not the backing sets are the same object.
				this.toggleNegative();
			} else {
				if (backingSet != them) {
					backingSet.addAll(them);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#copyAll(com.zalrizo.util.complset.
	 * ComplementableSet)
	 */
	@Override
	public SimpleComplementableSet<E, S> copyAll(ComplementableSet<E> set) {
		Set<E> them = set.getBackingSet();
		// When the other set shares this backing set, only its sign is copied; copying from the
		// complement peer thus swaps the two signs.
		if (backingSet != them) {
			backingSet.clear();
			backingSet.addAll(them);
		}
		setNegativeFlags(set.isNegative());
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#clear()
	 */
	@Override
	public SimpleComplementableSet<E, S> clear() {
		resetTo(false);
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#fill()
	 */
	@Override
	public SimpleComplementableSet<E, S> fill() {
		resetTo(true);
		return this;
	}

	/**
	 * Clears members first; fill true then makes the set negative with no exclusions, the total
	 * set.
	 */
	private void resetTo(boolean fill) {
		backingSet.clear();
		setNegativeFlags(fill);
	}

	private void toggleNegative() {
		setNegativeFlags(!negative);
	}

	private void setNegativeFlags(boolean negative) {
		this.negative = negative;
		// Keeps the peer's flag opposite to this one, whichever object of the pair is changed.
		complement.negative = !negative;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#negate()
	 */
	@Override
	public SimpleComplementableSet<E, S> negate() {
		toggleNegative();
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#setNegative(boolean)
	 */
	@Override
	public SimpleComplementableSet<E, S> setNegative(boolean negative) {
		setNegativeFlags(negative);
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses only the backing set, so +{a} and -{a} hash alike; sets that are equal still hash
		// equally, since equals also compares backing sets.
		return backingSet.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrizo.util.complset.ComplementableSet#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object that) {
		if (that instanceof ComplementableSet) {
			@SuppressWarnings("unchecked")
			ComplementableSet<E> set = (ComplementableSet<E>) that;
			// Equality is by sign and backing-set equality, which holds across any implementation
			// of the interface.
			return negative == set.isNegative() && backingSet.equals(set.getBackingSet());
		} else {
			return false;
		}
	}

	public String toString() {
		// Prints the sign followed by the backing set's own toString, e.g. -[a] for a
		// LinkedHashSet holding a.
		return (negative ? "-" : "+") + backingSet;
	}
}
