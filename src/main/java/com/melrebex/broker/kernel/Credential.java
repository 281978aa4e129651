/*
 * Attribute-backed record of a login: name, login time, a checksum string and the names of a
 * single and a composite repository. Each is stored under its public key constant and read back
 * through typed getters.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.util.AttrBaseModel;

public final class Credential extends AttrBaseModel {

	private static final long serialVersionUID = 7341572722359484892L;

	/**
	 * Shared instance whose login name is null; a setter called on it changes it for every holder
	 * of this reference.
	 */
	public static final Credential bypass = new Credential(null);
	
	public static final String LOGIN_NAME = "login-name";
	public static final String LOGIN_TIME = "login-time";

	public static final String CHECK_SUM = "check-sum";

	public static final String SINGLE_REPOSITORY_NAME = "name-of-single-repositry";
	public static final String COMPOSITE_REPOSITORY_NAME = "name-of-composite-repositry";

	/**
	 * Leaves every attribute unset, unlike the one-argument constructor, which stores the login
	 * name even when it is null.
	 */
	public Credential() {
	}

	public Credential(final String name) {
		this.setAttribute(Credential.LOGIN_NAME, name);
	}

	public long getLoginTime() {
		// Reads LOGIN_TIME as a Number; setLoginTime stores it as a Long, so a value set there
		// reads back unchanged.
		return this.getNumericAttribute(Credential.LOGIN_TIME).longValue();
	}

	public void setLoginTime(final long loginTime) {
		this.setAttribute(Credential.LOGIN_TIME, Long.valueOf(loginTime));
	}

	public void setChecksum(final String checksum) {
		this.setAttribute(Credential.CHECK_SUM, checksum);
	}

	public final String getChecksum() {
		return this.getStringAttribute(Credential.CHECK_SUM);
	}

	public String getLoginName() {
		return this.getStringAttribute(Credential.LOGIN_NAME);
	}

	public String getSingleRepositoryName() {
		return this.getStringAttribute(Credential.SINGLE_REPOSITORY_NAME);
	}

	public void setSingleRepositoryName(final String singleRepositoryName) {
		this.setAttribute(Credential.SINGLE_REPOSITORY_NAME, singleRepositoryName);
	}

	public String getCompositeRepositoryName() {
		return this.getStringAttribute(Credential.COMPOSITE_REPOSITORY_NAME);
	}

	public void setCompositeRepositoryName(final String compositeRepositoryName) {
		this.setAttribute(Credential.COMPOSITE_REPOSITORY_NAME, compositeRepositoryName);
	}

}
