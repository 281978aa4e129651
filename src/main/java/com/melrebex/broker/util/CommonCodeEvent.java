/*
 * Hooks that CommonCodeTable calls when a group or entry is created or changed. Every method here
 * has an empty body, so these calls currently do nothing.
 */
package com.melrebex.broker.util;

public final class CommonCodeEvent {
	public static final void fireCodeEntryUpdate(String groupId, CommonCodeEntry cache, String code, String name, String desc) {}
	public static final void fireCodeGroupCreate(CommonCodeGroup group) {}
	public static final void fireCodeEntryCreate(CommonCodeGroup group, CommonCodeEntry cache) {}
	public static final void fireGroupInfoUpdate(CommonCodeGroup group, String oldName) {}
}
