/*
 * Defines the parameter type and kind codes with their names, converts among type names, internal
 * type codes, database column type names and java.sql.Types codes, and moves parameter trees to
 * and from tabular rows. The static blocks fill typeMap and kindMap as name-to-code maps, which
 * the lookup methods read in both directions through get and getKey. generateParameterRoot reads
 * rows from an ISelector and hangs one CommonParameterNode per row under the parent named by that
 * row's COLUMN_PARENT path, so a parent's row must be read before its children's rows.
 * generateSheet goes the other way, writing a root's nodes depth-first as rows under
 * RECORD_HEADER.
 */
package com.melrebex.broker.service.bpel.param;

import com.melrebex.broker.inf.InformationNode;
import com.melrebex.broker.inf.InformationNodeUtil;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.SequenceMap;
import com.melrebex.broker.util.SimpleStringTokenizer;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.param.CommonDataSheet;

import java.sql.Types;

/**
 * 파라메터 정보를 처리하는 공통 상수 클래스
 */
public final class ParamConstants {

	/**
	 * Parameter타입에 대한 정의
	 */
	public final static int TYPE_UNKNOWN = 0;
	
	public final static String DATA_TYPE_UNKNOWN = "UNKNOWN";
	
	public final static int TYPE_STRING = 1;
	
	public final static String DATA_TYPE_STRING = "STRING";
	
	public final static int TYPE_INTEGER = 2;
	
	public final static String DATA_TYPE_INTEGER = "INTEGER";
	
	public final static int TYPE_FLOAT = 3;
	
	public final static String DATA_TYPE_FLOAT = "FLOAT";
	
	public final static int TYPE_DATE = 4;
	
	public final static String DATA_TYPE_DATE = "DATE";
	
	public final static int TYPE_TIME = 5;
	
	public final static String DATA_TYPE_TIME = "TIME";
	
	public final static int TYPE_STRUCT = 6;
	
	public final static String DATA_TYPE_STRUCT = "STRUCT";
	
	public final static int TYPE_SHEET = 7;
	
	public final static String DATA_TYPE_SHEET = "SHEET";
	
	public final static int TYPE_BINARY_STREAM = 8;
	
	public final static String DATA_TYPE_BINARY_STREAM = "BLOB";
	
	public final static int TYPE_CHARACTER_STREAM = 9;
	
	public final static String DATA_TYPE_CHARACTER_STREAM = "CLOB";
	
	public final static int TYPE_BOOLEAN = 10;
	
	public final static String DATA_TYPE_BOOLEAN = "BOOL";
	
	public final static int TYPE_LONG = 11;
	
	public final static String DATA_TYPE_LONG = "LONG";
	
	public final static int TYPE_DOUBLE = 12;
	
	public final static String DATA_TYPE_DOUBLE = "DOUBLE";
	
	public final static int TYPE_BIG_DECIMAL = 13;
	
	public final static String DATA_TYPE_BIG_DECIMAL = "BIG_DECIMAL";
	
	public final static int TYPE_NULL = 99;
	
	public final static String DATA_TYPE_NULL = "BLANK";
	
	public final static int TYPE_BEFORE_LIKE_STRING = 101;
	
	public final static String DATA_TYPE_BEFORE_LIKE_STRING = "LK_STR";
	
	public final static int TYPE_AFTER_LIKE_STRING = 102;
	
	public final static String DATA_TYPE_AFTER_LIKE_STRING = "STR_LK";
	
	public final static int TYPE_BOTH_LIKE_STRING = 103;
	
	public final static String DATA_TYPE_BOTH_LIKE_STRING = "LK_STR_LK";
	
	/** type matching용 */
	public final static int TYPE_UNMATCHED = Integer.MAX_VALUE;
	
	/** CURSOR타입에 대한 값 */
	public final static int CURSOR = -10;
	
	/**
	 * The two type names whose nodes hold other values rather than a single value.
	 */
	public final static String[] STRUCT_DATA_TYPES = { 
		  	ParamConstants.DATA_TYPE_STRUCT, 
		  	ParamConstants.DATA_TYPE_SHEET 
		  };
	
