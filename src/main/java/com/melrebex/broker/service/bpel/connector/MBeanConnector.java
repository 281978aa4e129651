/*
 * Client-side facade over a JMX connection to a BPEL administration server. connect opens a
 * JMXConnectionDelegator and, given credentials, logs in through the AdminMBean proxy to obtain a
 * Credential. Most other methods look up an MBean proxy and forward the call with that credential
 * and a repository name, where a boolean picks the single or the composite repository. The
 * connector and credential fields are shared by all these calls, so connect (and login) must run
 * before the repository, schedule, invoke and kernel-service methods. Server notifications come in
 * through the listener array handed out by the delegate broker, and JMX connection events come in
 * through the broadcast listener registered in the constructor; both are turned into
 * MBeanConnectorEvent calls.
 */
package com.melrebex.broker.service.bpel.connector;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListener;
import com.melrebex.broker.inf.InformationNode;
import com.melrebex.broker.inf.InformationNodeComparator;
import com.melrebex.broker.jmx.JMXConnectionDelegateBroker;
import com.melrebex.broker.jmx.JMXConnectionDelegator;
import com.melrebex.broker.jmx.JMXEvent;
import com.melrebex.broker.kernel.Credential;
import com.melrebex.broker.kernel.KernelServiceAttributeReference;
import com.melrebex.broker.kernel.KernelServiceMethodReference;
import com.melrebex.broker.kernel.KernelServiceReference;
import com.melrebex.broker.kernel.jmx.BroadcastEventNotifyMBean;
import com.melrebex.broker.kernel.jmx.KernelServiceManageMBean;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.service.bpel.BpelRuntimeEvent;
import com.melrebex.broker.service.bpel.jmx.AdminMBean;
import com.melrebex.broker.service.bpel.param.ParameterRoot;
import com.melrebex.broker.service.bpel.process.CommonGroupNode;
import com.melrebex.broker.service.bpel.process.CommonRepositoryRoot;
import com.melrebex.broker.service.bpel.process.GroupNodeDeleteInfo;
import com.melrebex.broker.service.bpel.process.ScheduleInfoNode;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.SequenceMap;
import com.melrebex.broker.util.TypeConvertUtil;
import com.melrebex.broker.util.param.CommonDataSheet;
import com.melrebex.broker.util.param.CommonRequest;
import com.melrebex.broker.util.param.CommonResponse;
import com.melrebex.broker.util.param.RequestInvokeException;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Closing this object through ObjectFinalizer.close reaches innerClose, which calls disconnect, so
 * a close tears down the connection and forgets the credential.
 */
public final class MBeanConnector extends CloseAdapter {	
	/* static constants */
	static final String BPEL_EVENT_NAME = BpelRuntimeEvent.class.getName();
	/**
	 * Thirty seconds in milliseconds (30 * 1000 = 30000), passed as the auto-close argument when
	 * BPEL event broadcasting is started.
	 */
	static final long BPEL_EVENT_AUTOCLOSE = 30 * 1000;
	/**
	 * Thread attribute key that marks the current thread as being inside reconnect; it is
	 * registered with ThreadAttribute once, when the class is initialized.
	 */
	private static final String CYCLE_KEY;
	static {
		CYCLE_KEY = MBeanConnector.class.getName().concat("-cycle");
		ThreadAttribute.regist(
				CYCLE_KEY,
				"thread.attribute.index.mbean.connector.cycle"
		);
	}
	/**
	 * Marker stored under CYCLE_KEY; reconnect only tests the attribute for non-null, so any
	 * non-null object would do.
	 */
	private static final Object OBJECT = new Object();	
	/**
	 * The listener field is initialized before this constructor body runs, so it is non-null when
	 * registered with the global broker. Both the shared default instance and every createInstance
	 * result register their own listener.
	 */
	private MBeanConnector() {
		super(false);
		BroadcastEventBroker.getInstance().registMessageListener(listener);
	}
	private static final MBeanConnector instance = new MBeanConnector();
	public static MBeanConnector getDefault() { return instance; }
	/**
	 * Returns a new connector with its own connection, credential and listener, independent of
	 * getDefault.
	 */
	public static MBeanConnector createInstance() { return new MBeanConnector(); }
	
