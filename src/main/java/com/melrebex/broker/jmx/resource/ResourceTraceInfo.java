/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.melrebex.broker.jmx.resource;

public class ResourceTraceInfo {
}