	/**
	 * Order matters: for codes 1 to 13 the entry at index code - 1 is that code's name
	 * (TYPE_BINARY_STREAM 8 is at index 7, "BLOB"), which getGeneralColumnTypeName relies on.
	 * BLANK and the LIKE names follow at indexes 13 to 16, and UNKNOWN and CURSOR are absent.
	 */
	public static final String[] DataType = new String[] {
			  	ParamConstants.DATA_TYPE_STRING, ParamConstants.DATA_TYPE_INTEGER,
			  	ParamConstants.DATA_TYPE_FLOAT, ParamConstants.DATA_TYPE_DATE,
			  	ParamConstants.DATA_TYPE_TIME,
			  	ParamConstants.DATA_TYPE_STRUCT, ParamConstants.DATA_TYPE_SHEET,
			  	ParamConstants.DATA_TYPE_BINARY_STREAM, ParamConstants.DATA_TYPE_CHARACTER_STREAM,
			  	ParamConstants.DATA_TYPE_BOOLEAN,
			  	ParamConstants.DATA_TYPE_LONG,
			  	ParamConstants.DATA_TYPE_DOUBLE,
			  	ParamConstants.DATA_TYPE_BIG_DECIMAL,
			  	ParamConstants.DATA_TYPE_NULL,
			  	ParamConstants.DATA_TYPE_BEFORE_LIKE_STRING,
			  	ParamConstants.DATA_TYPE_AFTER_LIKE_STRING,
			  	ParamConstants.DATA_TYPE_BOTH_LIKE_STRING
			  };

	/**
	 * Name-to-code map read forwards by getFieldTypeValue and backwards by getFieldTypeName;
	 * unlike DataType it also holds UNKNOWN and CURSOR.
	 */
	private static final ArrayMap<String, Integer> typeMap = new ArrayMap<String, Integer>();
	
	/**
	 * Static initializers run in textual order, so this is taken from typeMap before the static
	 * block below adds any entry; what it then exposes rests on how getGhostMap ties it to
	 * typeMap.
	 */
	static public final SequenceMap<String, Integer> EXPORT_TYPE_MAP = 
		ParamConstants.typeMap.getGhostMap();
	
	static {
		
		typeMap.put(ParamConstants.DATA_TYPE_STRING, 			Integer.valueOf(TYPE_STRING));
		typeMap.put(ParamConstants.DATA_TYPE_UNKNOWN, 			Integer.valueOf(TYPE_UNKNOWN));
		typeMap.put(ParamConstants.DATA_TYPE_INTEGER, 			Integer.valueOf(TYPE_INTEGER));
		typeMap.put(ParamConstants.DATA_TYPE_FLOAT, 			Integer.valueOf(TYPE_FLOAT));
		typeMap.put(ParamConstants.DATA_TYPE_DATE, 		 	    Integer.valueOf(TYPE_DATE));
		typeMap.put(ParamConstants.DATA_TYPE_TIME, 			 	Integer.valueOf(TYPE_TIME));
		typeMap.put(ParamConstants.DATA_TYPE_STRUCT, 			Integer.valueOf(TYPE_STRUCT));
		typeMap.put(ParamConstants.DATA_TYPE_SHEET, 			Integer.valueOf(TYPE_SHEET));
		typeMap.put(ParamConstants.DATA_TYPE_BINARY_STREAM, 	Integer.valueOf(TYPE_BINARY_STREAM));
		typeMap.put(ParamConstants.DATA_TYPE_CHARACTER_STREAM, 	Integer.valueOf(TYPE_CHARACTER_STREAM));
		typeMap.put(ParamConstants.DATA_TYPE_BOOLEAN, 			Integer.valueOf(TYPE_BOOLEAN));
		typeMap.put(ParamConstants.DATA_TYPE_LONG, 			Integer.valueOf(TYPE_LONG));
		typeMap.put(ParamConstants.DATA_TYPE_DOUBLE, 			Integer.valueOf(TYPE_DOUBLE));
		typeMap.put(ParamConstants.DATA_TYPE_BIG_DECIMAL, 		Integer.valueOf(TYPE_BIG_DECIMAL));
		typeMap.put(ParamConstants.DATA_TYPE_NULL,				Integer.valueOf(TYPE_NULL));
		typeMap.put(ParamConstants.DATA_TYPE_BEFORE_LIKE_STRING,Integer.valueOf(TYPE_BEFORE_LIKE_STRING));
		typeMap.put(ParamConstants.DATA_TYPE_AFTER_LIKE_STRING,	Integer.valueOf(TYPE_AFTER_LIKE_STRING));
		typeMap.put(ParamConstants.DATA_TYPE_BOTH_LIKE_STRING,	Integer.valueOf(TYPE_BOTH_LIKE_STRING));
		// The only entry whose code is negative, so getFieldTypeName(-10) gives "CURSOR" and
		// getFieldTypeValue("CURSOR") gives -10.
		typeMap.put("CURSOR", 									Integer.valueOf(CURSOR));
	}

