/*
 * Serializable java.security.Principal that identifies a user by name alone; equality and hash
 * code both come from that name.
 */
package com.zalrizo.security;

import java.io.Serializable;
import java.security.Principal;

public class UserPrincipal implements Serializable,Principal {
	
	private static final long serialVersionUID = 1L;
	/**
	 * name cannot be  null
	 */
	private String name;

	public UserPrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return "UserPrincipal:  " + name;
	}
	
	/**
	 * Any UserPrincipal with an equal name counts as equal, subclass instances included, which
	 * matches hashCode using only the name.
	 */
	public boolean equals(Object o) {
		if (o == null)
			return false;

		if (this == o)
			return true;

		if (!(o instanceof UserPrincipal))
			return false;
		UserPrincipal that = (UserPrincipal) o;

		if (this.getName().equals(that.getName()))
				return true;
		return false;
		    }
	
	public int hashCode() {
		        return name.hashCode();
		    }

}
