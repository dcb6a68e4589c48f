package com.zalrizo.eltrader.engine;

import com.zalrizo.util.map.IntToObjectHashMap;

/**
 * The bitwise equivalent of {@link ELTConnectionState}.
 */
public enum ELTConnectionStateFlag
{
	/**
	 * Each flag is a single distinct bit, which lets isOn use a plain nonzero test. The highest
	 * used is bit 22 (0x400000), leaving room below the sign bit.
	 */
	STARTING(0x0001),
	STOPPING(0x0002),
	LOGON_IN_PROGRESS(0x0004), 
	LOGOUT_IN_PROGRESS(0x0008), 
	EXPLICIT_LOGOUT(0x0010), 
	LINK_ACTIVE(0x0020), 
	SESSION_ACTIVE(0x0040), 
	MESSAGING_IDLE(0x0080), 
	HAS_DISCONNECTED(0x0100),	
	TIMED_OUT(0x0200), 
	BROKEN_PIPE(0x0400), 
	DB_ERROR(0x0800),
	CRYPT_ERROR(0x1000),
	SERVER_UNREACHABLE(0x2000),
	SERVER_UNAVAILABLE(0x4000),
	STARTED(0x8000),
	STOPPED(0x10000),
	ON_HOLD(0x20000),
	REACHED_LIMIT_OUT_OF_SEQ_MSGS(0x40000),
	OUT_OF_SEQ_GAP_FILL(0x80000),	

	STANDBY(0x100000),
	MAINTENANCE(0x200000),
	MUTED(0x400000)
	
	;

	private final int bitMask;

	/**
	 * Creates an <code>ELTConnectionStateFlag</code> with the specified bit mask.
	 *
	 * @param bitMask The bit mask to use.
	 */
	ELTConnectionStateFlag(final int bitMask)
	{
		this.bitMask= bitMask;
	}

	/**
	 * Register all the states and verify that each has a unique bit mask.
	 */
	static
	{
		// This check runs when the enum class is first loaded. A duplicate mask throws here, which
		// makes the enum unusable rather than letting two flags alias each other.
		final IntToObjectHashMap<ELTConnectionStateFlag> register= new IntToObjectHashMap<ELTConnectionStateFlag>();

		for( final ELTConnectionStateFlag state : ELTConnectionStateFlag.values())
		{
			final ELTConnectionStateFlag existing= register.put( state.getBitMask(), state);
			if( existing != null)
			{
				throw new IllegalStateException( "Duplicate bit masks 0x" + Integer.toHexString( existing.getBitMask()).toUpperCase() + " for states '" + existing.name() + "' and '" + state.name() + "'.");
			}
		}
	}

	/**
	 * Returns a <code>String</code> representation of the active states.
	 *
	 * @param states The bit mask representing what states are currently active.
	 *
	 * @return The bit mask as a string.
	 */
	public static String connectionStateToString( final int states)
	{
		return(connectionStateToString( "<", ",", ">", states));
	}

	/**
	 * Returns a <code>String</code> representation of the active states.
	 *
	 * @param prefix The string at the start of the list.
	 * @param separator The string to seperate each item in the list.
	 * @param suffix The string at the end of the list.
	 * @param states The bit mask representing what states are currently active.
	 *
	 * @return The bit mask as a string.
	 */
	public static String connectionStateToString( final String prefix, final String separator, final String suffix, final int states)
	{
		final StringBuffer buffer= new StringBuffer();

		if( states != 0)
		{
			// The raw value comes first and each set flag follows it. For example, 0x21 yields
			// STARTING and LINK_ACTIVE in declaration order.
			buffer.append( "[x0").append( Integer.toHexString( states)).append( "]");

			int tempStates= states;

			for( final ELTConnectionStateFlag state : values())
			{
				if( state.isOn( states))
				{
					buffer.append( separator);
					buffer.append( state.name());
					buffer.append( " [x");
					buffer.append( Integer.toHexString( state.getBitMask()).toUpperCase());
					buffer.append( "]");
				}
				// Every known bit is cleared, whether or not it was set, so only unlisted bits
				// remain. For example, 0x800021 leaves 0x800000, which is reported as unknown.
				tempStates= state.off( tempStates);
			}

			if( tempStates != 0)
			{
				// The header was already appended, so the separator is always added before the
				// unknown part.
				if( buffer.length() > 0)
				{
					buffer.append( separator);
				}
				buffer.append( "Unknown states: 0x" + Integer.toHexString( tempStates).
					  					   		 	   toUpperCase());
			}
		}
		else
		{
			// A zero value still gets the prefix and suffix, for example "<No active states>".
			buffer.append( "No active states");
		}

		// The prefix is inserted at the front after the body is built, so both branches share it.
		buffer.insert( 0, prefix);
		buffer.append( suffix);

		return(buffer.toString());
	}

