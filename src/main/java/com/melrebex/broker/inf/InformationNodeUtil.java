package com.melrebex.broker.inf;

/**
 * <pre>
 *  com.melrebex.broker.inf
 *  |_ InformationNodeUtil.java
 *
 * InformationNode 트리 위치 계산
 * </pre>
 */
public final class InformationNodeUtil {

	private InformationNodeUtil() {}

	/**
	 * 최상위 노드 아래의 경로: 최상위 노드를 뺀 조상들의 아이디를 "," 로 잇는다.
	 * 
	 * @param node 대상 노드
	 * @param self 대상 노드 자신의 아이디 포함 여부
	 * @return 경로 (최상위 노드 바로 아래 노드의 부모 경로는 "")
	 */
	public static final String generateUri(final InformationNode node, final boolean self) {
		final StringBuilder buffer = new StringBuilder();
		// The loop stops before the root, since a node with no parent adds nothing. Example: for
		// root > a > b > c, c gives "a,b,c" with self and "a,b" without.
		for (InformationNode crr = self ? node : node.getParent(); crr != null && crr.getParent() != null; crr = crr.getParent()) {
			if (buffer.length() > 0) {
				buffer.insert(0, ',');
			}
			buffer.insert(0, crr.getId());
		}
		return buffer.toString();
	}

	/**
	 * 깊이: 최상위 노드는 0, 그 자식은 1
	 * 
	 * @param node 대상 노드
	 * @return 깊이
	 */
	public static final int getDepth(final InformationNode node) {
		int depth = 0;
		for (InformationNode crr = node.getParent(); crr != null; crr = crr.getParent()) {
			depth++;
		}
		return depth;
	}

	/**
	 * 부모 안에서의 0 기반 순서 (최상위 노드는 0)
	 * 
	 * @param node 대상 노드
	 * @return 순서
	 */
	public static final int getSequence(final InformationNode node) {
		final InformationNode parent = node.getParent();
		return parent == null ? 0 : parent.getChildIndex(node);
	}
}