	/**
	 * Returns the one map built during class loading; getKindMap, by contrast, calls getGhostMap
	 * on every call.
	 */
	public static SequenceMap<String, Integer> getTypeMap() {
		
		return EXPORT_TYPE_MAP;
	}

	/**
	 * Parameter의 동작 유형 정의
	 */
	public static final int STMT_SELECT = 1;
	
	public static final int STMT_UPDATE = 2;
	
	public static final int STMT_INSERT = 3;
	
	public static final String RESULT_TYPE_INDEX = "RESULT";
	
	public static final String UPDATE_TYPE_INDEX = "AFFECT_CNT";
	
	public static final String EXECUTE_ERROR_STACK_NAME = "ERROR_STACK";
	
	public static final String INPUT = "IN";
	
	public static final String OUTPUT = "OUT";
	
	public static final String RESULT = "RESULT";
	
	public static final String AFFECT_COUNT = "AFFECT_CNT";
	
	public static final String SOURCE_COPY = "SOURCE_COPY";
	
	public static final String INOUT= "INOUT";
	
	/**
	 * Parallel to KindTypeV: the name at each index is the kind at the same index there. KIND_SKIP
	 * appears in neither array and has no entry in kindMap.
	 */
	public static final String[] KindType = new String[] { INPUT, OUTPUT,
			AFFECT_COUNT, RESULT, SOURCE_COPY, INOUT };

	public static final int KIND_SKIP = 0;

	public static final int KIND_INPUT = 1;

	public static final int KIND_OUTPUT = 2;

	public static final int KIND_AFFECT_COUNT = 3;

	public static final int KIND_RESULT = 4;

	public static final int KIND_SOURCE_COPY = 5;
	
	public static final int KIND_INOUT = 6;

	public static final int[] KindTypeV = new int[] { KIND_INPUT, KIND_OUTPUT,
			KIND_AFFECT_COUNT, KIND_RESULT, KIND_SOURCE_COPY, KIND_INOUT };

	/**
	 * Name-to-kind map behind getFieldKindValue, getFieldKindName and getKindMap, filled by the
	 * static block below.
	 */
	private static final ArrayMap<String, Integer> kindMap = new ArrayMap<String, Integer>();
	static {
		kindMap.put(INPUT, Integer.valueOf(KIND_INPUT));
		kindMap.put(OUTPUT, Integer.valueOf(KIND_OUTPUT));
		kindMap.put(AFFECT_COUNT, Integer.valueOf(KIND_AFFECT_COUNT));
		kindMap.put(RESULT, Integer.valueOf(KIND_RESULT));
		kindMap.put(SOURCE_COPY, Integer.valueOf(KIND_SOURCE_COPY));
		kindMap.put(INOUT, Integer.valueOf(KIND_INOUT));
	}

	/**
	 * Values of CommonParameterNode.getNodeType; only composite nodes may be parents when a tree
	 * is loaded, and only leaf and composite nodes are written out as rows.
	 */
	public static final int NODE_TYPE_ROOT = 0;
	
	public static final int NODE_TYPE_LEAF = 1;
	
	public static final int NODE_TYPE_COMPOSITE = 2;
	
