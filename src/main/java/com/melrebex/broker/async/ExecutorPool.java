/*
 * Runs submitted jobs on a bounded, self-shrinking set of daemon worker threads. dispatch works
 * under _lock: it hands a job to the most recently idled worker, or starts a new worker while the
 * count is below maxThreads, or else appends the job to a shared FIFO queue that workers drain.
 * Each PoolThread runs its job through the ExecutorPoolInvoker that matches the job's class. It
 * then drains the queue, parks itself in _idle waiting on its own monitor, or exits once the spare
 * limits are met. open() must run first, because it creates the lists and sets STATUS_OPEN;
 * close() changes the status and waits for the workers to leave.
 */
package com.melrebex.broker.async;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadFactory;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.Descriptable;

import java.util.ArrayList;

public final  class ExecutorPool implements AsyncExecutorPool,Descriptable {

	/**
	 * Borrows a buffer from ResourceContext and gives it back in the finally block, so the buffer
	 * is returned even if descript throws.
	 */
	public final String getDescription() {
		StringBuffer sb=null;
		try{
			sb=ResourceContext.getAppendable();
			this.descript(sb,0);
			return sb.toString();
		}finally{
			ResourceContext.recycleAppendable(sb);
		}
	}

	/**
	 * Holds _lock so the idle and thread counts come from one moment; example output:
	 * "pool:max(10),spareMax(1),spareMin(1),currentIdl(0),currentThreads(3)".
	 */
	public final void descript(StringBuffer sb, int recursiveLevel) {

		synchronized (_lock) {
			sb.append(name);
			sb.append(":max(");
			sb.append(String.valueOf(this.maxThreads));
			sb.append("),spareMax(");
			sb.append(String.valueOf(this.maxSpareThreads));
			sb.append("),spareMin(");
			sb.append(String.valueOf(this.minSpareThreads));
			sb.append("),currentIdl(");
			sb.append(String.valueOf(_idle.size()));
			sb.append("),currentThreads(");
			sb.append(String.valueOf(_threads.size()));
			sb.append(')');
		}
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
	 */
	public void execute(Runnable command) {
		// The three success codes return normally. Every failure code, and any unknown code,
		// raises a RuntimeException carrying the numeric status. Because dispatch queues a job
		// instead of reporting exhaustion, a full pool does not throw here.
		int status=this.dispatch(command);
		switch(status){
			case AsyncExecutorPool.DISPATCH_SUCCESS_IN_RECYCLE :
			case AsyncExecutorPool.DISPATCH_SUCCESS_IN_NEW : 
			case AsyncExecutorPool.DISPATCH_SUCCESS_IN_QUEUE :
				return;
			case AsyncExecutorPool.DISPATCH_FAIL_NOT_WORKING_POOL : 
			case AsyncExecutorPool.DISPATCH_FAIL_INVALID_WORK_ITEM :
			case AsyncExecutorPool.DISPATCH_FAIL_NULL_WORK_ITEM :
			case AsyncExecutorPool.DISPATCH_FAIL_THREAD_EXHAUSTED :
				throw new RuntimeException("dispatch fail:"+status);
			default :
				throw new RuntimeException("unknown dispatch status:"+status);
		}
	}
	
	@MemberField private String name = "no-name";
	
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Package-private and read by workers without _lock; a worker leaves its loop as soon as this
	 * is anything but STATUS_OPEN.
	 */
	int status = STATUS_CREATE;
	
	public final int getStatus() {
		return this.status;
	}
	public final void setStatus(int status) {
		this.status=status;
	}
	
	/**
	 * 비동기 작업을 요청한다.
	 * @param j 요청할 비동기 작업 
	 * @return DISPATCH_ 결과 코드
	 */
	public final int dispatch(Object j){
		// Checked before the lock is taken, so a null job is rejected even when the pool is not
		// open.
		if(j==null) return AsyncExecutorPool.DISPATCH_FAIL_NULL_WORK_ITEM;
		synchronized (_lock) {
			switch(this.getStatus()){
				case AsyncExecutorPool.STATUS_OPEN :{
					final int idle=_idle.size();
					if(idle>0){
						// Takes the last entry, so the most recently idled worker is reused and
						// older idle workers are left to time out. Removing it here, under _lock,
						// stops a second dispatch from picking the same worker.
						final PoolThread t=_idle.remove(idle-1);//재활용 가능한 Thread가 있다면 사용한다.
						
						t.dispatch(j);
						
						return AsyncExecutorPool.DISPATCH_SUCCESS_IN_RECYCLE;
					}else
					if((this.maxThreads > 0 && this._threads.size() < this.maxThreads)){
						this.newThread(j);
						
						return AsyncExecutorPool.DISPATCH_SUCCESS_IN_NEW;
					}else{
						// Reached when no worker is idle and the thread count has hit maxThreads;
						// the job is logged, reported as an exhaustion event and queued instead of
						// refused.
						CommonLogGW.warn(ResourceContext.getBundledMessage("cannot.allocate.executor.for",this.getDescription(),String.valueOf(j)));
						
						if(ExecutorPoolEvent.isAvailable()){
							ExecutorPoolEvent.fire(ExecutorPoolEvent.TYPE_JOB_THREAD_EXHAUSTED,this,null,j);
						}
						
						/**
						 * 지연 실행. 스레드가 만료되는 경우에도.
						 * execute_fail 상태를 반환하지 않는다.
						 */
						synchronized(this.queue){
							// A queued job is taken by whichever worker next finishes its current
							// job and polls the queue head.
							this.queue.add(j);
							this.queue.notifyAll();
						}
					}
					break;
				}
				default : return AsyncExecutorPool.DISPATCH_FAIL_NOT_WORKING_POOL;
			}
		}
		
		// Only the queue branch breaks out of the switch, so reaching this line means the job is
		// waiting in the queue.
		return AsyncExecutorPool.DISPATCH_SUCCESS_IN_QUEUE;
	}
	/**
	 * FIFO backlog shared by all workers and guarded by its own monitor; when both locks are
	 * needed, _lock is always taken first and the queue second.
	 */
	private final ArrayList queue=new ArrayList();

	
	public final  boolean isAcceptableType(Class asyncServicable) {
		if(ExecutorPoolInvoker.lookupByClass(asyncServicable)!=null){
			return true;
		}else{ 
			return false;
		}
	}
	/**
	 * 가용 스레드 수를 조회한다.
	 * @return 가용 스레드 수
	 */
	public int getIdleThreads(){
		synchronized (_lock) {
			return this._idle.size();
		}
	}
	
	/**
	 * 생성된  스레드 수를 조회한다.
	 * @return 생성된 스레드 수
	 */
	public int getThreads(){
		synchronized (_lock) {
			return this._threads.size();
		}
	}
	/**
	 * 비동기 스레드 풀 자원 통신을 위한 락
	 * @return 스레드 풀 자원 통신을 위한 락
	 */
	public final Object getlock(){
		return this._lock;
	}
	
	/**
	 * Guards _idle, _threads and _id; both lists stay null until open() creates them.
	 */
	private final Object _lock=new Object(); 
	private ArrayList<PoolThread>  _idle, _threads;
	private int _id;
	
	/**
	 * 비동기 스레드 풀을 초기화한다.
	 */
	public final void open(){
		// Requires maxSpareThreads <= maxThreads; for example, max 4 with spareMax 8 is rejected
		// before any thread is created.
		if(this.maxThreads<this.maxSpareThreads) throw new IllegalArgumentException("!0<maxSpareThreads<maxThreads");
		
		if(ExecutorPoolEvent.isAvailable()) ExecutorPoolEvent.fire(ExecutorPoolEvent.TYPE_SEVICE_STARTING,this);
		
		
		ThreadFactory.createThreadGroup(this.name,this.transaction);
		
		_threads=new ArrayList<PoolThread>();
		_idle=new ArrayList<PoolThread>();

		for(int i=0;i<this.minSpareThreads;i++) newThread(null);

		this.status=AsyncExecutorPool.STATUS_OPEN;
		
		if(ExecutorPoolEvent.isAvailable()) ExecutorPoolEvent.fire(ExecutorPoolEvent.TYPE_SEVICE_STARTED,this);
	}
	
	/**
	 * 비동기 스레드 풀을 종료한다.
	 *
	 */
	public void close(){
		// Leaving STATUS_OPEN first makes every worker's loop condition false and makes dispatch
		// return DISPATCH_FAIL_NOT_WORKING_POOL.
		this.status=AsyncExecutorPool.STATUS_CLOSING;
		PoolThread[] list;
		// Workers get about three seconds in total to exit; each round wakes them, then waits up
		// to one second on this pool's monitor, which each exiting worker notifies.
		long endTime=(System.currentTimeMillis()+(3000));
		for(;endTime>System.currentTimeMillis();){
			list=null;
			synchronized(this._lock){
				list=(PoolThread[])this._threads.toArray(new PoolThread[this._threads.size()]);
			}
			for(PoolThread t : list){
				// A woken worker whose pending job was cleared finds no job, sees that the status
				// is not open, and leaves; the cleared job is dropped and not redispatched.
				t._job=null;
				synchronized(t){
					t.notifyAll();
				}
			}
			Thread.yield();
			if(this._threads.size()==0) break;
			
			synchronized(this){
				try{
					this.wait(1000);
				}catch(InterruptedException e){
				}
			}
		}
		if( this._threads.size()>0){
			CommonLogGW.warn(ResourceContext.getBundledMessage("threads.could.not.be.stopped",String.valueOf(this._threads.size())));
		}
		// Set after the wait loop whether or not every worker has gone; any workers left over were
		// reported in the warning above.
		this.status=AsyncExecutorPool.STATUS_CLOSE;
		
		ThreadFactory.destroyThreadGroup(this.name);
		
		synchronized(this){ this.notifyAll();}
	}
	
	/**
	 * 신규 스레드를 생성한다.
	 * @param j 생성되어 즉시 수행할 작업 항목. null이면 수행할 작업항목이 없다.
	 * @return 작업 스레드
	 */
	protected final  PoolThread newThread(Object j){
		PoolThread pThread;
		synchronized(_lock){
			pThread=this.new PoolThread();
			// Example thread name "(57)orders#3": the thread id in parentheses, then the pool
			// name, then a per-pool counter incremented under _lock.
			final Thread thread=ThreadFactory.getThread(this.transaction,pThread,Constant.BLANK_STRING);
			StringBuffer tn=null;
			try{
				tn=ResourceContext.getAppendable();
				tn.append('(');
				tn.append(thread.getId());
				tn.append(')');
				tn.append(this.name);
				tn.append('#');
				tn.append(String.valueOf(this._id++));
				thread.setName(tn.toString());
			}finally{
				ResourceContext.recycleAppendable(tn);
			}
			// The job is stored and the worker registered in _threads before start(), so the new
			// thread reads its first job without a notify and close() can already see it.
			pThread._job=j;
			this._threads.add(pThread);
			thread.setDaemon(true);
			thread.setPriority(threadPriority);	//Thread.NORM_PRIORITY
			thread.start();

			if(ExecutorPoolEvent.isAvailable()) ExecutorPoolEvent.fire(ExecutorPoolEvent.TYPE_NEW_THREAD_CREATE,this,thread,j);
		}
		return pThread;
	}
	/**
	 * The invoker is picked by the job's runtime class; when none matches, the failure goes to
	 * ExceptionGW and the job is not run.
	 */
	private static final void invoke(Thread thread,Object invoke){
		final ExecutorPoolInvoker ei=ExecutorPoolInvoker.lookupByInstance(invoke);
		if(ei==null){
			ExceptionGW.filterMessage(-1,ResourceContext.getBundledMessage("cannot.find.valid.invoker",invoke.getClass().getName(),String.valueOf(invoke)));
			return;
		}
		if(DebugEchoEvent.isEnable()) DebugEchoEvent.fire(ResourceContext.getBundledMessage("invoke.async.worker",ei.getDescription(invoke)));
		ei.invoke(invoke);
	}
	
	/**
	 * Worker bound to its pool; its own monitor guards _job and is the monitor it waits on while
	 * idle.
	 */
	public final  class PoolThread implements Runnable {
		final ExecutorPool pool=ExecutorPool.this;
		Object _job=null;
		
		PoolThread(){
		}
		
		public void run() {
			if(ExecutorPoolEvent.isAvailable()) ExecutorPoolEvent.fire(ExecutorPoolEvent.TYPE_EXECUTOR_START,pool,Thread.currentThread(),null);
			try{
				Object job=null;
				long startIdleTime=System.currentTimeMillis();
				synchronized(this){
					job=_job;
					_job=null;
				}
				// Each pass runs at most one job, then decides whether to poll the queue again, go
				// idle or exit.
				for(;pool.getStatus()==STATUS_OPEN;){
					if(job==null){
						// The queue is polled only when no job is in hand; removing the head means
						// each queued job goes to exactly one worker.
						synchronized(ExecutorPool.this.queue){
							if(ExecutorPool.this.queue.size()>0){
								job=ExecutorPool.this.queue.remove(0);
							}
						}
					}
					
					if(job!=null){
						final Object todo=job;
						job=null;
	
						if(ExecutorPoolEvent.isAvailable()) ExecutorPoolEvent.fire(ExecutorPoolEvent.TYPE_EXECUTOR_DISPATCH_START,pool,Thread.currentThread(),todo);
						
						invoke(Thread.currentThread(),todo);
						
						if(ExecutorPoolEvent.isAvailable()) ExecutorPoolEvent.fire(ExecutorPoolEvent.TYPE_EXECUTOR_DISPATCH_END,pool,Thread.currentThread(),todo);
					}

					synchronized(pool._lock){
						synchronized(ExecutorPool.this.queue){
							// While work remains queued, the worker skips the idle step and loops
							// straight back to take the next entry.
							if(ExecutorPool.this.queue.size()>0) continue;
						}
						final long idleTime=(System.currentTimeMillis()-startIdleTime);
						// With _lock held, the worker exits if at least maxSpareThreads workers
						// are already idle; with the defaults of one and one, a worker that finds
						// another worker idle exits at once.
						if(pool._idle.size() >= maxSpareThreads){
							CommonLogGW.info(ResourceContext.getBundledMessage( "shrink.over.max.spare.executor",pool.name,Thread.currentThread().getName()));
							return;
						}else if(pool._idle.size()>=minSpareThreads && idleTime>pool.getMaxIdleTimeMs()){
							CommonLogGW.info(ResourceContext.getBundledMessage( "shrink.over.min.spare.executor",pool.name,Thread.currentThread().getName()));
							return;
						}else{
							// Going idle restarts the idle clock and makes the worker visible to
							// dispatch, which may hand it a job as soon as _lock is released.
							startIdleTime=System.currentTimeMillis();
							pool._idle.add(this);
						}
					}
					try{
						synchronized(this){
							// Skips the wait when dispatch already handed over a job after _lock
							// was released, so that hand-over is not missed.
							if(_job==null){ 
								this.wait(pool.getMaxIdleTimeMs());
							}
							job=_job;
							_job=null;
						}
					}catch(InterruptedException e){
						ExceptionGW.ignore(e);
						continue;
					}finally{
						// Leaves _idle after every wake-up, whether it got a job, timed out or was
						// interrupted; it re-adds itself on the next pass if it is still idle.
						synchronized(pool._lock){
							pool._idle.remove(this);
						}
					}
				}

			}finally{
				/**
				 * execute 과정에서 문제가 발생하여 비동기 수신 자원 풀이 종료되지 않도록 지연 실행에 등록한다.
				 */
				Object job=null;
				// A job handed over but never taken by the loop is redispatched while the pool is
				// open, so it is not lost when this worker ends.
				synchronized(this){
					job=_job;
				}
				if(job!=null && pool.getStatus()==AsyncExecutorPool.STATUS_OPEN)
					pool.dispatch(job);
				if(ExecutorPoolEvent.isAvailable()) ExecutorPoolEvent.fire(ExecutorPoolEvent.TYPE_EXECUTOR_END,pool,Thread.currentThread(),null);
				
				// Removing itself lets dispatch start a replacement, and the notify below wakes
				// close(), which waits for the thread count to reach zero.
				synchronized(pool._lock){
					pool._threads.remove(this);
				}
				synchronized(pool){
					pool.notifyAll();
				}
			}
		}

		final void dispatch(Object job){
			synchronized(this){
				// A worker accepts one job at a time: a null job, or a second job before the first
				// was taken, throws IllegalStateException.
				if( (this._job !=null) || (job==null) ) throw new IllegalStateException();
				this._job=job;
				this.notifyAll();
			}
		}
	}
	
	public final long getMaxIdleTimeMs() {
		return maxIdleTimeMs;
	}

	public final void setMaxIdleTimeMs(long maxIdleTimeMs) {
		this.maxIdleTimeMs = maxIdleTimeMs;
	}
	
	public final int getMaxThreads() {
		return maxThreads;
	}

	public final  void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public final  int getMinSpareThreads() {
		return minSpareThreads;
	}

	public final void setMinSpareThreads(int minSpareThreads) {
		this.minSpareThreads = minSpareThreads;
	}

	public final int getMaxSpareThreads() {
		return maxSpareThreads;
	}

	public final void setMaxSpareThreads(int maxSpareThreads) {
		this.maxSpareThreads = maxSpareThreads;
	}

	public final boolean isTransaction() {
		return transaction;
	}

	
	/* 설정 */
	@MemberField private long maxIdleTimeMs=(1000 * 60);
	/**
	 * The defaults give an effectively unbounded thread count and one spare worker, and retire
	 * idle workers above the minimum after 60 seconds.
	 */
	@MemberField private int maxThreads=Integer.MAX_VALUE;
	@MemberField private int maxSpareThreads=1;
	@MemberField private int minSpareThreads=1;
	@MemberField private boolean transaction=false;
	private int threadPriority=Thread.NORM_PRIORITY;
}
