package com.melrebex.broker.jmx.resource;

import com.melrebex.broker.util.AttrBaseModel;

import java.lang.management.RuntimeMXBean;

/**
 * Snapshot of a RuntimeMXBean taken once, in the constructor. Each value is stored under its KEY_
 * constant.
 */
public final class RuntimeInfo extends AttrBaseModel {

	private static final long serialVersionUID = 2902914507731036088L;

	public static final String KEY_NAME = "KEY_NAME";
	public static final String KEY_BOOT_CLASS_PATH = "KEY_BOOT_CLASS_PATH";
	public static final String KEY_LIBRARY_PATH = "KEY_LIBRARY_PATH";
	public static final String KEY_CLASS_PATH = "KEY_CLASS_PATH";
	public static final String KEY_INPUT_ARGUMENTS = "KEY_INPUT_ARGUMENTS";
	public static final String KEY_START_TIME = "KEY_START_TIME";
	public static final String KEY_UPTIME = "KEY_UPTIME";
	public static final String KEY_VM_NAME = "KEY_VM_NAME";
	public static final String KEY_VM_VENDOR = "KEY_VM_VENDOR";
	public static final String KEY_VM_VERSION = "KEY_VM_VERSION";
	public static final String KEY_MANAGEMENT_SPEC_VERSION = "KEY_MANAGEMENT_SPEC_VERSION";
	public static final String KEY_SPEC_NAME = "KEY_SPEC_NAME";
	public static final String KEY_SPEC_VENDOR = "KEY_SPEC_VENDOR";
	public static final String KEY_SPEC_VERSION = "KEY_SPEC_VERSION";
	public static final String KEY_SYSTEM_PROPERTIES = "KEY_SYSTEM_PROPERTIES";

	public RuntimeInfo(RuntimeMXBean runtimeBean) {
		this.setAttribute(KEY_NAME, runtimeBean.getName());
		// getBootClassPath throws UnsupportedOperationException when the VM lacks support, so this
		// key is stored only when supported. Readers must allow KEY_BOOT_CLASS_PATH to be absent.
		if (runtimeBean.isBootClassPathSupported()) this.setAttribute(KEY_BOOT_CLASS_PATH, runtimeBean.getBootClassPath());
		this.setAttribute(KEY_CLASS_PATH, runtimeBean.getClassPath());
		this.setAttribute(KEY_INPUT_ARGUMENTS, runtimeBean.getInputArguments());
		this.setAttribute(KEY_LIBRARY_PATH, runtimeBean.getLibraryPath());
		this.setAttribute(KEY_MANAGEMENT_SPEC_VERSION, runtimeBean.getManagementSpecVersion());
		this.setAttribute(KEY_SPEC_NAME, runtimeBean.getSpecName());
		this.setAttribute(KEY_SPEC_VENDOR, runtimeBean.getSpecVendor());
		this.setAttribute(KEY_SPEC_VERSION, runtimeBean.getSpecVersion());
		// Start time and uptime are milliseconds read here, so the stored uptime does not advance
		// later.
		this.setAttribute(KEY_START_TIME, runtimeBean.getStartTime());
		this.setAttribute(KEY_SYSTEM_PROPERTIES, runtimeBean.getSystemProperties());
		this.setAttribute(KEY_UPTIME, runtimeBean.getUptime());
		this.setAttribute(KEY_VM_NAME, runtimeBean.getVmName());
		this.setAttribute(KEY_VM_VENDOR, runtimeBean.getVmVendor());
		this.setAttribute(KEY_VM_VERSION, runtimeBean.getVmVersion());
	}

}