	/**
	 * Column names for generateSheet; their order must match the Object[] rows built in
	 * appendParameterNode. COLUMN_PARENT and COLUMN_KIND are also the names searchLoadParentNode
	 * reads from a selector row.
	 */
	private final static String[] RECORD_HEADER = {
			"BUSINESS_ID", 
			"COLUMN_URI",
			"COLUMN_NAME", 
			"COLUMN_PARENT",
			"COLUMN_DESC", 
			"COLUMN_TYPE_NAME", 
			"COLUMN_KIND", 
			"DEFAULT_VALUE",
			"COLUMN_DEPTH",
			"COLUMN_FORMAT",
			"COLUMN_PATH",
			"COL_SEQ"};

	/**
	 * Each name is wrapped in brackets so that indexOf only matches whole names: "[INT]" is not
	 * found inside "[INTEGER]", and "[LONG]" is not found inside "[LONG RAW]".
	 */
	static final String STRING_TYPE_INDEXES ="[STRING][VARCHAR][VARCHAR2][NVARCHAR][NVARCHAR2][CHAR][NCHAR]";
	static final String INTEGER_TYPE_INDEXES ="[INTEGER][SMALLINT][INT][BIG_DECIMAL]";
	static final String NUMBER_TYPE_INDEXES ="[NUMERIC][REAL][NUMBER]";
	static final String BINARY_TYPE_INDEXES ="[BLOB][LONG RAW]";
	static final String CHARACTER_TYPE_INDEXES ="[CLOB][LONG]";
	static final String DATE_TYPE_INDEXES ="[DATE][TIME][DATETIME]";
	static final String STRUCT_TYPE_INDEXES ="[STRUCT][ORA_STRUCT]";
	static final String BOOLEAN_TYPE_INDEXES ="[BOOLEAN][BOOL]";
	static final String SHEET_TYPE_INDEXES ="[CURSOR][SHEET]";

	/**
	 * Codes missing from typeMap fall back to "STRING": 0 gives "UNKNOWN", but 42 gives "STRING".
	 */
	public static final String getFieldTypeName(final int code) {

		final String name = typeMap.getKey(Integer.valueOf(code));

		return name == null ? ParamConstants.DATA_TYPE_STRING : name;
	}

	/**
	 * Names missing from typeMap fall back to TYPE_STRING (1), so "VARCHAR" gives 1, the same as
	 * "STRING".
	 */
	public static final int getFieldTypeValue(final String node) {
		final Integer code = typeMap.get(node);

		return code == null ? ParamConstants.TYPE_STRING : code.intValue();
	}

	/**
	 * @param node
	 * @return DataType 배열에서의 위치, 없으면 0
	 */
	public static final int getFieldTypeSequence(final CommonParameterNode node) {
		
		// Returns 0 both for STRING and for any name not in DataType, such as "UNKNOWN" or
		// "CURSOR". A null node throws NullPointerException.
		for (int i = 0; i < ParamConstants.DataType.length; ++i) {
			if (ParamConstants.DataType[i].equals(node.getParamTypeName())) {
				return i;
			}
		}

		return 0;
	}

	public static final int getNodeType(Object node) {
		
		// Gives -1 for null and for any object that is not a CommonParameterNode, since instanceof
		// is false for both.
		return node instanceof CommonParameterNode ? ((CommonParameterNode)node).getNodeType() : -1;	 
	}
	
	public static final boolean isComplexNode(Object node) {
		
		// Root nodes and non-node objects both give false here and in isSimpleNode.
		return ( ParamConstants.getNodeType(node) == ParamConstants.NODE_TYPE_COMPOSITE ? true : false);	 
	}

	public static final boolean isSimpleNode(Object node) {
		
		return ( ParamConstants.getNodeType(node) == ParamConstants.NODE_TYPE_LEAF ? true : false);	 
	}

	public static SequenceMap<String, Integer> getKindMap() {
		
		// Calls getGhostMap on each call instead of keeping one exported map.
		return kindMap.getGhostMap();
	}

	/**
	 * Integer.parseInt throws NumberFormatException on null, blank or non-decimal text such as
	 * "IN".
	 */
	public static final int getFieldKindValueFromDB(final String type) {
		//may be exception
		return Integer.parseInt(type);
	}

