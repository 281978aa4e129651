/*
 * Package type codes held as byte constants with values 0, 1 and 2.
 */
package com.melrebex.broker.model;

public interface PackageModel extends ContainerModel {

	public final static byte PACKAGE_TYPE_SINGLE 		= 0;
	public final static byte PACKAGE_TYPE_SEQUENCIAL	= 1;
	public final static byte PACKAGE_TYPE_MULTI_NODE	= 2;
}
