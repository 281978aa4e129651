/*
 * Base for loaded objects identified by name, id and desc fields marked with @MemberField, where
 * name may not be null and defaults to "no-name", and id and desc fall back to the name while
 * unset.
 */
package com.melrebex.broker.digest;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.lang.Identity;

public abstract class DigestLoadingObject implements Identity {

	public DigestLoadingObject() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melrebex.broker.lang.Identity#getId()
	 */
	public final String getId() {
		// The fallback is stored in the field, so a name that changes later does not alter an id
		// that has already been read; getDesc behaves the same way.
		if (id == null) {
			id = name;
		}
		return id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melrebex.broker.lang.Identity#getName()
	 */
	public String getName() {
		return name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melrebex.broker.lang.Identity#getDesc()
	 */
	public String getDesc() {
		if (desc == null) {
			desc = name;
		}
		return desc;
	}

	// /////////////////////////////////////////////////////////////////////////
	// private
	private static final String DEFAULT_NAME = "no-name";
	@MemberField(nullable = false)
	private String name = DEFAULT_NAME;
	@MemberField
	private String id = null;
	@MemberField
	private String desc = null;

}