	public static final int getFieldKindValue(final String type) {
		
		// Unknown names fall back to KIND_INPUT, so "SKIP" gives 1.
		Integer code = kindMap.get(type);

		return code == null ? KIND_INPUT : code.intValue();
	}
	
	/**
	 * @param node
	 * @return KindTypeV 배열에서의 위치, 없으면 0
	 */
	public static final int getFieldKindSequence(final CommonParameterNode node ) {
		
		// Returns the kind's index in KindTypeV, for example KIND_RESULT 4 gives 3. KIND_SKIP and
		// unknown kinds give 0, the same as KIND_INPUT.
		for(int i = 0; i < ParamConstants.KindTypeV.length; ++i) {
			if(node.getParamKind() == ParamConstants.KindTypeV[i] ) {
				return i;
			}
		}
		
		return 0;
	}

	/**
	 * @param code
	 * @return
	 */
	public static final String getFieldKindName(final int code) {
		String name = kindMap.getKey(Integer.valueOf(code));
		
		// Codes without a name, such as KIND_SKIP 0, give "~".
		return name == null ? "~" : name;
	}

	/**
	 * @param str
	 * @param maxlength
	 * @return
	 */
	public static final String checkLength(final String str, final int maxlength) {
		
		// Null becomes a blank string instead of failing the length check.
		if(str == null) {
			return Constant.BLANK_STRING;
		}
		
		// A length equal to maxlength passes: "abcd" passes with 4 and throws with 3.
		if(str.length() > maxlength) {
			throw new RuntimeException(str + " is exceed " + maxlength + " or null");
		}
		
		return str;
	}
	
	/**
	 * @param node
	 * @return
	 */
	public static final String getBusinessId(final CommonParameterNode node) {
		// Fails with the RuntimeException of getParameterRoot when no ancestor carries a root.
		return ParamConstants.getParameterRoot(node).getBusinessId();
	}
	
	/**
	 * @param node
	 * @return
	 */
	public static final ParameterRoot getParameterRoot(final CommonParameterNode node) {
		// The search starts at the parent, so the node's own getParameterRoot is never consulted.
		// Ancestors that are not CommonParameterNode are passed over.
		InformationNode crrNode = node.getParent();

		while (crrNode != null) {
			if ((crrNode instanceof CommonParameterNode) &&
				((CommonParameterNode) crrNode).getParameterRoot() != null)
				return ((CommonParameterNode) crrNode).getParameterRoot();

			crrNode = crrNode.getParent();

		}
		throw new RuntimeException("parent node not found:" + node);
	}

	/**
	 * @param root
	 * @param selector
	 */
	public static final void generateParameterRoot(final ParameterRoot root, final ISelector selector) 
	throws Exception
	{
		
		CommonParameterNode newParamNode = null;
		
		CommonParameterNode crrNode = null;
		
		// The selector is opened before the first next() and endRead is called after the last row.
		selector.open();
		
		while (selector.next()) {
			// Each row's parent must already be in the tree, so rows have to arrive with parents
			// ahead of their children.
			crrNode = searchLoadParentNode(root, selector);
			
			newParamNode = createNode(crrNode, selector);

			crrNode.addChild(newParamNode);
		}
		selector.endRead();
	}

	
	/**
	 * @param root
	 * @param selector
	 * @return
	 */
	private static CommonParameterNode searchLoadParentNode(final ParameterRoot root, final ISelector selector) {

		// Rows with a blank parent path attach directly to the root's delegator.
		CommonParameterNode crrNode = root.getDelegator();
		
		final String parentName = selector.getParameter("COLUMN_PARENT");
		
		// Parsed before the blank-parent check, so every row, even a top-level one, needs a
		// numeric COLUMN_KIND.
		final int kind = Integer.parseInt(selector.getParameter("COLUMN_KIND"));
		
		// StringUtils.isNull is given true as its second argument, which decides what counts as an
		// empty parent name.
		if (StringUtils.isNull(parentName, true)) {
			return crrNode;
		}

		CommonParameterNode tmpNode = null;

		// COLUMN_PARENT is a comma-separated path walked from the top down. With "A,B", A is
		// looked up among the delegator's children and B among A's, and the B node is returned.
		String [] parents = SimpleStringTokenizer.toStringArray(parentName, ",", true, false); 
		
		for(String parent : parents) {
			// The lookup matches the row's own kind as well as the name, so a parent must have the
			// same kind as its child.
			tmpNode = crrNode.getChildrenByName(parent, kind);
			
			if (tmpNode == null) {
				throw new RuntimeException("cannot find parent node");
			}
	
			// Only composite nodes may hold children; a leaf or root on the path aborts the whole
			// load.
			switch (tmpNode.getNodeType()) {
				case NODE_TYPE_COMPOSITE:
					crrNode = tmpNode;
					break;
				case NODE_TYPE_LEAF:
				case NODE_TYPE_ROOT:
				default:
					throw new RuntimeException("invalid parent node");
			}
		}
		return crrNode;
	}

