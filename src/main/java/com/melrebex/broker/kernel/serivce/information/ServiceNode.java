/*
 * Abstract serializable base that holds a name, a URI and a description. All three are set once
 * through the protected constructor and are then read only through final getters.
 */
package com.melrebex.broker.kernel.serivce.information;

import java.io.Serializable;

public abstract class ServiceNode implements Serializable {
	private static final long serialVersionUID = -2791222285226412921L;
	protected ServiceNode(String name, String uri, String desc) {
		this.name = name;
		this.uri = uri;
		this.desc = desc;
	}
	
	private String name;
	public final String getName() {
		return name;
	}

	private String uri;
	public final String getUri() {
		return uri;
	}

	private String desc;
	public final String getDesc() {
		return desc;
	}
}
