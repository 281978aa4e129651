/*
 * Caps the total number of open resource uses across all threads, keeping a stack of description
 * strings per thread id in a shared map. up pushes a description while the sum of all stack sizes
 * is below limit; otherwise it waits on the map until delay milliseconds have passed and then
 * throws SystemResourceExhaustedException. down pops the calling thread's latest description and
 * wakes all waiters. Calls pair up on one thread, up first.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.util.ArrayMap;

import java.util.ArrayList;

public final class SystemResourceCounter {

	private final ArrayMap<Long, Entry> map = new ArrayMap<Long, Entry>();

	final class Entry{
		final ArrayList<String> stack = new ArrayList<String>();
		final synchronized void add(String message){
			stack.add(message);
		}
		final synchronized String remove(){
			if(stack.size() > 0){
				return stack.remove(stack.size() - 1);
			}
			throw new RuntimeException("transaction crash[ up method invoke first");
		}
	}

	public SystemResourceCounter(){}

	/**
	 * リソースの上限カウントを設定
	 * @param msg リソースエラーメッセージ.
	 * @param limit リクエスト上限カウント.
	 * @param delay 待ち時間(msec).
	 */
	public SystemResourceCounter(String msg, int limit, long delay){
		this();
		this.message = msg;
		this.limit = limit;
		this.delay = delay;
	}

	/**
	 * スレッドに関連づけられた一時使用リソースを使用開始.
	 */
	public final void up(String desc) {
		// The deadline is set once, so wakeups do not extend it: with delay 500, up gives up about
		// 500 ms after it was called.
		long time = System.currentTimeMillis() + delay;
		do{
			synchronized (map){
				if(size() < limit){
					getEntry().add(desc);
					return;
				}
				try {
					map.wait(delay);
				} catch (InterruptedException e) {}
			}
		}while(time > System.currentTimeMillis());
		throw new SystemResourceExhaustedException(message);
	}

	public final String down(){
		synchronized (map) {
			try{
				String desc = getEntry().remove();
				if(desc == null){
					throw new RuntimeException("transaction crash[ up method invoke first ]");
				}
				return desc;
			}finally{
				// Waiters are woken even when remove throws.
				map.notifyAll();
			}
		}
	}

	private final Entry getEntry(){
		long id = Thread.currentThread().getId();
		synchronized (map) {
			Entry cache = map.get(id);
			if(cache != null){
				return cache;
			}
			Entry create = new Entry();
			map.put(id, create);
			return create;
		}
	}

	private final int size(){
		synchronized (map) {
			int count = 0;
			int length = map.size();
			for(int i = 0; i < length; i++){
				Entry entry = map.getValueByIndex(i);
				count += entry.stack.size();
			}
			return count;
		}
	}

	@MemberField(nullable=false)
	private String message = null;

	@MemberField(nullable=false)
	private int limit = -1;

	@MemberField(nullable=false)
	private long delay = -1l;
}