	/**
	 * @param parent
	 * @param selector
	 * @return
	 */
	private static final CommonParameterNode createNode(
			final CommonParameterNode parent, final ISelector selector) {

		return new CommonParameterNode(parent, selector);
	}

	/**
	 * @param root
	 * @return
	 */
	public static final CommonDataSheet generateSheet(ParameterRoot root) {

		// Only the delegator's descendants become rows; the delegator node itself is not written.
		CommonDataSheet sheet = new CommonDataSheet();

		sheet.setHeaders(RECORD_HEADER, RECORD_HEADER.length);

		ParamConstants.appendParameterNode(root, sheet, root.getDelegator().getChildren());

		return sheet;
	}

	/**
	 * @param root
	 * @param sheet
	 * @param nodes
	 */
	static final void appendParameterNode(
		final ParameterRoot root,
		final CommonDataSheet sheet,
		final InformationNode[] nodes) {

		// Writes rows in pre-order, so a composite's row comes before its children's rows. Every
		// node must be a CommonParameterNode or the cast throws ClassCastException.
		final int limit = nodes.length;
		CommonParameterNode param = null;
		for (int i = 0; i < limit; ++i) {
			param = (CommonParameterNode) nodes[i];

			switch (param.getNodeType()) {

				case ParamConstants.NODE_TYPE_LEAF:
					sheet.addRecords(
						new Object[] {
							root.getBusinessId(), 
							InformationNodeUtil.generateUri(param, true),
							param.getId(),
							InformationNodeUtil.generateUri(param, false),
							param.getName(),
							param.getParamTypeName(),
							Integer.valueOf(param.getParamKind()),
							param.getDefaultValue(), 
							Integer.valueOf(InformationNodeUtil.getDepth(param)),
							param.getParamFormat(),
							param.getParamPath(),
							Integer.valueOf(InformationNodeUtil.getSequence(param) + 1) });
					break;
				case ParamConstants.NODE_TYPE_COMPOSITE:
					// Same columns as a leaf row, except that DEFAULT_VALUE is always blank.
					sheet.addRecords(
						new Object[] {
							root.getBusinessId(), 
							InformationNodeUtil.generateUri(param, true),
							param.getId(),
							InformationNodeUtil.generateUri(param, false),
							param.getName(),
							param.getParamTypeName(),
							Integer.valueOf(param.getParamKind()),
							Constant.BLANK_STRING,
							Integer.valueOf(InformationNodeUtil.getDepth(param)),
							param.getParamFormat(),
							param.getParamPath(),
							Integer.valueOf(InformationNodeUtil.getSequence(param) + 1) });

					InformationNode [] cNodes = param.getChildren();
					
					// Recurses into the composite's children right after its own row; root and
					// unknown node types add no row and their children are not visited.
					ParamConstants.appendParameterNode(root, sheet, cNodes );
					break;
				case ParamConstants.NODE_TYPE_ROOT:
				default:
					;
			}
		}
	}