	/* member variables */
	ReconnectAdviser reconnectAdviser = null;
	/**
	 * Null until connect and set back to null by disconnect; most methods dereference it with no
	 * check, so they throw NullPointerException if called before connect.
	 */
	JMXConnectionDelegator connector = null;
	/**
	 * Set by login and cleared by disconnect; isLogin and getCredential test it, while the
	 * remote-call methods read it directly.
	 */
	Credential credential = null;
	/**
	 * Receives JMXEvents from the global broadcast broker and routes them to fireJMXEvent.
	 */
	private final BroadcastEventListener listener = new JMXEvent.Listener() {
		protected void fire(JMXEvent event) { fireJMXEvent(event); }
	};
	
	private final NotificationListener[] notificationListener = new NotificationListener[] {
		new NotificationListener() {
			// The START, STOP and ALREADY_START notification types are control messages: each
			// fires a connector event with its own code and returns without rebroadcasting.
			public final void handleNotification(Notification notification, Object handback) {
				if ("STOP".equals(notification.getType())) { 
					if (MBeanConnectorEvent.isAvailable()) {
						MBeanConnectorEvent.fireJMXConnector(
								8, 
								MBeanConnector.this, 
								null, 
								null);
					}
					return;
				}
				if ("START".equals(notification.getType())) { 
					if (MBeanConnectorEvent.isAvailable()) {
						MBeanConnectorEvent.fireJMXConnector(
								6, 
								MBeanConnector.this, 
								null, 
								null);
					}
					return;
					}
				if ("ALREADY_START".equals(notification.getType())) {
					if (MBeanConnectorEvent.isAvailable()) {
						MBeanConnectorEvent.fireJMXConnector(
								7, 
								MBeanConnector.this, 
								null, 
								null);
					}
					return;
				}
				
				// Any other notification is rebroadcast locally only if its source is a
				// BroadcastEvent; notifications with any other source are dropped.
				Object source = notification.getSource();
				if (source instanceof BroadcastEvent) {
					BroadcastEventBroker.getInstance().broadcast((BroadcastEvent)source);
				}
			}
		}
	};
	
	/**
	 * Hooks this connector into the delegator. Only the BroadcastEventNotifyMBean name gets
	 * listeners and proxy setup; every other MBean name gets null listeners and no initialization.
	 */
	private final JMXConnectionDelegateBroker broker = new JMXConnectionDelegateBroker() {
		public NotificationListener[] getNotificationListener(ObjectName oname) {
			if (! BroadcastEventNotifyMBean.BEAN_NAME.equals(oname)) return null;
			return notificationListener;
		}
		public void initializeMBeanProxy(ObjectName oname, Object instance) {
			if (! BroadcastEventNotifyMBean.BEAN_NAME.equals(oname)) return;
			BroadcastEventNotifyMBean notifyProxy = (BroadcastEventNotifyMBean)instance;
			// Registers the BPEL event name with the notify proxy under two different codes, so
			// both kinds of BPEL event are delivered.
			notifyProxy.addType(BPEL_EVENT_NAME, 14);
			notifyProxy.addType(BPEL_EVENT_NAME, 12);
		}
	};	
	
	public final void connect(String ip, int port, String contextName, String id, String passwd) throws Throwable {
		// Closing first runs disconnect, dropping any earlier connection and credential, and
		// innerOpen then reopens the adapter so it can be used again.
		ObjectFinalizer.close(this);
		innerOpen();
		
		connector = new JMXConnectionDelegator(ip, port, contextName, MBeanConnector.class.getClassLoader());
		// The broker must be registered before connect(false) so that its listeners and proxy
		// initialization apply to this connection.
		connector.registConnectionDelegateBroker(broker);
		connector.connect(false);
		// When either id or passwd is null, the connector stays connected but not logged in, and
		// isLogin reports false.
		if (id == null || passwd == null) return;
		login(id, passwd);
	}
	
	/**
	 * Keep the id and password from the most recent login call; they are stored before the remote
	 * login, so they remain set even if that call throws.
	 */
	private String currentId = null;
	private String currentPasswd = null;
	
	public final void login(String id, String passwd) {
		this.currentId = id;
		this.currentPasswd = passwd;
		
		// The AdminMBean proxy is looked up afresh on every call rather than cached.
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		
		credential = adminProxy.login(currentId, currentPasswd);
	}
	
	/**
	 * True only when both the connector and the credential are non-null.
	 */
	public final boolean isLogin() {
		if (connector == null) return false;
		if (credential == null || connector == null) return false;
		return true;
	}
	
	/**
	 * Shared cause passed to every UndeclaredThrowableException thrown by checkLogin; its stack
	 * trace is the one captured when the class was initialized.
	 */
	private static final RuntimeException RE = new RuntimeException(":");
	
