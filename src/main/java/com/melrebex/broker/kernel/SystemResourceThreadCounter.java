/*
 * Caps how many distinct threads may hold a resource at once, storing each holder thread with its
 * id in a shared map. up registers the calling thread while fewer than limit are held; otherwise
 * it waits on the map until delay milliseconds have passed and then throws
 * SystemResourceExhaustedException. down removes the calling thread and wakes all waiters. It logs
 * warnings rather than throwing when the thread was absent or its stored id differs.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.util.HashMap;

/**
 * 承認済みスレッドの数をカウントする.
 * 同一スレッドで前と後の制限カウント状態が変化する時とは
 * 前回承認を受けていない状態から承認を受ける行為およびその逆であるとする.
 */
public final class SystemResourceThreadCounter {

	private final HashMap<Thread, Long> map = new HashMap<Thread, Long>();

	public SystemResourceThreadCounter(){}

	/**
	 * リソースの上限カウントを設定
	 * @param msg リソースエラーメッセージ.
	 * @param limit リクエスト上限カウント.
	 * @param delay 待ち時間(msec).
	 */
	public SystemResourceThreadCounter(String msg, int limit, long delay){
		this();
		this.message = msg;
		this.limit = limit;
		this.delay = delay;
	}

	/**
	 * スレッドにおいてリソース使用を宣言.
	 * 同一スレッドからの多重宣言は例外.
	 */
	public final void up() {
		long time = System.currentTimeMillis() + delay;
		Thread thread = Thread.currentThread();
		do{
			synchronized (map){
				// A second up from the same thread before down is rejected at once, without
				// waiting.
				if(map.containsKey(thread)){
					throw new RuntimeException("cannot assign again");
				}else if(map.size() < limit){
					map.put(thread, thread.getId());
					return;
				}
				try {
					map.wait(delay);
				} catch (InterruptedException e) {}
			}
		}while(time > System.currentTimeMillis());
		throw new SystemResourceExhaustedException(message);
	}

	/**
	 * スレッドにおいてリソース使用の解除を宣言.
	 * 見当たらない場合もしくはスレッドIdが異なる場合はどのような場ケースも警告.
	 */
	public final void down() {
		synchronized (map) {
			try{
				Thread thread = Thread.currentThread();
				Long id = map.remove(thread);
				if(id != null){
					if(id != thread.getId()){
						CommonLogGW.warn(ResourceContext.getBundledMessage("counter.thread.id.is.different", String.valueOf(id), String.valueOf(thread.getId())));
					}
					return;
				}
				CommonLogGW.warn(ResourceContext.getBundledMessage("perhapse.up.error.thread.acccess"));
			}catch(Throwable e){
				CommonLogGW.error(ResourceContext.getBundledMessage("resource.count.down.error"), e);
			}finally{
				map.notifyAll();
			}
		}
	}

	@MemberField(nullable=false)
	private String message = null;

	@MemberField(nullable=false)
	private int limit = -1;

	@MemberField(nullable=false)
	private long delay = -1l;
}
