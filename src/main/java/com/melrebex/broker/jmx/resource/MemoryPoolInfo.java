/*
 * Holds the attributes of one memory pool MBean, handing the connection, object name and base name
 * to the JMXAttributeModel base. The KEY_ constants match the attribute names of the platform
 * memory pool MXBean, and ResourceMonitor reads usage, peak usage and collection usage through
 * them.
 */
package com.melrebex.broker.jmx.resource;

import com.melrebex.broker.jmx.JMXAttributeModel;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public final class MemoryPoolInfo extends JMXAttributeModel {

	private static final long serialVersionUID = -2845128475881256211L;
	
	public static final String
	KEY_POOL_NAME = "Name",
	KEY_MEMORY_TYPE = "Type",
	KEY_PEAK_USAGE = "PeakUsage",
	KEY_USAGE = "Usage",
	KEY_USAGE_THRESHOLD = "UsageThreshold",
	KEY_USAGE_THRESHOLD_COUNT = "UsageThresholdCount",
	KEY_USAGE_THRESHOLD_EXCEEDED = "UsageThresholdExceeded",
	KEY_USAGE_THRESHOLD_SUPPORTED = "UsageThresholdSupported",
	KEY_COLLECTION_USAGE = "CollectionUsage",
	KEY_COLLECTION_USAGE_THRESHOLD = "CollectionUsageThreshold",
	KEY_COLLECTION_USAGE_THRESHOLD_COUNT = "CollectionUsageThresholdCount",
	KEY_COLLECTION_USAGE_THRESHOLD_SUPPORTED = "CollectionUsageThresholdSupported",
	KEY_COLLECTION_USAGE_THRESHOLD_EXCEEDED = "CollectionUsageThresholdExceeded";
	
	public MemoryPoolInfo(MBeanServerConnection connection, 
						  ObjectName oName, String baseName) throws Exception {
		// ResourceMonitor passes the pool's name key property as baseName.
		super(connection, oName, baseName);
		
	}

}
