package com.melrebex.broker.service.net;

import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.core.IoServiceConfigService;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.core.IoSessionEventListener;
import com.melrebex.broker.service.net.core.IoSessionEventListenerAdapter;
import com.melrebex.broker.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 연결된 session이 수신한 message를 MessageDelegator인 서비스에 위임하기 위한 서비스
 * IoService에 등록 하여 주어야 하므로 MessageDelegateServiceRegister 서비스에 의해 등록 처리 된다.
 */
public final class MessageDelegateService extends AbstractMasterKernelService implements NetChildService {
	public static final String SERVICE_NAME = "handler";
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES
		= new Class[] { MessageDelegator.class };
	private static final MessageDelegateService service
		= new MessageDelegateService();
	public static final MessageDelegateService getService() {
		return service;
	}

	private MessageDelegateService() {
		super(NetMasterService.getService(),
				SERVICE_NAME, ResourceContext.getBundledMessage("message.delegate.master.service.desc"), SERVICE_CHILD_TYPES);
	}
	/**
	 * IoService에 등록 하여 logic을 삽입 하게 되는 정보
	 */
	private static final IoSessionEventListener defaultListener
		= new IoSessionEventListenerAdapter() {
		@Override
		public final boolean messageArrived(
				IoSession session, Object message) {
			service.broke(session, message);
			return false;	//MessageDelegateService가 처리 했으므로 더이상의 listener는 길 필요 없음
		}
	};
	public static final IoSessionEventListener getDefaultlistener() {
		return defaultListener;
	}

	/**
	 * Dispatches to the delegators cached for the message's exact runtime class. A null message is
	 * ignored. The message is always finalized afterwards, even when a delegator throws, so
	 * delegators must not keep it past messageArrive.
	 */
	public final void broke(IoSession session, Object message) {
		if(message == null) return;
		Class clazz = message.getClass();
		try {
			List<MessageDelegator> list = null;
			// The lookup and the first insert for a class are done under the same lock, so two
			// threads cannot each build and put a list for one class.
			synchronized(lock) {
				list = handlerMap.getValue(clazz);
				if(list == null) {
					list = calculate(clazz, new ArrayList<MessageDelegator>());
					handlerMap.put(clazz, list);
				}
			}
			//역순 처리가 아님을 주의 하자
			//항상 순위가 높은 서비스가 먼저 삽입 되어 있으므로
			//순서대로 처리하면 순위가 높은 서비스의 message처리가 우선시 되는 효과를 낸다.
			int length = list.size();
			for(int i=0;i<length;i++) {
				MessageDelegator service = list.get(i);
				//하나의 서비스에서 error 발생 하더라도 전체 오류로 전파되기 않도록 처리
				try {
					service.messageArrive(session, message);
				}catch(Throwable thw) {
					service.messageArriveError(session, message, thw);
				}
			}
		}finally {
			ObjectFinalizer._finalize(message);
		}
	}
	
	final Object lock = new Object();
	/**
	 * <pre>
	 * key: message type
	 * value: message를 처리 하기 위한 서비스 목록
	 * value 목록의 순서는 <code>calculate</code> 함수 참조
	 * </pre>
	 */
	final ArrayMap<Class, List<MessageDelegator> > handlerMap
		= ArrayMap.getInstance();
	/**
	 * messageHandlerMap을 계산하여 반환 한다.
	 */
	private final List<MessageDelegator> calculate(Class clazz, List<MessageDelegator> list) {
		//기도록이 항상 목록을 새로 생성 하기 위해서는 많은 객체 생성 제거를 위해 list를 재사용 한다.
		list.clear();
		/**
		 * <pre>
		 * 주의 사항
		 * messageHandlerList는 순위의 역순으로 list를 구성하고, 수신 시 순서대로 처리 하게 된다.
		 * 이는 order가 같을 시 삽입 순서가 유지 되지 않으므로 다를 때만 보장 되어야 한다.
		 * 따라서 같은 레벨의 message handler를 숨긴다던지 같은 메시지를 처리하는 핸들러를 지우지 않는 등의
		 * 행위가 없어야 한다.
		 * </pre>
		 */
		List<MessageDelegator> children = getChildServices();
		int length = children.size();
		for(int i=0;i<length;i++) {
			MessageDelegator service = children.get(i);
			// Whether a delegator goes in the list depends only on isAcceptableType. The list
			// keeps the order that getChildServices returns.
			if(service.isAcceptableType(clazz)) {
				list.add(service);
			}
		}
		
		return list;
	}

	@Override
	protected void childrenModified() {
		// Each cached list is rebuilt in place, so handlerMap keeps the same list objects. Classes
		// not yet seen are still built lazily in broke.
		synchronized(lock) {
			ArrayMap<Class, List<MessageDelegator> > map = handlerMap;
			int length = map.size();
			for(int i=0;i<length;i++) {
				Class clazz = map.getKeyByIndex(i);
				List<MessageDelegator> services = map.getValueByIndex(i);
				calculate(clazz, services);
			}
		}
		super.childrenModified();
	}
	
	public final void registDelegateService(IoServiceConfigService service) {
		// addFirst puts this listener ahead of the ones already on the config. Because it returns
		// false, later listeners do not see the message.
		service.getServiceConfig().getEventListener().addFirst(getDefaultlistener());
	}
	public final void removeDelegateService(IoServiceConfigService service) {
		service.getServiceConfig().getEventListener().remove(getDefaultlistener());
	}
}