	/**
	 * Returns the states that are off in the first value and on in the second.
	 *
	 * @param state1 The first state to compare.
	 * @param state2 The second state to compare.
	 *
	 * @return A bit mask of the states turned on from the first to the second value.
	 */
	public static int connectionStateDifferences( final int state1, final int state2)
	{
		// Bits that belong to no flag are never reported. For example, state1 0x21 and state2 0x61
		// give 0x40 (SESSION_ACTIVE), and flags turned off are ignored.
		int differences= 0;

		for( final ELTConnectionStateFlag state : values())
		{
			if( state.isOff( state1) && state.isOn( state2))
			{
				differences= state.on( differences);
			}
		}

		return(differences);
	}

	/**
	 * Returns the bit mask for the state.
	 *
	 * @return The bit mask.
	 */
	public final int getBitMask()
	{
		return(this.bitMask);
	}

	/**
	 * Determines whether the state has changed between the two values.
	 *
	 * @param value1 The first value.
	 * @param value2 The second value.
	 *
	 * @return <code>true</code> if the state changed between the two values, <code>false</code> otherwise.
	 */
	public final boolean hasChanged( final int value1, final int value2)
	{
		// True when the bit goes either from off to on or from on to off.
		return(isOn( value1) != isOn( value2));
	}

	/**
	 * Flips the state between <em>on</em> and <em>off</em>. If the state is currently on then it is changed to
	 * off. If the state is currently off then it is changed to on.
	 *
	 * @param state The value to flip.
	 *
	 * @return The flipped state.
	 */
	public final int flip( final int state)
	{
		if( isOn( state))
		{
			return(off( state));
		}
		else
		{
			return(on( state));
		}
	}

	/**
	 * Tests whether the state is on.
	 *
	 * @param value The value to check if the state is on.
	 *
	 * @return <code>true</code> if the state is on, <code>false</code> otherwise.
	 */
	public final boolean isOn( final int value)
	{
		return((value & this.bitMask) != 0);
	}

	/**
	 * Tests whether the state is off.
	 *
	 * @param value The value to check if the state is off.
	 *
	 * @return <code>true</code> if the state is off, <code>false</code> otherwise.
	 */
	public final boolean isOff( final int value)
	{
		return(!isOn( value));
	}

	/**
	 * Turns the state on.
	 *
	 * @param value The value to turn the state on.
	 *
	 * @return The value with the state turned on.
	 */
	public final int on( final int value)
	{
		return(value | this.bitMask);
	}

	/**
	 * Turns the state off.
	 *
	 * @param value The value to turn the state off.
	 *
	 * @return The value with the state turned off.
	 */
	public final int off( final int value)
	{
		// Clears only this flag's bit and leaves all other bits unchanged.
		return((value & (~this.bitMask)));
	}

	/**
	 * Checks whether the state was turned on between the two given values.
	 *
	 * @param value1 The first value.
	 * @param value2 The second value.
	 *
	 * @return <code>true</code> if the state was turned off for the <em>first</em> value and on for the
	 * 		   <em>second</em> value.
	 */
	public final boolean wasTurnedOn( final int value1, final int value2)
	{
		return(isOff( value1) && isOn( value2));
	}

	/**
	 * Checks whether the state was turned off between the two given values.
	 *
	 * @param value1 The first value.
	 * @param value2 The second value.
	 *
	 * @return <code>true</code> if the state was turned on for the <em>first</em> value and off for the <em>second</em>
	 * 		   value.
	 */
	public final boolean wasTurnedOff( final int value1, final int value2)
	{
		return(isOn( value1) && isOff( value2));
	}
}