	/**
	 * With robust true a missing login throws; with robust false it returns false instead.
	 */
	public final boolean checkLogin(boolean robust) {
		if (isLogin()) return true;
		if (robust) throw new UndeclaredThrowableException(RE, "login requred");
		return false;
	}
	
	public void setReconnectAdviser(ReconnectAdviser reconnectAdviser) {
		this.reconnectAdviser = reconnectAdviser;
	}
	
	public interface ReconnectAdviser {
		boolean reconnectFor(Throwable rootException);
	}
	
	/**
	 * Calls connect(false) on the delegator each time before handing it out.
	 */
	public JMXConnectionDelegator getConnector() {
		connector.connect(false);
		return connector;
	}
	
	/**
	 * Synchronized; closes the delegator, clears both fields, then fires the disconnect event with
	 * a bundled message.
	 */
	public final synchronized void disconnect() {
		ObjectFinalizer.close(connector);
		connector = null;
		credential = null;
		
		if (MBeanConnectorEvent.isAvailable()) {
			MBeanConnectorEvent.fireJMXConnector(
					4, 
					this, 
					ResourceContext.getBundledMessage("connector.disconnect.successfully"), 
					null);
		}		
	}	
	public final String getConnectInfo() {
		if (isLogin()) return connector.toString();
		return "login require";
	}
	
	/**
	 * Returns false without trying when this thread is already inside reconnect, when no adviser
	 * is set, or when the adviser declines the given exception.
	 */
	public final boolean reconnect(Throwable rootException) {
		if (ThreadAttribute.getAttribute(CYCLE_KEY) != null) return false;
		if (reconnectAdviser == null) return false;
		if (! reconnectAdviser.reconnectFor(rootException)) return false;
		
		try {
			// The marker is set for the duration of connect(true), so if that connection path
			// calls reconnect again on the same thread, the nested call returns false instead of
			// recursing; finally always removes it.
			ThreadAttribute.setAttribute(CYCLE_KEY, OBJECT);
			// For example, if the adviser accepts and connect(true) returns false, the result is
			// false; if it returns true, the result is true.
			if (! connector.connect(true)) return false;
		} catch (Throwable thw) {
			// A thrown failure is reported as a connector event that carries the throwable, and
			// then reconnect returns false.
			if (MBeanConnectorEvent.isAvailable()) {
				MBeanConnectorEvent.fireJMXConnector(
						5, 
						this, 
						null, 
						thw);
			}
			return false;
		} finally {
			ThreadAttribute.removeAttribute(CYCLE_KEY);
		}
		return true;
	}
	
	public final Credential getCredential() {
		// Unlike the remote-call methods, this refuses to hand out a null credential and throws
		// with a bundled message instead.
		if (credential == null) throw new RuntimeException(ResourceContext.getBundledMessage("not.authorize.user"));
		return credential;
	}
	
	public final void reloadRepository(String pid, boolean logic) throws RequestInvokeException {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		
		// logic true selects the single repository name and false the composite one; this choice
		// recurs throughout the class.
		adminProxy.repositoryReload(credential,
				logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName(),
				pid
		);
	}
	
	public final void refreshRepository(boolean logic) throws RequestInvokeException {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		adminProxy.repositoryRefresh(credential, 
				logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName()
		);		
	}
	
	public final ParameterRoot reloadParameterMetaData(String pid, boolean save) throws RequestInvokeException {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		CommonResponse response = null;
		ParameterRoot root = null;
		
		try {
			response = adminProxy.repositoryReloadLogicParameterMetaData(
				credential, credential.getSingleRepositoryName(), pid
			);
			
			// Response types 1, 2 and any type without a case return null, 3 wraps the server
			// error in a RuntimeException, and 9 converts the payload to a ParameterRoot. The
			// finally block closes the response on every path.
			switch (response.getType()) {
				case 1 : return null;
				case 2 : return null;
				case 3 : 
					RequestInvokeException thw = response.getErrorMessage();
					throw new RuntimeException(
							ResourceContext.getBundledMessage("UniaPlusConnector.reload.parameter.error", pid),
							thw
					);				
				case 9 : 
					root = TypeConvertUtil.convert(response.getObject(), ParameterRoot.class);
					break;
				default : 
					return null;
			}
		} finally {
			ObjectFinalizer.close(response);
		}
		
		// With save false the converted root is returned without writing. Otherwise it is written
		// back, and the same variable is reused for the second response, which its own finally
		// closes.
		if (! save) return root;
		try {
			response = adminProxy.repositoryUpdateLogicParameterRoot(
				credential, credential.getSingleRepositoryName(), pid, root
			);
			switch (response.getType()) {
				// On the save path only type 3 counts as a failure; every other type lets the
				// converted root be returned.
				case 3 : 
					RequestInvokeException thw = response.getErrorMessage();
					throw new RuntimeException(
							ResourceContext.getBundledMessage("UniaPlusConnector.save.parameter.error", pid),
							thw
					);				
				default : 
					break;
			}			
		} finally {
			ObjectFinalizer.close(response);
		}
		
		return root;
	}
	
