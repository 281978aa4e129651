package com.melrebex.broker.inf;

import java.util.Comparator;

/**
 * <pre>
 *  com.melrebex.broker.inf
 *  |_ InformationNodeComparator.java
 *
 * InformationNode Comparator
 * </pre>
 */
public final class InformationNodeComparator implements Comparator<InformationNode> {

	/** ID Comparator */
	public static final InformationNodeComparator ID = //
			new InformationNodeComparator(InformationNode.ID);

	/** 속성명 */
	final String attr;

	/**
	 * 생성자
	 * 
	 * @param attr 비교 대상 속성명
	 */
	private InformationNodeComparator(final String attr) {
		this.attr = attr;
	}

	/**
	 * InformationNode 속성값 비교
	 * 
	 * @param o1
	 * @param o2
	 * @return 정렬순서
	 */
	@Override
	public final int compare(final InformationNode o1, final InformationNode o2) {
		// String.valueOf turns a missing attribute into "null", which then sorts as that text. The
		// comparison is by characters, so "10" sorts before "9".
		final String obj1 = String.valueOf(o1.getAttribute(this.attr));
		final String obj2 = String.valueOf(o2.getAttribute(this.attr));
		return obj1.compareTo(obj2);
	}
}
