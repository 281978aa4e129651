/*
 * Serializable root of the group tree. It wraps a single CommonGroupNode with id and name "ROOT",
 * whose direct children are the groups. getGroups, assignGroupSorter and getGroupNode each scan
 * those children and skip any child that is not a CommonGroupNode.
 */
package com.melrebex.broker.service.bpel.process;

import com.melrebex.broker.inf.InformationNode;
import com.melrebex.broker.lang.ResourceContext;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public final class CommonRepositoryRoot implements Serializable {

	private static final long serialVersionUID = 3925090632990270783L;

	final CommonGroupNode delegator;
	
	public CommonRepositoryRoot() {
		delegator = new CommonGroupNode(null, "ROOT", "ROOT");
	}
	
	public final CommonGroupNode getDelegator() {
		return delegator;
	}
	
	public final CommonGroupNode[] getGroups() {
		// Matching children are collected in a list taken from ResourceContext. The array is built
		// before the finally block hands the list back, so the caller never holds the pooled list.
		final InformationNode[] ins = delegator.getChildren();
		int size = ins.length;
		List<CommonGroupNode> temp = null;
		try {
			temp = ResourceContext.getList();
			for(int i = 0; i < size; i++) {
				final InformationNode node = ins[i];
				if(node instanceof CommonGroupNode) {
					temp.add((CommonGroupNode)node);
				}
			}
			return temp.toArray(new CommonGroupNode[temp.size()]);
		}
		finally {
			ResourceContext.recycleList(temp);
		}
	}
	
	public final void assignGroupSorter(Comparator<InformationNode> sorter) {
		final InformationNode[] ins = delegator.getChildren();
		int size = ins.length;
		for(int i = 0; i < size; i++) {
			final InformationNode node = ins[i];
			if(node instanceof CommonGroupNode) {
				((CommonGroupNode)node).setAttribute("CHILDREN_SORTER", sorter);
			}
		}
	}

	public final CommonGroupNode getGroupNode(String gid) {
		final InformationNode[] ins = delegator.getChildren();
		int size = ins.length;
		// Linear scan of the root's children by exact, case-sensitive id. The first match is
		// returned, and null if none matches.
		for(int i = 0; i < size; i++) {
			final InformationNode node = ins[i];
			if(node instanceof CommonGroupNode && node.getId().equals(gid)) {
				return (CommonGroupNode)node;
			}
		}
		return null;
	}
	
	/**
	 * Orders nodes by the natural String order of their ids, so "G10" sorts before "G2".
	 */
	public final int compare(InformationNode f, InformationNode s) {
		return f.getId().compareTo(s.getId());
	}
}
