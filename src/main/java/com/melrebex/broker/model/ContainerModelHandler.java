/*
 * Manages a container's children, stored in an ArrayMap under CHILDREN that is keyed by child id
 * and keeps insertion order. Registration, removal and reordering all lock the container, change
 * the map and fire a CHILDREN event carrying the child and a position or amount. ChildModelHandler
 * calls registChildren and removeChild when children activate and deactivate. The lifecycle hooks
 * re-key entries, restore parent links, and pass inspect and destroy on to every child.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.BitsUtil;

import java.util.List;
import java.util.Map;

public final class ContainerModelHandler extends ModelHandler<ContainerModel>{
	
	/**
	 * Bit flags for checkChildren, combined with |. For example, 1|4 = 5 selects re-keying and
	 * relation sync but not the parent reset.
	 */
	private static final int CHECK_CHILDREN_SEQUENCE = 1;
	private static final int CHECK_CHILDREN_PARENT = 2;
	private static final int CHECK_CHILDREN_RELATION = 4;

	@Override
	public final void modelCreate(ContainerModel model) {
		
		model.registFixedAttribute(ContainerModel.CHILDREN);
		
		super.modelCreate(model);
	}
	
	@Override
	public final void syncAttributeRelation(ContainerModel model) {
		 // Re-keys each child by its current id, then asks each child to sync its own relations.
		 checkChildren(model, CHECK_CHILDREN_SEQUENCE | CHECK_CHILDREN_RELATION);		 
		super.syncAttributeRelation(model);
	}

	@Override
	public final void modelInspect(ContainerModel model) {
		
		List<ChildModel> children = getChildrenList(model);

		// The size is read once, so the child list must not change length while children inspect
		// themselves.
		for(int i = 0, length = children.size(); i < length; i++){
			
			ChildModel child = children.get(i);

			child.inspect();
		}

		super.modelInspect(model);
	}

	@Override
	public final void modelValdate(ContainerModel model) throws Throwable {

		// Validation re-keys the children and points each child's CHILD_PARENT back at this
		// container.
		checkChildren(model, CHECK_CHILDREN_SEQUENCE | CHECK_CHILDREN_PARENT);
		super.modelValdate(model);
	}

	@Override
	public Object getDefaultAttribute(ContainerModel model, String key) {
		
		if(ContainerModel.CHILDREN.equals(key)){
			// A fresh ArrayMap serves as the default, so extractChildrenMap finds a map even
			// before any child is stored.
			return ArrayMap.getInstance();
		}
	
		return super.getDefaultAttribute(model, key);
	}

	@Override
	public void modelDestroy(ContainerModel model) {

		// Children are deactivated and then destroyed before the container's own destruction runs.
		ChildModel[] children = ContainerModelHandler.clearChild(model);
		
		ObjectFinalizer.destroy(children);
		
		super.modelDestroy(model);
	}
	
	private final void checkChildren(ContainerModel container, int type){
		
		ArrayMap<String, ChildModel> map = extractChildrenMap(container);

		for(int i = 0, length = map.size(); i < length; i++){

			ChildModel child = map.getValueByIndex(i);

			if(BitsUtil.isMarked(type, CHECK_CHILDREN_SEQUENCE)){

				// Rewrites the key at position i without moving the entry. A child stored under
				// "a" whose id is now "b" stays in place under "b".
				map.updateByIndex(i, child.getId(), child);
			}
			
			if(BitsUtil.isMarked(type, CHECK_CHILDREN_PARENT)){

				child.setAttribute(ChildModel.CHILD_PARENT, container);
			}
			
			if(BitsUtil.isMarked(type, CHECK_CHILDREN_RELATION)){

				child.syncAttributeRelation();
			}
		}
	}
	
	/**
	 * Returns true only when the child is present and its stored key differed from its id and was
	 * rewritten. An absent child, or a key that already matches, gives false.
	 */
	public final static boolean checkChildRelation(ContainerModel container, ChildModel model){
		
		ArrayMap<String, ChildModel> map = extractChildrenMap(container);
		
		int index = map.getValueIndex(model);
		
		if(index < 0){
			return false;
		}
		
		String id = map.getKeyByIndex(index);
		
		if(id.equals(model.getId())){
			return false;
		}
		
		map.updateByIndex(index, model.getId(), model);
		
		return true;
	}
	
	public final static ChildModel[] clearChild(ContainerModel container){
		
		List<ChildModel> list = ContainerModelHandler.getChildrenList(container);
		
		int length = list.size();
		
		// The children are copied to an array first, so deactivation that changes the map does not
		// disturb this loop.
		ChildModel[] array = list.toArray(new ChildModel[length]);
		
		for(int i = 0; i < length; i++){
			array[i].deactivate();
		}

		return array;
	}
	
	public final static ChildModel lookupChild(ContainerModel container, String id){
		
		Map<String, ChildModel> list = extractChildrenMap(container);

		return list.get(id);
	}
	
	public final static int getChildrenIndex(ContainerModel container, ChildModel child) {

		return extractChildrenMap(container).getValueIndex(child);
		
	}

	public final static List getChildrenList(ContainerModel container) {

		return extractChildrenMap(container).getValueList();
	}
	
	/**
	 * The type argument only shapes the generic return type; the same list is returned unchecked.
	 */
	public final static <T> List<T> getChildrenList(ContainerModel container, Class<T> type) {

		return getChildrenList(container);
	}

	public final static void registChildren(ContainerModel container, ChildModel child) {

		registChildren(container, child, -1);
	}

	public final static void registChildren(ContainerModel container, ChildModel child, int seq) {
		
		// All three mutators lock the container itself, so registration, removal and reordering on
		// one container do not interleave.
		synchronized (container) {
			
			ArrayMap<String, ChildModel> map = extractChildrenMap(container);

			// A duplicate id is reported and nothing is stored, so no event fires.
			if(map.containsKey(child.getId())){
				
				ExceptionGW.filterMessage(
					131071,
					ResourceContext.getBundledMessage(
						"cannot.regist.same.id.or.same.instance", 
						child.getId(),
						child.toString()
					)
				);
				return;
			}
			
			// The parent link is set before insertion and before the event, so listeners see a
			// child that already knows its container.
			child.setAttribute(ChildModel.CHILD_PARENT, container);
			
			map.put(child.getId(), child, seq);

			// Code 10 carries the child and the requested sequence.
			container.fireModelChanged(
				ContainerModel.CHILDREN,
				10,
				child,
				Integer.valueOf(seq),
				null,
				null
			);
		}
	}

	public final static void removeChild(ContainerModel container, ChildModel child) {

		synchronized (container) {

		ArrayMap<String, ChildModel> map = extractChildrenMap(container);

		int index = map.getValueIndex(child);

		if(index < 0){
			
			ExceptionGW.filterMessage(
				131071,
				ResourceContext.getBundledMessage("unregist.child.cannot.deactivate", child.toString())
			);
			return;
		}
		
		// The position is saved on the child before removal, so ChildModelHandler.modelActivate
		// can later re-register it at the same place.
		child.setAttribute(ChildModel.CHILD_CURRENT_INDEX, index);
		
		map.removeByValue(child);

		// Code 11 carries the child and the index it held before removal.
		container.fireModelChanged(
			ContainerModel.CHILDREN,
			11,
			child,
			Integer.valueOf(index),
			null,
			null
		);
		}
	}

	public final static void changeChildrenSequence(ContainerModel container, ChildModel child, int amount) {

		synchronized(container){
			
			ArrayMap<String, ChildModel> map = extractChildrenMap(container);

			// A move that ArrayMap rejects is reported, and no event fires.
			if(!map.moveByAmount(child.getId(), amount)){
				
				ExceptionGW.filterMessage(
					131071,
					ResourceContext.getBundledMessage(
						"cannot.move.unregist.child", 
						child.getId(),
						child.toString()
					)
				);
				return;
			}

			// Code 12 carries the child and the move amount.
			container.fireModelChanged(
				ContainerModel.CHILDREN,
				12,
				child,
				Integer.valueOf(amount),
				null,
				null
			);
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final ArrayMap<String, ChildModel> extractChildrenMap(ContainerModel container){
		
		// Returns null when the attribute is not an ArrayMap; the other methods here use the
		// result directly.
		Object obj = container.getAttribute(ContainerModel.CHILDREN, true);
		
		if(obj instanceof ArrayMap){
			return (ArrayMap<String, ChildModel>) container.getAttribute(ContainerModel.CHILDREN, true);
		}
		
		return null;
	}
}
