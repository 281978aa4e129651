/*
 * Periodically checks a set of targets on a daemon agent thread. Callers never touch the target
 * list directly: add and remove only queue requests under lock. Each round applies those requests,
 * then calls monitor() on every target. A target that returns true or throws MonitorStopException
 * is queued for removal. The round then sleeps out the rest of heartBeatTime, and add or remove
 * can wake it early.
 */
package com.melrebex.broker.async;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ControledThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HeartBeatMonitor<T extends MonitorTarget>{
	final Object lock=new Object();
	final ArrayList<T> target=new ArrayList(); 

	final ArrayList<T> addRequest=new ArrayList(); 
	final ArrayList<T> removeRequest=new ArrayList(); 

	final List<? extends MonitorTarget> exportList=Collections.unmodifiableList(target);
	
	public HeartBeatMonitor(){
	}

	public HeartBeatMonitor(long heartBeatTime){
		this();
		this.heartBeatTime=heartBeatTime;
	}

	/**
	 * Agent thread whose execute hook runs one monitoring round; initialize marks the thread as an
	 * async daemon through ThreadAttribute.
	 */
	final ControledThread agent=new ControledThread(true){
		
		protected void initialize(){
			ThreadAttribute.setAsyncDeamon();
		}
		protected void doStart(){
		}
		protected void doStop(){
		}
		protected void execute()throws Throwable{
			HeartBeatMonitor.this.monitor();
		}
	};

	public final void start(){
		agent.setName(this.name);
		agent.setDeamon(true);
		agent.setTransaction(false);
		agent.start();
	}
	public final void stop(){
		agent.stop();
	}	
	@MemberField private String name="undefined";
	public final void setName(String name){
		this.name=name;
	}
	@MemberField private long heartBeatTime=1000;
	public final void setHeartBeatTime(long heartBeatTime){
		this.heartBeatTime=heartBeatTime;
	}
	@SuppressWarnings("unchecked")
	private final void monitor()throws Throwable{
		final long start=System.currentTimeMillis();
	
		final List<T> lTarget=this.target;
		final List<T> lAdd=this.addRequest;
		final List<? extends MonitorTarget> lRemove=this.removeRequest;

		int length=-1;
		synchronized(lock){
			
			// Additions are applied, and waiters in waitFor are woken, before removals are
			// applied.
			length=lAdd.size();
			for(int i=0;i<length;i++){
				T resource=(T) lAdd.get(i);
				lTarget.add(resource);
			}
			lAdd.clear();
			lock.notifyAll();

			length=lRemove.size();
			for(int i=0;i<length;i++){
				MonitorTarget resource=(MonitorTarget) lRemove.get(i);
				lTarget.remove(resource);
			}
			lRemove.clear();			
		}
		
		// Targets are checked outside the lock; the target list changes only in the locked section
		// above, so a removal requested during this loop takes effect next round.
		length=lTarget.size();
		for(int i=0;i<length;i++){
			T target=(T) lTarget.get(i);
			try{
				// Returning true ends monitoring of that target. Any throwable other than
				// MonitorStopException is logged and the target stays.
				if(target.monitor()){
					remove(target);
					continue;
				}	
			}catch(MonitorStopException mse){
				CommonLogGW.info((ResourceContext.getBundledMessage( "monitor.stop.monitoring.resource",mse.getMessage(),String.valueOf(target))));
				remove(target);
			}catch(Throwable thw){
				CommonLogGW.error((ResourceContext.getBundledMessage( "monitor.resource.error",String.valueOf(target))),thw);
			}
		}

		final long elapseTime=System.currentTimeMillis()-start;
		// With heartBeatTime 1000 and a 300 ms round, the agent waits up to 700 ms; a round at or
		// over the period skips the wait.
		if(elapseTime<heartBeatTime){
			synchronized(lock){
				lock.wait(heartBeatTime - elapseTime);
			}
		}
	}

	public final void add(T resource){
		synchronized(lock){
			addRequest.add(resource);	
			lock.notifyAll();
		}
	}
	
	public final void remove(T resource){
		synchronized(lock){
			removeRequest.add(resource);	
			lock.notifyAll();
		}
	}
	public final int getMonitorCount(){
		synchronized(lock){
			return target.size();
		}
	}
	/**
	 * Copies the current targets into the caller's list under lock, so pending adds and removes
	 * are not included.
	 */
	public final void exportList( final List<T> r){
		synchronized(lock){
			r.addAll(this.target);
		}
	}
	
	/**
	 * 모니터링 대상 수가 monitorCount가 될 때까지 최대 timeout 동안 대기한다.
	 * @param monitorCount 기다릴 모니터링 대상 수
	 * @param timeout 최대 대기 시간(ms)
	 * @return 제한 시간 안에 도달하면 true
	 */
	public final boolean waitFor(final int monitorCount,final long timeout){
		// The count must equal monitorCount exactly; an interrupt is printed and waiting continues
		// until the deadline.
		final long limit=System.currentTimeMillis()+timeout;
		for(;;){
			synchronized(lock){
				if(monitorCount==this.target.size()){
					return true;
				}
				
				long gab=limit - System.currentTimeMillis();
				if(gab>0){
					try{
						lock.wait(gab);
					}catch (InterruptedException e){
						e.printStackTrace();
					}
				}else{
					return false;
				}
			}
		}
	}
}
