/*
 * Static helpers that walk remote file manager MBeans as a tree. getRootNode collects matching
 * MBean names from a connector. getChildren expands each level. getListNode asks an MBean to list
 * a location and links each result back to that MBean and its parent, so the result can later be
 * expanded, downloaded or listed.
 */
package com.melrebex.broker.jmx.resource;

import com.melrebex.broker.kernel.jmx.RemoteFileManageMBean;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.bpel.connector.MBeanConnector;
import com.melrebex.broker.util.ActionController;
import com.melrebex.broker.util.IFile;

import java.util.Collection;

import javax.management.ObjectName;

public final class ResourceLocationInfoBroker {

	/**
	 * Pattern for every FileManager agent in the service.kernel domain. If building it fails, the
	 * action logs the error and returns null.
	 */
	private static final ObjectName DEFAULT_QUERY_OBJECT_NAME = 
		ActionController.doAction(new ActionController.ActionAdapter() {
			public Object action() {
				try {
					return ObjectName.getInstance("service.kernel:agent=FileManager,name=".concat("*"));
				} catch (Throwable e) {
					CommonLogGW.error(ResourceContext.getBundledMessage("default.object.name.is.invalid", 
																		"service.kernel:agent=FileManager,name=".concat("*")), 
									  e);
					return null;
				}
			}
		}, ObjectName.class);

	/**
	 * Dispatches on the element kind. A collection becomes proxies looked up through the
	 * connector, or string forms when there is no connector or an element isn't an ObjectName:
	 * [name, "x"] with a connector gives [proxy, "x"]. A file manager lists its root, and a
	 * location lists itself. Null or any other kind gives null.
	 */
	public static final Object[] getChildren(MBeanConnector connector, Object inputElement) {
		if (inputElement == null)
			return null;

		if (inputElement instanceof Collection) {
			Object[] objs = ((Collection<?>)inputElement).toArray();
			final int length = objs.length;
			Object[] beans = new Object[objs.length];
			for (int i = 0; i < length; i++) {
				Object obj = objs[i];
				beans[i] = (connector != null) && (obj instanceof ObjectName) ?
						   connector.getConnector().lookupMBean((ObjectName)obj, RemoteFileManageMBean.class)
						   : String.valueOf(obj);
			}
			return beans;
		} else if (inputElement instanceof RemoteFileManageMBean) { 
			RemoteFileManageMBean bean = (RemoteFileManageMBean)inputElement;
			return getListNode(bean, null, null);
		}else if (inputElement instanceof ResourceLocationInfo) {
			ResourceLocationInfo info = (ResourceLocationInfo) inputElement;
			RemoteFileManageMBean bean = info.getMbean();
			if(bean == null)
				return new Object[]{"bean is null!!"};
			return ResourceLocationInfoBroker.getListNode(bean, info, null);
		} else {
			return null;
		}
	}

	/**
	 * Fills the caller's collection with names matching the default query; the connector must be
	 * non-null.
	 */
	public static final void getRootNode(MBeanConnector connector, Collection<ObjectName> collection) {
		connector.getConnector().querynames(DEFAULT_QUERY_OBJECT_NAME, collection);
	}

	@SuppressWarnings("unused")
	public static final ResourceLocationInfo[] getListNode(RemoteFileManageMBean bean, 
																	ResourceLocationInfo info, String pattern) {
		// A null location lists from the MBean's root location.
		ResourceLocationInfo[] infos = bean.list(	info == null ? bean.getRootLocationInfo() : info);
		if(infos == null)
			return null;
		final int length = infos.length;
		ResourceLocationInfo elm;
		for(int i = 0;i < length;i++) {
			elm = infos[i];
			elm.setMbean(bean);
			// Results of a root listing get no parent, so they are top-level nodes.
			if(info != null) {
				elm.setParent(info);
			}
		}
		return infos;
	}
	
	public static final String getText(Object element) {
		if (element instanceof ResourceLocationInfo) {
			ResourceLocationInfo info = (ResourceLocationInfo) element;
			return info.toString();
		}
		else if (element instanceof RemoteFileManageMBean) {
			RemoteFileManageMBean bean = (RemoteFileManageMBean)element;
			return bean.getName();
		}
		else {
			// Any other element falls back to toString, so a null element throws
			// NullPointerException.
			return element.toString();
		}
	}

	/**
	 * This and the next helper need the MBean link that getListNode sets.
	 */
	public static final IFile getResourceLocationInfoBody(ResourceLocationInfo info) {
		RemoteFileManageMBean mbean = info.getMbean();
		return mbean.download(info);
	}
	
	public static final IFile[] getResourceLocationInfoList(ResourceLocationInfo info) {
		RemoteFileManageMBean mbean = info.getMbean();
		return mbean.listup(info);
	}
}