	/**
	 * Column의 칼럼이 지정된 Type에 속하는지 여부 판단
	 * 
	 * @param columnType
	 */
	public static final int getGeneralColumnType(final String columnType) {
		
		final String tmp;
		
		// Drops a size suffix before matching: "varchar2(100)" becomes "[VARCHAR2]", which gives
		// TYPE_STRING, and " number(10,2)" becomes "[NUMBER]", which gives TYPE_FLOAT. A null
		// columnType throws NullPointerException.
		int length = columnType.indexOf('(');
		
		if(length < 0) {
			tmp = columnType.trim().toUpperCase();	
		} else {
			tmp = columnType.substring(0,length).trim().toUpperCase();	
		}
		
		String typeName = "[".concat(tmp).concat("]");

		// Groups are checked in this order and the first match wins; "BIG_DECIMAL" falls in the
		// integer group, and "LONG" gives TYPE_CHARACTER_STREAM while "LONG RAW" gives
		// TYPE_BINARY_STREAM.
		if (ParamConstants.STRING_TYPE_INDEXES.indexOf(typeName) >= 0) {
			return ParamConstants.TYPE_STRING;
		} else if (ParamConstants.INTEGER_TYPE_INDEXES.indexOf(typeName) >= 0) {
			return ParamConstants.TYPE_INTEGER;
		} else if (ParamConstants.NUMBER_TYPE_INDEXES.indexOf(typeName) >= 0) {
			return ParamConstants.TYPE_FLOAT;
		} else if (ParamConstants.BINARY_TYPE_INDEXES.indexOf(typeName) >= 0) {
			return ParamConstants.TYPE_BINARY_STREAM;
		} else if (ParamConstants.CHARACTER_TYPE_INDEXES.indexOf(typeName) >= 0) {
			return ParamConstants.TYPE_CHARACTER_STREAM;
		} else if (ParamConstants.DATE_TYPE_INDEXES.indexOf(typeName) >= 0) {
			return ParamConstants.TYPE_DATE;
		} else if (ParamConstants.STRUCT_TYPE_INDEXES.indexOf(typeName) >= 0) {
			return ParamConstants.TYPE_STRUCT;
		} else if (ParamConstants.SHEET_TYPE_INDEXES.indexOf(typeName) >= 0) {
			return ParamConstants.TYPE_SHEET;
		} else if ( ParamConstants.BOOLEAN_TYPE_INDEXES.indexOf(typeName) >= 0) {
			return ParamConstants.TYPE_BOOLEAN;
		} 

		// Integer.MAX_VALUE, so callers can tell a miss from any real code.
		return ParamConstants.TYPE_UNMATCHED;
	}

	
	
	/**
	 * 타입 코드에 해당하는 일반 타입명 반환
	 * 
	 * @param type
	 */
	public static final String getGeneralColumnTypeName(final int type) {

		// Only STRING, INTEGER, FLOAT, BINARY_STREAM and SHEET map to their own names, through
		// DataType[code - 1]. Every other code, DATE included, gives "STRING".
		switch (type) {
			case ParamConstants.TYPE_STRING:
	
				return ParamConstants.DataType[ParamConstants.TYPE_STRING -1];
			case ParamConstants.TYPE_INTEGER:
	
				return ParamConstants.DataType[ParamConstants.TYPE_INTEGER -1];
			case ParamConstants.TYPE_FLOAT:
	
				return ParamConstants.DataType[ParamConstants.TYPE_FLOAT - 1];
			case ParamConstants.TYPE_BINARY_STREAM:
	
				return ParamConstants.DataType[ParamConstants.TYPE_BINARY_STREAM -1];
			case ParamConstants.TYPE_SHEET:
	
				return ParamConstants.DataType[ParamConstants.TYPE_SHEET -1];
			default:
				return ParamConstants.DataType[ParamConstants.TYPE_STRING -1];
		}
	}

