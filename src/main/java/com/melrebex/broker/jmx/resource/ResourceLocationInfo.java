/*
 * Node in a remote file tree. The URI, type and name travel as attributes, while the owning file
 * manager MBean and the parent node are transient links set on the receiving side. toString
 * returns the name as display text.
 */
package com.melrebex.broker.jmx.resource;

import com.melrebex.broker.kernel.jmx.RemoteFileManageMBean;
import com.melrebex.broker.util.AttrBaseModel;

public final class ResourceLocationInfo extends AttrBaseModel {

	private static final long serialVersionUID = -5811447089088113853L;
	
	/**
	 * Values for KEY_RESOURCE_TYPE.
	 */
	public static final int TYPE_FILE = 1, TYPE_DIRECTORY = 2;
	
	public static final String 
	KEY_RESOURCE_URI = "KEY_RESOURCE_URI",
	KEY_RESOURCE_TYPE = "KEY_RESOURCE_TYPE",
	KEY_RESOURCE_NAME = "KEY_RESOURCE_NAME";
	
	/**
	 * Transient, so after deserialization it stays null until
	 * ResourceLocationInfoBroker.getListNode sets it again.
	 */
	private transient RemoteFileManageMBean mbean = null;
	
	public RemoteFileManageMBean getMbean() {
		return mbean;
	}

	public void setMbean(RemoteFileManageMBean mbean) {
		this.mbean = mbean;
	}

	private transient ResourceLocationInfo parent = null;

	public ResourceLocationInfo getParent() {
		return parent;
	}

	public void setParent(ResourceLocationInfo parent) { 
		this.parent = parent;
	}

	@Override
	public String toString() {
		return getStringAttribute(KEY_RESOURCE_NAME);
	}
}
