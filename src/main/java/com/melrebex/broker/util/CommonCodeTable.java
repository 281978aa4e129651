/*
 * Single shared registry of code groups, reached through getTable. Both registration methods go
 * through lookup, which finds or creates a group while holding the lock on the group map.
 * registCode then locks that group's own entry map to update or add one entry. Each creation or
 * change calls the matching CommonCodeEvent hook.
 */
package com.melrebex.broker.util;

public final class CommonCodeTable {
	private static final CommonCodeTable table = new CommonCodeTable();
	public static CommonCodeTable getTable() {
		return table;
	}
	private final ArrayMap<String, CommonCodeGroup> map = new ArrayMap<String, CommonCodeGroup>();
	
	private CommonCodeTable() {}
	
	/**
	 * Registering an id that already exists renames that group and fires a group update.
	 */
	public final void registCodeGroup(String groupId, String groupName) {
		lookup(groupId, groupName);
	}
	
	public final void registCode(String groupId, String code, String codeName, String description) {
		// A null name finds the group without renaming it. If the group is missing, it is created
		// with the name "undefine".
		CommonCodeGroup group = lookup(groupId, null);
		ArrayMap<String, CommonCodeEntry> map = group.getTypedAttribute(CommonCodeGroup.KEY_CODE_MAP, ArrayMap.class);
		synchronized (map) {
			// A code that is registered again keeps its entry object and id. Only its name and
			// description are replaced, and the update hook fires before the change.
			CommonCodeEntry cache = map.get(code);
			if (cache != null) {
				CommonCodeEvent.fireCodeEntryUpdate(groupId, cache, code, codeName, description);
				cache.setAttribute(CommonCodeEntry.KEY_CODE_NAME, codeName);
				cache.setAttribute(CommonCodeEntry.KEY_CODE_DESC, description);
				return;
			}
			CommonCodeEntry create = new CommonCodeEntry(code, codeName, description);
			map.put(code, create);
			CommonCodeEvent.fireCodeEntryCreate(group, create);
		}
	}
	/**
	 * Holding the lock makes check-then-create atomic, so two callers racing on a new id end up
	 * with one group. A non-null name renames an existing group, and the old name is passed to the
	 * update hook.
	 */
	private final CommonCodeGroup lookup(String groupId, String groupName) {
		synchronized (map) {
			CommonCodeGroup group = map.get(groupId);
			if (group != null) {
				if (groupName != null) {
					String oldGroupName = group.getStringAttribute(CommonCodeGroup.KEY_CODE_GROUP_NAME);
					group.setAttribute(CommonCodeGroup.KEY_CODE_GROUP_NAME, groupName);
					CommonCodeEvent.fireGroupInfoUpdate(group, oldGroupName);
				}
				return group;
			}
			group = new CommonCodeGroup(groupId, groupName == null ? "undefine" : groupName);
			map.put(groupId, group);
			CommonCodeEvent.fireCodeGroupCreate(group);
			return group;
		}
	}
}
