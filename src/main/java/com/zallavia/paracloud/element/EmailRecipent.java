/*
 * Holds a user name and an email address, each with a plain getter and setter, and compares
 * recipients by both values.
 */
package com.zallavia.paracloud.element;

import java.util.Objects;

public class EmailRecipent {

	private String userName;
	private String email;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public boolean equals(Object o) {
		// Equality needs both fields to match, and null matches null through Objects.equals;
		// hashCode hashes the same two fields, so equal recipients share a hash code.
		if (this == o) {
			return true;
		}
		if (!(o instanceof EmailRecipent)) {
			return false;
		}
		EmailRecipent other = (EmailRecipent) o;
		return Objects.equals(userName, other.userName) && Objects.equals(email, other.email);
	}

	@Override
	public int hashCode() {
		return Objects.hash(userName, email);
	}
}
