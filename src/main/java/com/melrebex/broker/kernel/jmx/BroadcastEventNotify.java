/*
 * Forwards broadcast events to JMX clients as notifications. Each event class name maps to a
 * NotifyNode that loads the class and holds a listener plus the set of type codes to pass.
 * startEventBroadcast registers that listener with the BroadcastEventBroker and sets a close time;
 * arriving events of the class whose type is in the set then become Notifications sent by this
 * bean. stopEventBroadcast removes the listener. monitor, for the ResourceMonitoringMasterService
 * the constructor registers with, stops nodes whose close time has passed.
 */
package com.melrebex.broker.kernel.jmx;

import com.melrebex.broker.async.MonitorTarget;
import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.jmx.StandardMBeanAdapter;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.resource.ResourceMonitoringMasterService;
import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.broker.util.HashedObjectContainer;

import java.util.List;

import javax.management.Notification;

public final class BroadcastEventNotify extends StandardMBeanAdapter implements BroadcastEventNotifyMBean, MonitorTarget{

	boolean eventBroadcastBpelEvent = false;

	/**
	 * make turns a class name into a new NotifyNode; lookup gets every node through this
	 * container.
	 */
	private final HashedObjectContainer<String, NotifyNode> container = new HashedObjectContainer<String, NotifyNode>(){

		@Override
		protected final NotifyNode make(String key) {
			return new NotifyNode(key);
		}

	};

	private class NotifyNode{

		final String typeName;

		final Class<? extends BroadcastEvent> type;

		final BroadcastEventListenerAdapter<? extends BroadcastEvent> litener;

		/**
		 * Negative while stopped; when started, the millisecond time at which monitor stops the
		 * node, or Long.MAX_VALUE for no auto close.
		 */
		long timeOfClose = -1l;

		/**
		 * Type codes allowed through to JMX. It starts empty, so a started node forwards nothing
		 * until addType is called, and each add or remove replaces the array rather than changing
		 * it.
		 */
		private int[] eventBroadcastTypes = Constant.BLANK_INTEGER_ARRAY;

		NotifyNode(String typeName){
			this.typeName = typeName;
			// A null type marks the node invalid, and lookup then throws
			// InvalidEventNameException.
			this.type = (Class<? extends BroadcastEvent>)DigestClassLoader.loadSharedClass(typeName, false, false);
			this.litener = new BroadcastEventListenerAdapter(type){

				@Override
				protected void fire(BroadcastEvent event) {
					if(NotifyNode.this.type == null){
						CommonLogGW.fatal("cannot.arrive.here");
					}
					// Events of any other class are only logged as warnings.
					if(NotifyNode.this.type.isInstance(event)){
						nofitify(event);
					}else{
						CommonLogGW.warn(ResourceContext.getBundledMessage("uncomfortable.event", String.valueOf(event)));
					}
				}
			};
		}

		final boolean isValidNode(){
			if(type != null){
				return true;
			}
			return false;
		}

		final void nofitify(BroadcastEvent event){
			int type = event.getType();
			synchronized(eventBroadcastTypes){
				if(ArrayUtilities.findArrayIndex(eventBroadcastTypes, type) < 0){
					return;
				}
			}
			actionEventArrive(event);
		}

		final void addType(int type){
			synchronized (eventBroadcastTypes) {
				if(ArrayUtilities.findArrayIndex(eventBroadcastTypes, type) < 0){
					int length = eventBroadcastTypes.length;
					// For [1, 3] and 5 this gives [1, 3, 5]; a code already present leaves the
					// array unchanged.
					int[] copy = new int[length + 1];
					System.arraycopy(eventBroadcastTypes, 0, copy, 0, length);
					copy[length] = type;
					eventBroadcastTypes = copy;
				}
			}
		}

		final  void removeType(int type){
			synchronized(eventBroadcastTypes){
				int index = ArrayUtilities.findArrayIndex(eventBroadcastTypes, type);
				if(index < 0){
					//notfound
					return;
				}
				int length = eventBroadcastTypes.length;
				// Removing 3 from [1, 3, 5]: index is 1, the first copy takes [1], the second
				// moves the one element after it, giving [1, 5].
				int[] copy = new int[length - 1];
				System.arraycopy(eventBroadcastTypes, 0, copy, 0, index);
				System.arraycopy(eventBroadcastTypes, index + 1, copy, index, length - index - 1);
				eventBroadcastTypes = copy;
			}
		}

