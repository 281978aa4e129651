/*
 * Declares the attribute keys a node model carries: input and output bridge lists, a connection
 * policy code, modify markers and bridge instance slots, plus the event names used when a source
 * or target connection changes. Connection policies are small integer codes from 0 to 5, with a
 * name table built from these constants.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.util.ClassConstantsMap;

/**
 * 노드 정보를 기술 한다.
 */
public interface NodeModel extends ChildModel {

	public static final String
	EVENT_SOURCE_CONNECTION_MODIFY = "~source~bridge~modify~",
	EVENT_TARGET_CONNECTION_MODIFY = "~target~bridge~modify~";

	/**
	 * 연결 정책 bridge 시작과 종료 지점의 연결 정책 결정
	 */
	public static final int
	CONNECTION_POLICY_NONE				= 0, //따로 정책 없음
	CONNECTION_POLICY_ONE_TO_ONE		= 1, //1:1
	CONNECTION_POLICY_ONE_TO_ZERO    	= 2, //1:O
	CONNECTION_POLICY_ZERO_TO_ONE    	= 3, //O:1
	CONNECTION_POLICY_ONE_MORE_TO_ONE	= 4, //1~N:1
	CONNECTION_POLICY_ONE_TO_ONE_MORE   = 5; //1:1~N

	/**
	 * Built from NodeModel.class and the CONNECTION_POLICY_ prefix shared by every policy code
	 * above, so a new policy constant should keep that prefix.
	 */
	public static final ClassConstantsMap CONNECTION_POLICY_NAME = 
		new ClassConstantsMap(NodeModel.class, "CONNECTION_POLICY_");

	/**
	 * Keys for the bridge lists on the input and output side of the node.
	 */
	@AttributeField(type = 4)
	public static final String INPUT_BRIDGES = "input-bridges";

	@AttributeField(type = 4)
	public static final String OUTPUT_BRIDGES = "output-bridges";

	/**
	 * Holds one of the CONNECTION_POLICY_ codes.
	 */
	@AttributeField(type = 1)
	public static final String NODE_CONNECT_POLICY = "node-connect-policy";

	@AttributeField(type = 2, serialize = false)
	public static final String INPUT_BRIDGE_MODIFY = "input-bridge-modify";

	/**
	 * Bridge instance lists typed with BridgeModel as their component and excluded from
	 * serialization, unlike the plain bridge lists above.
	 */
	@AttributeField(type = 4, serialize = false, component = BridgeModel.class)
	public static final String INPUT_BRIDGE_INSTANCES = "input-bridge-instances";

	@AttributeField(type = 2, serialize = false)
	public static final String OUTPUT_BRIDGE_MODIFY = "output-bridge-modify";

	@AttributeField(type = 4, serialize = false, component = BridgeModel.class)
	public static final String OUTPUT_BRIDGE_INSTANCES = "output-bridge-instances";

	/**
	 * Backup slot for bridge instances, with BridgeModel as its component; unlike the other keys,
	 * its string value is written in upper case.
	 */
	@AttributeField(type = 4, serialize = false, component = BridgeModel.class)
	public static final String DEACTIVATE_BRIDGE_BACKUP = "DEACTIVATE_BRIDGE_BACKUP";
}
