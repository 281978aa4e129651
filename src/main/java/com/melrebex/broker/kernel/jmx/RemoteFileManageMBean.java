/*
 * Defines operations for browsing and fetching files under a served directory. BEAN_BASE_NAME is a
 * prefix that each bean completes with its display name.
 */
package com.melrebex.broker.kernel.jmx;

import com.melrebex.broker.jmx.resource.ResourceLocationInfo;
import com.melrebex.broker.util.IFile;

public interface RemoteFileManageMBean {

	public static final String BEAN_BASE_NAME = "service.kernel:agent=FileManager,name=";

	String getName();

	ResourceLocationInfo getRootLocationInfo();

	IFile[] listup(ResourceLocationInfo info);

	IFile download(ResourceLocationInfo info);

	ResourceLocationInfo[] list(ResourceLocationInfo info);

	ResourceLocationInfo[] list(ResourceLocationInfo info, String pattern);
}