		final void start(long time){
			if(type == null){
				ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("cannot.start.invalid.event.type", typeName));
				return;
			}
			// Only a stopped node registers the listener; a repeat start just moves the close time
			// and sends ALREADY_START instead of START.
			boolean flag = timeOfClose < 0l;
			// A negative time means no auto close; e.g. 60000 closes about one minute from now.
			timeOfClose = time < 0l ? Long.MAX_VALUE : System.currentTimeMillis() + time;
			if(flag){
				BroadcastEventBroker.getInstance().registMessageListener(litener);
			}
			try{
				Notification notification = new Notification(
						flag ? START_NOTIFY_NAME : ALREADY_START_NOTIFY_NAME,
								typeName,
								System.currentTimeMillis(),
								System.currentTimeMillis(),
								null
				);
				BroadcastEventNotify.this.sendNotification(notification);
			}catch(Throwable e){
				CommonLogGW.warn(ResourceContext.getBundledMessage("stop.notification.error"), e);
			}
		}

		final void stop(){
			if(type == null){
				ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("cannot.stop.invalid.event.type", typeName));
				return;
			}
			// Resetting to -1 makes monitor skip the node and lets the next start register the
			// listener again.
			timeOfClose = -1l;
			BroadcastEventBroker.getInstance().removeMessageListener(litener);
		}
	}

	public BroadcastEventNotify(){
		ResourceMonitoringMasterService.getService().regist(this);
	}

	@Override
	protected Object _getAttribute(String attribute) throws Throwable {
		//bypass
		return null;
	}

	@Override
	protected void _setAttribute(String attribute, Object value) throws Throwable {
		//bypass
		return;
	}

	private final NotifyNode lookup(String name){
		NotifyNode node = container.getInstance(name);
		if(node.isValidNode()){
			return node;
		}
		throw new InvalidEventNameException(node.typeName);
	}

	@Override
	public final int[] types(String eventName) {
		NotifyNode node = lookup(eventName);
		// Returns the node's current array itself rather than a copy.
		return node.eventBroadcastTypes;
	}

	@Override
	public final void addType(String eventName, int type) {
		NotifyNode node = lookup(eventName);
		node.addType(type);
	}

	@Override
	public final void removeType(String eventName, int type) {
		NotifyNode node = lookup(eventName);
		node.removeType(type);
	}

	@Override
	public void startEventBroadcast(String eventName, long autoCloseTime) {
		NotifyNode node = lookup(eventName);
		if(node == null){
			try{
				Notification notification = new Notification(UNKNOWN_TYPE_NOTIFY_NAME,
					eventName,
					System.currentTimeMillis(),
					System.currentTimeMillis(),
					null
				);
				sendNotification(notification);
			}catch(Throwable e){
				CommonLogGW.warn(ResourceContext.getBundledMessage("stop.notification.error"), e);
			}
			return;
		}
		node.start(autoCloseTime);
	}

	@Override
	public final void stopEventBroadcast(String eventName) {
		NotifyNode node = lookup(eventName);
		node.stop();
		try{
			Notification notification = new Notification(STOP_NOTIFY_NAME,
					STOP_NOTIFY_NAME,
					System.currentTimeMillis(),
					System.currentTimeMillis(),
					STOP_NOTIFY_NAME
			);
			sendNotification(notification);
		}catch(Throwable e){
			CommonLogGW.warn(ResourceContext.getBundledMessage("stop.notification.error"), e);
		}
	}

	@Override
	public boolean flag(String eventName){
		NotifyNode node = lookup(eventName);
		synchronized(node){
			// A started node's close time is positive, so this is true exactly while started.
			return node.timeOfClose > 0l;
		}
	}

	private final void actionEventArrive(BroadcastEvent event){
		Class clazz = event.getClass();
		//lang以外は本来ダメだが.
		Notification notification = new Notification(
				event.getEventName(),
				event,
				System.currentTimeMillis(),
				System.currentTimeMillis(),
				clazz.getName()
		);
		sendNotification(notification);
	}

	public void interrupt() {
	}

	@Override
	public final boolean monitor() {
		List<NotifyNode> list = null;
		try{
			// The pooled list is filled with the container's nodes and recycled in finally.
			list = ResourceContext.getList();
			container.iterate(list);
			for(NotifyNode node : list){
				// Stopped nodes are skipped; a started node whose close time has been reached is
				// stopped, which also sends a STOP notification.
				if(node.timeOfClose < 0l){
					continue;
				}
				long gab = System.currentTimeMillis() - node.timeOfClose;
				if(gab < 0l){
					continue;
				}
				stopEventBroadcast(node.typeName);
			}
			return false;
		}finally{
			ResourceContext.recycleList(list);
		}
	}
}
