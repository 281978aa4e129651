/*
 * Hands out one shared instance per class name from a cache, and each instance looks up message
 * keys in BundleResource under that full class name.
 */
package com.melrebex.magent;

import java.util.HashMap;

public final class MessageResource {

	private static final HashMap<String, MessageResource>	bundles				= new HashMap<String, MessageResource>();
	final String											pkgName;
	
	
	
	public static final MessageResource getResource(Class clazz) {
		
		String				name	= clazz.getName();
		MessageResource		message	= null;
		
		
		// Lookup and insert share one lock, so concurrent first calls still create just one
		// instance per name.
		synchronized (bundles) {
			if ((message = bundles.get(name)) != null)
				return message;
			
			message = new MessageResource(name);
			
			bundles.put(name, message);
			return message;
		}
		
	}
	
	
	
	private MessageResource(String pkg) {
		pkgName = pkg;
	}
	
	
	
	public String getBundle(String key, String... args) {
		return BundleResource.getInstance().getBundle(pkgName, key, args);
	}
	
	

}
