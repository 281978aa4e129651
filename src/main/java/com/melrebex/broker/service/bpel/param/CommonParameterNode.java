package com.melrebex.broker.service.bpel.param;

import com.melrebex.broker.inf.InformationNode;
import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.broker.util.ISelector;

/**
 * 파라메터 트리의 노드. 아이디는 파라메터(칼럼) 명, 이름은 설명이다.
 * 속성 키는 파라메터 sheet 의 칼럼명을 따른다 ({@link ParamConstants#generateSheet(ParameterRoot)}).
 */
public final class CommonParameterNode extends InformationNode<CommonParameterNode, CommonParameterNode> {

	private static final long serialVersionUID = -5417305935626419342L;

	public static final String PARAM_TYPE_NAME = "COLUMN_TYPE_NAME";
	public static final String PARAM_KIND = "COLUMN_KIND";
	public static final String DEFAULT_VALUE = "DEFAULT_VALUE";
	public static final String PARAM_FORMAT = "COLUMN_FORMAT";
	public static final String PARAM_PATH = "COLUMN_PATH";

	/** 복사 생성자가 복사하는 속성 */
	private static final String[] COPY_ATTRIBUTES = { ID, NAME, PARAM_TYPE_NAME, PARAM_KIND, DEFAULT_VALUE, PARAM_FORMAT, PARAM_PATH };

	/** 최상위 노드가 속한 ParameterRoot. 직렬화 대상 아님 (ParameterRoot 가 다시 설정) */
	private transient ParameterRoot parameterRoot = null;

	@Override
	protected Class<CommonParameterNode> getChildrenType() {
		return CommonParameterNode.class;
	}

	/** 직렬화 복원용 */
	public CommonParameterNode() {
		super();
	}

	public CommonParameterNode(CommonParameterNode parent, String id, String name) {
		super(parent, id, name);
	}

	public CommonParameterNode(CommonParameterNode parent, String id, String name, int type, int kind) {
		this(parent, id, name);
		setParamType(type);
		setParamKind(kind);
	}

	public CommonParameterNode(CommonParameterNode parent, String id, String name, int type, int kind,
			String defaultValue, String format, String path) {
		this(parent, id, name, type, kind);
		setStringAttr(DEFAULT_VALUE, defaultValue);
		setStringAttr(PARAM_FORMAT, format);
		setStringAttr(PARAM_PATH, path);
	}

	/**
	 * 파라메터 sheet 의 한 행에서 생성
	 */
	public CommonParameterNode(CommonParameterNode parent, ISelector selector) {
		this(parent, selector.getParameter("COLUMN_NAME"), selector.getParameter("COLUMN_DESC"));
		// The type name is stored exactly as read, without mapping through the type map.
		setParamTypeName(selector.getParameter(PARAM_TYPE_NAME));
		// COLUMN_KIND must hold the numeric kind code as written by generateSheet; a null or
		// non-numeric value throws NumberFormatException.
		setParamKind(ParamConstants.getFieldKindValueFromDB(selector.getParameter(PARAM_KIND)));
		setStringAttr(DEFAULT_VALUE, selector.getParameter(DEFAULT_VALUE));
		setStringAttr(PARAM_FORMAT, selector.getParameter(PARAM_FORMAT));
		setStringAttr(PARAM_PATH, selector.getParameter(PARAM_PATH));
	}

	/**
	 * source 의 속성(자식 제외)을 복사
	 */
	public CommonParameterNode(CommonParameterNode parent, CommonParameterNode source) {
		// Id and name start null and are then set from source through ID and NAME in
		// COPY_ATTRIBUTES. Attributes not listed there, and all children, are left behind.
		this(parent, null, null);
		for (String key : COPY_ATTRIBUTES) {
			setAttribute(key, source.getAttribute(key));
		}
	}

	/**
	 * children 을 target 의 자식으로 합친다. 같은 아이디/kind 의 자식이 없으면 복사해서 추가하고, 그 아래를 다시 합친다.
	 */
	public static final void merge(CommonParameterNode[] children, CommonParameterNode target) {
		for (CommonParameterNode child : children) {
			// Matching is by id and kind, so an existing child is reused and only its missing
			// descendants are added. A child with the same id but another kind becomes a separate
			// node.
			CommonParameterNode same = target.getChildrenByName(child.getId(), child.getParamKind());
			if (same == null) {
				same = new CommonParameterNode(target, child);
				same.bindParent(false);
			}
			// The recursion ends at nodes with no children.
			merge(child.getChildren(), same);
		}
	}

	/**
	 * 최상위 노드는 ROOT, STRUCT/SHEET 타입은 자식이 아직 없어도 COMPOSITE, 나머지는 LEAF
	 */
	@Override
	public int getNodeType() {
		// A node without a parent is ROOT even if its type is STRUCT or SHEET.
		if (getParent() == null) {
			return ParamConstants.NODE_TYPE_ROOT;
		}
		return ArrayUtilities.findArrayIndex(ParamConstants.STRUCT_DATA_TYPES, getParamTypeName(), true) >= 0
				? ParamConstants.NODE_TYPE_COMPOSITE : ParamConstants.NODE_TYPE_LEAF;
	}

	/**
	 * 같은 아이디라도 kind (IN/OUT/...) 가 다르면 다른 파라메터
	 */
	@Override
	protected boolean compareParameterIdentity(InformationNode node) {
		return super.compareParameterIdentity(node) && ((CommonParameterNode) node).getParamKind() == getParamKind();
	}

	/**
	 * 아이디(파라메터 명)와 kind 로 자식 검색
	 */
	public final CommonParameterNode getChildrenByName(String name, int kind) {
		for (CommonParameterNode child : getChildren()) {
			// name must not be null, and the first child with the same kind and id wins.
			if (child.getParamKind() == kind && name.equals(child.getId())) {
				return child;
			}
		}
		return null;
	}

	public final ParameterRoot getParameterRoot() {
		return parameterRoot;
	}

	public final void setParameterRoot(ParameterRoot parameterRoot) {
		this.parameterRoot = parameterRoot;
	}

	/**
	 * @param type ParamConstants.TYPE_*, 이름({@link ParamConstants#getFieldTypeName(int)})으로 저장
	 */
	public final void setParamType(int type) {
		// An unknown code is stored as STRING, because getFieldTypeName falls back to it.
		setParamTypeName(ParamConstants.getFieldTypeName(type));
	}

	public final void setParamTypeName(String typeName) {
		setStringAttr(PARAM_TYPE_NAME, typeName);
	}

	public final String getParamTypeName() {
		return getStringAttr(PARAM_TYPE_NAME);
	}

	public final void setParamKind(int kind) {
		setObjectAttr(PARAM_KIND, Integer.valueOf(kind));
	}

	public final int getParamKind() {
		return getIntegerAttr(PARAM_KIND);
	}

	public final String getDefaultValue() {
		return getStringAttr(DEFAULT_VALUE);
	}

	public final String getParamFormat() {
		return getStringAttr(PARAM_FORMAT);
	}

	public final String getParamPath() {
		return getStringAttr(PARAM_PATH);
	}
}
