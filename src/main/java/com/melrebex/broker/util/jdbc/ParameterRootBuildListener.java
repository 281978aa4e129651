/*
 * Rebuilds a ParameterRoot's parameter tree from a parsed query: each reported parameter becomes a
 * child of parent, and finishWithResult adds RESULT for SELECT text or AFFECT_CNT otherwise.
 * reflect is the node whose existing children, matched by id, are copied instead of created fresh.
 * Both fields start as the root's delegator, so openForReflect must run before start to keep the
 * old children apart.
 */
package com.melrebex.broker.util.jdbc;

import com.melrebex.broker.service.bpel.param.CommonParameterNode;
import com.melrebex.broker.service.bpel.param.ParamConstants;
import com.melrebex.broker.service.bpel.param.ParameterRoot;

public final class ParameterRootBuildListener implements PreparedQueryParseListener
{
	  final ParameterRoot rebuildRoot;
	  private CommonParameterNode parent = null;
	  private CommonParameterNode reflect = null;
	  private boolean reflectMode = false;
	  
	  public ParameterRootBuildListener(ParameterRoot root){
	  	rebuildRoot = root;
	  	parent = rebuildRoot.getDelegator();
	  	reflect = rebuildRoot.getDelegator();
	  }
	  /**
	   * Takes the current delegator as the copy source, clears the DELEGATOR attribute, then reads
	   * the delegator again; new children go to whatever node getDelegator returns at that point.
	   */
	  public final void openForReflect()
	  {
	  	reflect = rebuildRoot.getDelegator();
	  	rebuildRoot.setAttribute("DELEGATOR",null);
	  	parent  = rebuildRoot.getDelegator();
	  	reflectMode = true;
	  }

		public void start() {
			result = null;errorStack = null;
			if(reflectMode){return;}
			parent.clearChild();
			reflect.clearChild();
		}
		private String result = null;
		private Throwable errorStack = null;
		public final Throwable getErrorStack() {return errorStack;}
		public String getResult() {return result;}
		
	
		public void addParameter(int type, String mappingIndex ,String defaultIndex ,String typeIndex)
		{
			CommonParameterNode reflect = this.reflect;
			CommonParameterNode parent = this.parent;
			// A negative type means the type is derived from its type name.
			if( type < 0) 
			type = ParamConstants.getGeneralColumnType( typeIndex );
			CommonParameterNode reflectChild = reflect.getChildrenById(mappingIndex);
			CommonParameterNode child = null;
			if( reflectChild == null ){
				child = new CommonParameterNode(
					parent, mappingIndex , mappingIndex , type , 1 , defaultIndex ,null , null
				);
			}
			else{
				child = new CommonParameterNode(parent,reflectChild);
			}
			child.setParamType( type );
			child.bindParent(false);
		}
		
		public final void finishWithError(Throwable thw) {errorStack = thw;}
		
		public final void finishWithResult(String query)
		{
			result = query;
			//SELECT 문은 RESULT, 그외는 AFFECT_CNT 를 만든다.
			boolean select = query.length() < 7 ? true : query.substring(0 , 6).equalsIgnoreCase("SELECT");
			String index = select ? "RESULT" : "AFFECT_CNT";
			CommonParameterNode oldChild = reflect.getChildrenById(index);
			// Outside reflect mode an existing result node is kept. In reflect mode a new one is
			// always created, and reflect's children of kind 5 are copied across.
			if(oldChild == null || reflectMode){
				oldChild = new CommonParameterNode(parent ,index, index ,select ? 7 : 2
				,select ? 4 : 3);
				oldChild.bindParent();
			}
			if(!reflectMode){
				return;
			}
			for(CommonParameterNode child:reflect.getChildren()){
				switch(child.getParamKind()){
				case 5:
					new CommonParameterNode(parent,child).bindParent();
					break;
				default:
				}
			}
		}   
}