	/**
	 * @param type
	 * @return
	 */
	public static final int getNormalTypeToJDBCType(int type) {
		
		// TIME, LONG, DOUBLE, BIG_DECIMAL, NULL and UNKNOWN have no case here, so they log a
		// warning and give -1.
		switch (type) {
			case ParamConstants.TYPE_STRING:

				return java.sql.Types.VARCHAR;
			case ParamConstants.TYPE_INTEGER:

				// Every integer kind maps to BIGINT, the widest of the integer kinds.
				return java.sql.Types.BIGINT;
			case ParamConstants.TYPE_FLOAT:

				return java.sql.Types.NUMERIC;
			case ParamConstants.TYPE_BINARY_STREAM: 

				return java.sql.Types.BLOB;
			case ParamConstants.TYPE_CHARACTER_STREAM:

				return java.sql.Types.CLOB;
			case ParamConstants.TYPE_DATE:
				
				return java.sql.Types.DATE;
			case ParamConstants.TYPE_STRUCT:
				
				return java.sql.Types.JAVA_OBJECT;
			case ParamConstants.TYPE_SHEET:

				// Gives the CURSOR constant, which getJdbcTypeName names before its lookup in
				// java.sql.Types.
				return ParamConstants.CURSOR;
			case ParamConstants.TYPE_BOOLEAN:
				
				return Types.BOOLEAN;
			case ParamConstants.TYPE_BEFORE_LIKE_STRING:
			case ParamConstants.TYPE_AFTER_LIKE_STRING:
			case ParamConstants.TYPE_BOTH_LIKE_STRING:
				
				return java.sql.Types.VARCHAR;

			default:
				CommonLogGW.warn(ResourceContext.getBundledMessage("unknown.column.type.occur", String.valueOf(type)));
				return -1;
		}
	}	

	
	/**
	 * @param type
	 * @return
	 */
	public static final int getJDBCTypeToNormalType(int type) {
		
		// Many codes collapse into one: TIMESTAMP gives TYPE_DATE, DECIMAL gives TYPE_FLOAT, and
		// NULL gives TYPE_STRING. STRUCT gives TYPE_SHEET, so TYPE_STRUCT sent through
		// getNormalTypeToJDBCType (JAVA_OBJECT) comes back as TYPE_SHEET.
		switch (type) {
			//Character
			case java.sql.Types.NULL:
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
				
				return ParamConstants.TYPE_STRING;
			//Binary
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
				
				return ParamConstants.TYPE_BINARY_STREAM;
			//Boolean
			case java.sql.Types.BIT:
			case java.sql.Types.BOOLEAN:
			
				return ParamConstants.TYPE_BOOLEAN;
			//Integer
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.BIGINT:

				return ParamConstants.TYPE_INTEGER;
			//REAL
			case java.sql.Types.REAL:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
			case java.sql.Types.NUMERIC: 
			case java.sql.Types.DECIMAL: 

				return ParamConstants.TYPE_FLOAT;
			//Date
			case java.sql.Types.DATE:
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
				
				return ParamConstants.TYPE_DATE;
			//LOB
			case java.sql.Types.BLOB:
				
				return ParamConstants.TYPE_BINARY_STREAM;

			case java.sql.Types.CLOB:

				return ParamConstants.TYPE_CHARACTER_STREAM;
			//Complex	
			case ParamConstants.CURSOR:
			case java.sql.Types.DATALINK:	
			case java.sql.Types.OTHER:	
			case java.sql.Types.JAVA_OBJECT:
			case java.sql.Types.DISTINCT:	
			case java.sql.Types.STRUCT:
			case java.sql.Types.ARRAY:
			case java.sql.Types.REF:	
				
				return ParamConstants.TYPE_SHEET;

			default:
				
				// Codes not listed, such as Types.NCHAR, log a warning and give -1.
				CommonLogGW.warn(ResourceContext.getBundledMessage("unknown.column.type.occur", String.valueOf(type)));
				return -1;
		}
	}
	
	/**
	 * @param type
	 * @return
	 */
	public static final String getJdbcTypeName(final long type) {
		
		// Checked first because CURSOR is not a java.sql.Types constant.
		if(type == ParamConstants.CURSOR) return "CURSOR";

		// This local typeMap hides the static field of the same name; it maps names from
		// java.sql.Types to their codes and is read backwards by getKey.
		ArrayMap<String, Long> typeMap = ParamConstants.FIELD_TYPE_ENTRY.getMap();

		final String name = typeMap.getKey(Long.valueOf(type));

		// An unmatched code gives its number after a prefix, for example "UNKNOWN:12345".
		return name == null? "UNKNOWN:"+type : name;

	}


	/**
	 * Filled from java.sql.Types during class loading and read only when getJdbcTypeName runs.
	 */
	static final ClassConstantsMap FIELD_TYPE_ENTRY =
		new ClassConstantsMap(Types.class, null);

}