	public final CommonRepositoryRoot getCommonRepositoryRoot(boolean logic) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		CommonRepositoryRoot root = adminProxy.repositoryGetLogicRepositoryRoot(credential,
				logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName()
		);
		// Groups are sorted by InformationNodeComparator.ID before the root is returned.
		root.assignGroupSorter(InformationNodeComparator.ID);		
		return root;
	}

	public final ParameterRoot getLogicParameterRoot(String pid) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		return adminProxy.repositoryGetLogicParameterRoot(credential, credential.getSingleRepositoryName(), pid);
	}
	
	public final boolean updateLogicParameterRoot(String pid, ParameterRoot root) {
		// A null root returns false without any remote call.
		if (root == null) return false;
		
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		CommonResponse response = null;
		try {
			response = adminProxy.repositoryUpdateLogicParameterRoot(credential, 
					credential.getSingleRepositoryName(), 
					pid,
					root
			);
			// Type 3 throws the server error, which the catch below wraps with the pid message;
			// any other type returns true. For example, type 9 yields true.
			switch (response.getType()) {
				case 3 : 
					throw response.getErrorMessage();
				default : 
					return true;
			}			
		} catch (Throwable thw) {
			// Any throwable from the remote update or from the response is rethrown as a
			// RuntimeException; the proxy lookup is outside the try and is not wrapped.
			throw new RuntimeException(
					ResourceContext.getBundledMessage("UniaplusConnector.param.root.error", pid),
					thw
			);
		} finally {
			ObjectFinalizer.close(response);
		}
	}
	
	public final CommonResponse deleteLogic(String pid, boolean logic) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		// The raw response is returned without checking its type; unlike the parameter methods,
		// this method does not close it.
		return adminProxy.repositoryDeleteLogic(credential, 
				logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName(),
				pid
		);		
	}	
	
	public final CommonResponse createLogic(InformationNode logicNode, boolean logic) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		return adminProxy.repositoryCreateLogic(credential, 
				logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName(),
				logicNode
		);		
	}
	
	public final CommonResponse updateLogic(InformationNode logicNode, boolean logic) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		return adminProxy.repositoryUpdateLogic(credential, 
				logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName(), 
				logicNode
		);
	}
	
	public final CommonRepositoryRoot updateLogicGroup(CommonGroupNode groupNode, boolean update) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		// update true edits the existing group and false creates it; both act on the single
		// repository.
		return update ? 
			adminProxy.repositoryUpdateLogicGroup(credential, credential.getSingleRepositoryName(), groupNode) :
			adminProxy.repositoryCreateLogicGroup(credential, credential.getSingleRepositoryName(), groupNode);
	}	
	
	public final CommonRepositoryRoot deleteLogicGroup(CommonGroupNode groupNode) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		return adminProxy.repositoryDeleteLogicGroup(credential, credential.getSingleRepositoryName(), groupNode);
	}	
	
	public final CommonResponse scheduleReloadTimer(String pid, boolean logic) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		// logic picks the single or the composite repository name before the schedule timer is
		// reloaded.
		String repositoryName = logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName();
		return adminProxy.scheduleReloadTimer(credential, repositoryName, pid);
	}
	
	public final String scheduleGetCurrentInfo(String info) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		return adminProxy.scheduleGetCurrentInfo(credential, info);
	}	
	
	public final CommonResponse scheduleUpdateInfo(ScheduleInfoNode info) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		return adminProxy.scheduleUpdateInfo(credential, info);
	}
	
	public final ScheduleInfoNode scheduleCreateInfo(String id) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		return adminProxy.scheduleCreateInfo(credential, id);
	}
	
	public final ISheet searchProcessInvokeLog(String logicId, String from, String to, List<String> keyword) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		// Passes the log id, the from and to bounds and the keyword list straight through; the
		// returned sheet comes from the server unchanged.
		return adminProxy.searchProcessInvokeLog(credential, logicId, from, to, keyword);		
	}
	
	public final ISheet searchProcessErrorLog(String logicId, String from, String to) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		return adminProxy.searchProcessErrorLog(credential, logicId, from, to);		
	}
	
	public final String[] repositoryGetCreatorList(boolean logic) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		String repositoryName = logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName();
		return adminProxy.repositoryGetCreatorList(credential, repositoryName);
	}
	
	public final SequenceMap<String, String[]> repositoryGetCreatorStruct(boolean logic) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		String repositoryName = logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName();
		return adminProxy.repositoryGetCreatorStruct(credential, repositoryName);
	}
	
	public final GroupNodeDeleteInfo repositoryGetGroupNodeDeleteInfo(String groupId) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		return adminProxy.repositoryGetGroupNodeDeleteInfo(credential, groupId);
	}
	
	public final void repositoryProcessGroupNodeDeleteInfo(GroupNodeDeleteInfo info) throws RequestInvokeException {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		adminProxy.repositoryProcessGroupNodeDeleteInfo(credential, info);
	}
	
	public final void repositoryChangeLogicGroupIndex(String targetId, String changedGroupIndex) throws RequestInvokeException {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		adminProxy.repositoryChangeGroupNode(credential, targetId, changedGroupIndex);
	}
	
	public final CommonResponse invoke(String context, String id, Map<String, Object> param, CommonDataSheet sheet) {
		// Uses the caller's context name as given; the four variants below pick the single or the
		// composite repository, and the simulate ones pass true.
		return invokeTarget(context, id, false, param, sheet);
	}
	
	public final CommonResponse invokeSingleLogic(String id, Map<String, Object> param, CommonDataSheet sheet) {
		return invokeTarget(credential.getSingleRepositoryName(), id, false, param, sheet);
	}
	
	public final CommonResponse invokeCompositeLogic(String id, Map<String, Object> param, CommonDataSheet sheet) {
		return invokeTarget(credential.getCompositeRepositoryName(), id, false, param, sheet);
	}
	
	public final CommonResponse simulateSingleLogic(String id, Map<String, Object> param, CommonDataSheet sheet) {
		return invokeTarget(credential.getSingleRepositoryName(), id, true, param, sheet);
	}
	
	public final CommonResponse simulateCompositeLogic(String id, Map<String, Object> param, CommonDataSheet sheet) {
		return invokeTarget(credential.getCompositeRepositoryName(), id, true, param, sheet);
	}

	private final CommonResponse invokeTarget(
			String context, 
			String id, 
			boolean simulate, 
			Map<String, Object> param, CommonDataSheet 
			sheet
	) {
		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);
		CommonRequest source = null;
		try {
			// The map and the sheet are set only when non-null, so a null argument leaves that
			// part of the request unset rather than clearing it.
			source = new CommonRequest();
			if (param != null) {
				source.setMap(param);
			}
			if (sheet != null) {
				source.setSheet(sheet);				
			}
			return adminProxy.invoke(credential, context, id, source, simulate);
		} finally {
			// The request is closed after the remote invoke returns or throws; only the response
			// reaches the caller.
			ObjectFinalizer.close(source);
		}
	}
	
	/**
	 * True exactly when the notify MBean lookup yields a proxy.
	 */
	public final boolean isSupportNofityBpelEvent() {
		BroadcastEventNotifyMBean notifyProxy = connector.lookupMBean(BroadcastEventNotifyMBean.BEAN_NAME, BroadcastEventNotifyMBean.class);
		if (notifyProxy != null) return true;
		return false;
	}
	
	public final void notifyBpelEventStart() throws RequestInvokeException {
		BroadcastEventNotifyMBean notifyProxy = connector.lookupMBean(BroadcastEventNotifyMBean.BEAN_NAME, BroadcastEventNotifyMBean.class);
		if (notifyProxy == null) return;
		// Starts BPEL event broadcasting with the 30000 ms auto-close value; does nothing when the
		// notify MBean is absent.
		notifyProxy.startEventBroadcast(BPEL_EVENT_NAME, BPEL_EVENT_AUTOCLOSE);
	}
	
	public final void notifyBpelEventStop() throws RequestInvokeException {
		BroadcastEventNotifyMBean notifyProxy = connector.lookupMBean(BroadcastEventNotifyMBean.BEAN_NAME, BroadcastEventNotifyMBean.class);
		if (notifyProxy == null) return;		
		notifyProxy.stopEventBroadcast(BPEL_EVENT_NAME);
	}
	
	public final KernelServiceReference lookupKernelServiceReference(String urn, boolean child) {
		KernelServiceManageMBean serviceProxy = connector.lookupMBean(KernelServiceManageMBean.BEAN_NAME, KernelServiceManageMBean.class);
		return serviceProxy.makeKernelServiceReference(urn, child);
	}
	
	/**
	 * Refreshes ref in place: it looks up a fresh reference by its KEY_SERVICE_URN attribute with
	 * child false and merges that into ref.
	 */
	public final void updateKernelServiceReperence(KernelServiceReference ref) {
		KernelServiceReference copy = 
			lookupKernelServiceReference(ref.getStringAttribute("KEY_SERVICE_URN"), false);
		ref.merge(copy);
	}
	
	public final String[] lookupAvailableExternalSystem() {
		KernelServiceManageMBean serviceProxy = connector.lookupMBean(KernelServiceManageMBean.BEAN_NAME, KernelServiceManageMBean.class);
		return serviceProxy.lookupAvailableExternalSystem();		
	}
	
	public final void startKernelService(KernelServiceReference ref) {
		String urn = ref.getStringAttribute("KEY_SERVICE_URN");
		KernelServiceManageMBean serviceProxy = connector.lookupMBean(KernelServiceManageMBean.BEAN_NAME, KernelServiceManageMBean.class);
		String result = serviceProxy.startKernelService(urn);
		// Only a null result refreshes ref; a non-null result is discarded and ref is left as it
		// was.
		if (result == null) updateKernelServiceReperence(ref);
	}
	
	public final void stopKernelService(KernelServiceReference ref) {
		String urn = ref.getStringAttribute("KEY_SERVICE_URN");
		KernelServiceManageMBean serviceProxy = connector.lookupMBean(KernelServiceManageMBean.BEAN_NAME, KernelServiceManageMBean.class);
		String result =  serviceProxy.stopKernelService(urn);
		// Same rule as start: a null result refreshes ref, and any other result leaves it
		// unchanged.
		if (result == null) updateKernelServiceReperence(ref);
	}
		
	public final void updateKernelServiceAttribute(KernelServiceAttributeReference ref, Object obj) {
		String urn = ref.getStringAttribute("KEY_SERVICE_URN");
		String attrName = ref.getStringAttribute("KEY_FIELD_NAME");
				
		KernelServiceManageMBean serviceProxy = connector.lookupMBean(KernelServiceManageMBean.BEAN_NAME, KernelServiceManageMBean.class);
		serviceProxy.updateKernelServiceAttribute(urn, attrName, obj);
		
		// Mirrors the new value locally as a string, so a null obj is stored as "null".
		ref.setAttribute("KEY_FIELD_CURRENT_VALUE", String.valueOf(obj));
	}
	
	public final Object invokeKernelServiceMethod(KernelServiceMethodReference ref, Object[] args) {
		String urn = ref.getStringAttribute("KEY_SERVICE_URN");
		String methodName = ref.getStringAttribute("KEY_METHOD_NAME");
		
		KernelServiceManageMBean serviceProxy = connector.lookupMBean(KernelServiceManageMBean.BEAN_NAME, KernelServiceManageMBean.class);
		// The result is returned to the caller exactly as the service proxy gives it.
		Object result = serviceProxy.invokeKernelServiceMethod(urn, methodName, args);
		return result;
	}
	
	@Override
	protected final void innerClose() { disconnect(); }
	
	private final void fireJMXEvent(JMXEvent event) {
		switch (event.getType()) {
			// Acts only when the event's delegator is this instance's connector, compared by
			// identity, so events from other instances' delegators are ignored.
			case 8 : {
				JMXConnectionDelegator dele = event.getTypedAttribute("KEY_CONNECTION_DELEGATOR", JMXConnectionDelegator.class);
				if (dele != connector) return;
				if (MBeanConnectorEvent.isAvailable()) {
					MBeanConnectorEvent.fireJMXConnector(
							3, 
							this, 
							ResourceContext.getBundledMessage("connector.connect.server.error"), 
							null);
				}
				break;
			}
			// Reports the error stack from the event without checking which delegator raised it;
			// event types other than 8 and 9 are ignored.
			case 9 : {
				Throwable thw = event.getTypedAttribute("KEY_ERROR_STACK", Throwable.class);
				if (MBeanConnectorEvent.isAvailable()) {
					MBeanConnectorEvent.fireJMXConnector(
							5, 
							this, 
							ResourceContext.getBundledMessage("connector.connect.server.error"), 
							thw);
				}
				break;
			}
		}
	}
	
}
