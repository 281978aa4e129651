/*
 * Drives non-blocking socket sessions through three selectors, each owned by one agent: a
 * connection agent (accepting in server mode, connecting otherwise), a reader and a writer. A GC
 * agent takes sessions that need cleanup. When accept or connect completes, the session is opened,
 * registered for reading and added to the managed list. Each finished read re-arms reading, and
 * also writing when output is queued; each finished write re-arms reading. While the GC agent is
 * alive, cleanup goes to it; otherwise it runs at once, removing the session and canceling its
 * keys on all three selectors.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.annotation.ParentAssign;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.net.nio.NonBlockedSessionProcessorAdapter;
import com.melrebex.broker.service.net.nio.SelectableChannelItem;
import com.melrebex.broker.service.net.transport.socket.SocketServiceInfo;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;

public abstract class NonBlockedSocketProcessor extends NonBlockedSessionProcessorAdapter<NonBlockedSocketSession> {
	private final Selector connectionSelector;
	private final Selector readSelector;
	private final Selector writeSelector;
	private final SelectorAgent connector;
	private final SelectorAgent reader;
	private final SelectorAgent writer;
	final GCAgent gc;
	final boolean serverMode;
	/**
	 * Holds sessions that finished accept or connect and opened. Each session appears once, and
	 * access is guarded by synchronizing on the list itself.
	 */
	private final ArrayList<NonBlockedSocketSession> sessions = new ArrayList<NonBlockedSocketSession>();
	
	protected NonBlockedSocketProcessor(boolean serverMode) throws Exception {
		super();
		this.connectionSelector = SelectorProvider.provider().openSelector();
		this.readSelector = SelectorProvider.provider().openSelector();
		this.writeSelector = SelectorProvider.provider().openSelector();
		this.serverMode = serverMode;
		// A processor has only one of the two connection agent kinds. So accept registration works
		// only in server mode, and connect registration only otherwise.
		this.connector = this.serverMode ? new AcceptorAgent(this, this.connectionSelector) : new ConnectorAgent(this, this.connectionSelector);
		this.reader = new ReaderAgent(this, this.readSelector);
		this.writer = new WriterAgent(this, this.writeSelector);
		this.gc = new GCAgent(this);
	}

	@Override
	public final void registAcceptOperation(ServerSocketChannel ssc, SocketServiceInfo ssi){
		if(this.serverMode){
			this.connector.regist(ssc, SelectionKey.OP_ACCEPT, ssi);
		}
		else
			ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("connector.processor.cannot.regist.accept.opr"));
	}
	

	@Override
	public final void registConnectOperation(SocketChannel sc, NonBlockedSocketSession session){
		if(this.serverMode){
			ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("acceptor.processor.cannot.regist.connect.opr"));
		}
		else
			this.connector.regist(sc, SelectionKey.OP_CONNECT, session);
	}
	
	@Override
	public final void registWriteOperation(NonBlockedSocketSession session){
		// A failed registration is not thrown: it is logged and passed to the session's event
		// listener.
		try{
			this.writer.regist(session.channel, SelectionKey.OP_WRITE, session);
		}
		catch(Throwable  thw){
			CommonLogGW.error(ResourceContext.getBundledMessage("regist.write.operation.error", session.toString()), thw);
			session.getConfig().getEventListener().exceptionCaught(session, thw);
		}
	}

	
	@Override
	public final void registReadOperation(NonBlockedSocketSession session){
		try{
			this.reader.regist(session.channel, SelectionKey.OP_READ, session);
		}
		catch(Throwable  thw){
			CommonLogGW.error(ResourceContext.getBundledMessage("regist.read.operation.error", session.toString()), thw);
			session.getConfig().getEventListener().exceptionCaught(session, thw);
		}
	}
	
	@Override
	public final void start(){
		this.connector.updateName();
		this.connector.start();
		this.reader.updateName();
		this.reader.start();
		this.writer.updateName();
		this.writer.start();
		this.gc.updateName();
		this.gc.start();
	}

	@Override
	public void stop() {
		this.connector.stop();
		this.reader.stop();
		this.writer.stop();
		this.gc.stop();
		// Waits for the GC agent to exit, bounded by 1000 × 60 = 60000, before the remaining
		// sessions are closed here directly.
		this.gc.waitThreadExit(1000l * 60l);
		// Closes each session from a snapshot of the managed list, then empties the list.
		ArrayList<NonBlockedSocketSession> ls = new ArrayList<NonBlockedSocketSession>(this.sessions);
		synchronized (ls) {
			for(int i = 0, size = ls.size(); i < size; i++){
				NonBlockedSocketSession session = ls.get(i);
				ObjectFinalizer.close(session);
			}
			ls.clear();
		}
		this.sessions.clear();
	}
	
	@Override
	public void acceptComplete(NonBlockedSocketSession session) {
		// A session that fails to open goes to the GC agent; it is neither read from nor tracked.
		if(!session.open())
			this.gc.regist(session);
		else{
			registReadOperation(session);
			addManageSession(session);
		}
	}
	
	@Override
	public final void connectComplete(NonBlockedSocketSession session) {
		this.connector.remove(session.channel);
		if(!session.open())
			this.gc.regist(session);
		else{
			registReadOperation(session);
			addManageSession(session);
		}
	}

	@Override
	public final void readComplete(NonBlockedSocketSession session) {
		try{
			registReadOperation(session);
			// Reading is re-armed after every completed read; writing is armed too only when
			// output is queued.
			if(session.hasWriteItem())
				registWriteOperation(session);
		}
		catch(Throwable  thw){
			CommonLogGW.error(ResourceContext.getBundledMessage("read.complete.action.error", session.toString()), thw);
			session.getConfig().getEventListener().exceptionCaught(session, thw);
		}
	}
	
	@Override
	public final void writeComplete(NonBlockedSocketSession session){
		try{
			registReadOperation(session);
		}
		catch(Throwable thw){
			CommonLogGW.error(ResourceContext.getBundledMessage("read.complete.action.error", session.toString()), thw);
			session.getConfig().getEventListener().exceptionCaught(session, thw);
		}
	}
	
	@Override
	public final void clearSession(NonBlockedSocketSession session){
		// Only the call that actually removes the session from the list cancels its channel. So
		// clearing the same session twice does the work once.
		if(this.gc.isAlive())
			this.gc.regist(session);
		else{
			if(removeManageSession(session))
				cancelSocketChannel(session, session.channel);
		}
	}
	
	final void cancelSocketChannel(NonBlockedSocketSession session, SocketChannel sc){
		SelectionKey sk = null;
		NonBlockedSocketSession dummy;
		// A closed channel is skipped, because closing a channel already cancels all of its keys
		// in NIO.
		if(sc.isOpen()){
			sk = sc.keyFor(this.connectionSelector);
			if(sk != null){
				sk.cancel();
				dummy = (NonBlockedSocketSession) sk.attachment();
				// An attachment that is a different session means two sessions share this channel.
				// That other session is logged as fatal and closed as well.
				if(!dummy.equals(session)){
					CommonLogGW.fatal(ResourceContext.getBundledMessage("channel.key.attachmemtn.crash", String.valueOf(dummy), String.valueOf(session)));
					ObjectFinalizer.close(dummy);
				}
			}
			sk = sc.keyFor(this.readSelector);
			if(sk != null){
				sk.cancel();
				dummy = (NonBlockedSocketSession) sk.attachment();
				if(!dummy.equals(session)){
					CommonLogGW.fatal(ResourceContext.getBundledMessage("channel.key.attachmemtn.crash", String.valueOf(dummy), String.valueOf(session)));
					ObjectFinalizer.close(dummy);
				}
			}
			sk = sc.keyFor(this.writeSelector);
			if(sk != null){
				sk.cancel();
				dummy = (NonBlockedSocketSession) sk.attachment();
				if(!dummy.equals(session)){
					CommonLogGW.fatal(ResourceContext.getBundledMessage("channel.key.attachmemtn.crash", String.valueOf(dummy), String.valueOf(session)));
					ObjectFinalizer.close(dummy);
				}
			}
			
			ObjectFinalizer.close(sc);
		}
	}
	
	final void closeChannelAttach(SelectableChannel sc, Object attach){
		// A socket channel carrying a session goes through clearSession. A socket channel with any
		// other attachment, and any non-socket channel such as a server socket channel, is just
		// closed.
		if(sc instanceof SocketChannel){
			if(attach instanceof NonBlockedSocketSession)
				clearSession((NonBlockedSocketSession) attach);
			else{
				CommonLogGW.fatal(ResourceContext.getBundledMessage("attach.crash", sc.getClass().getName(), attach.getClass().getName()));
				ObjectFinalizer.close(sc);
			}
		}
		else
			ObjectFinalizer.close(sc);
	}
	
	@Override
	public final void dispatchSelectableChannelItem(SelectableChannelItem scItem){
		this.container.dispatchJob(scItem);	
	}
	
	/**
	 * Cancels the channel's accept key and tells the SocketServiceInfo attached at registration to
	 * stop its service. If there is no key, nothing happens.
	 */
	public final void cancelServerSocketChannel(ServerSocketChannel ssc){
		SelectionKey sk = ssc.keyFor(this.connectionSelector);
		if(sk != null){
			sk.cancel();
			SocketServiceInfo ssi = (SocketServiceInfo) sk.attachment();
			ssi.stopSocketService();
		}
	}
	
	private final void addManageSession(NonBlockedSocketSession session){
		synchronized (this.sessions) {
			// A duplicate is logged and ignored, which keeps one entry per session.
			if(this.sessions.contains(session)){
				CommonLogGW.warn(ResourceContext.getBundledMessage("duplicate.connect.session", session.toString()));
				return;
			}
			
			CommonLogGW.debug(ResourceContext.getBundledMessage("regist.manage.session", session.toString()));
			this.sessions.add(session);
		}
	}
	
	/**
	 * Returns true only for the call that removed the session, found by equals lookup.
	 */
	final boolean removeManageSession(NonBlockedSocketSession session){
		synchronized (this.sessions) {
			int idx = this.sessions.indexOf(session);
			if(idx < 0)
				return false;
			
			this.sessions.remove(idx);
			CommonLogGW.debug(ResourceContext.getBundledMessage("remove.manage.session", session.toString()));
			
			return true;
		}
	}
	
	/**
	 * Parent container: dispatched work goes to it, and the reader agent's name is built from its
	 * service name. It must therefore be set before start.
	 */
	@ParentAssign
	NonBlockedSocketContainer container = null;
	public final NonBlockedSocketContainer getContainer(){
		return this.container;
	}
	
	public final void setContainer(NonBlockedSocketContainer container){
		this.container = container;
	}
	
	static final String KEY_SESSION_CLOSE_REGIST = "";
}
