/*
 * Builds an attribute model from one MBean when constructed. It asks the connection for the
 * MBean's attribute names and fetches all their values in a single getAttributes call. Each
 * returned value is stored with setAttribute. Composite values of the MemoryUsage type become
 * MemoryUsageInfo objects; any other composite is logged and stored unchanged.
 */
package com.melrebex.broker.jmx;

import com.melrebex.broker.jmx.resource.MemoryUsageInfo;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.AttrBaseModel;

import java.lang.management.MemoryUsage;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;

/**
 * JMX sub class
 * 
 */
public abstract class JMXAttributeModel extends AttrBaseModel {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 6852929580234340637L;
	
	/**
	 * The name and base label are transient, so serialization leaves them out; a deserialized copy
	 * holds null here.
	 */
	final transient ObjectName oName;
	final transient String baseName;
	
	protected JMXAttributeModel(MBeanServerConnection connection, ObjectName oName, String baseName) throws Exception {
		this.oName = oName;
		this.baseName = baseName;
		
		MBeanInfo info = connection.getMBeanInfo(oName);
		MBeanAttributeInfo[] attrInfos = info.getAttributes();
		
		AttributeList attrValues;
		
		// The pooled list only gathers attribute names for the request. It is handed back in
		// finally even when the fetch throws.
		List<Object> list = null;
		try {
			list = ResourceContext.getList();
			for (MBeanAttributeInfo attr : attrInfos) {
				list.add(attr.getName());
			}
			attrValues = connection.getAttributes(oName, list.toArray(new String[list.size()]));
		} finally {
			ResourceContext.recycleList(list);
		}

		// JMX getAttributes returns only the attributes it could read, so attributes it omits are
		// never set.
		for (int i = 0, length = attrValues.size(); i < length; i++) {
			Attribute attribute = (Attribute) attrValues.get(i);
			String name = attribute.getName();
			Object value = attribute.getValue();
			
			setAttribute(name, convert(info, name, value));
		}
	}
	
	private final Object convert(MBeanInfo info, String name, Object object) {
		if (object instanceof CompositeDataSupport) {
			return convertCompositeDataSupport(info, name, (CompositeDataSupport) object);
		} else {
			return object;
		}
	}
	
	private static final String MemoryUsageClassName = MemoryUsage.class.getName();
	private final Object convertCompositeDataSupport(MBeanInfo info, String name, CompositeDataSupport object) {
		CompositeType compositeType = object.getCompositeType();
		String typeName = compositeType.getTypeName();
		
		if (MemoryUsageClassName.equals(typeName)) {
			// The label joins the base name and attribute name, for example "server" and
			// "HeapMemoryUsage" give "server:HeapMemoryUsage".
			return new MemoryUsageInfo(baseName.concat(":").concat(name), MemoryUsage.from(object));
		}
		
		CommonLogGW.warn(ResourceContext.getBundledMessage("unknown.composite.data.support.type", 
				typeName));
		return object;
	}
}
