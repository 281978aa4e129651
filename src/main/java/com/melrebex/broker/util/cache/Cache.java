/*
 * Keeps string-keyed values in a fixed-size array of hash buckets, and threads every entry onto a
 * circular doubly linked recency list anchored at a sentinel header. Lookups and stores move the
 * touched entry to the front of that list. When an insertion finds the count above the limit, the
 * tail entry, the least recently touched, is unlinked from both structures. An optional controller
 * is asked for values on a miss and told of every store. Public methods that touch entries are
 * synchronized, and the private link helpers rely on callers holding that lock.
 */
package com.melrebex.broker.util.cache;

import java.io.PrintStream;

public class Cache<T>{
	
	/**
	 * Each entry sits in two chains at once: its bucket chain, which ends in null, and the recency
	 * list, which loops back through the header.
	 */
	private static class CacheEntry<T>{
		/**
		 * Holds key.hashCode() so that lookups compare ints before calling equals.
		 */
		int hash    = 0;
		String CACHE_ID = null;
		T element;
		CacheEntry listNextEntry = null;
		CacheEntry listPreviousEntry = null;
		CacheEntry hashNextEntry = null;
		CacheEntry hashPreviousEntry = null;
		
		CacheEntry(int ahash, String id, T elm, CacheEntry lNE, CacheEntry lPE, CacheEntry hNE, CacheEntry hPE){
			hash     = ahash;
			CACHE_ID = id;
			element  = elm;
			listNextEntry = lNE;
			listPreviousEntry = lPE;
			hashNextEntry = hNE;
			hashPreviousEntry = hPE;
		}
	}
	
	private CacheEntry<T> header  = null;
	private CacheEntry<T>[] table = null;
	private int count = 0;
	private int limit = 0;
	private CacheController<T> controller = null;
	private static final boolean INNER_DEBUG = false;
	
	public static final Cache getCache(){
		return new Cache(null, 16);
	}

	public static final Cache getCache(CacheController control, int size){
		return new Cache(control, size);
	}
	
	/**
	 * The header is a sentinel that points to itself, so an empty list needs no null checks. The
	 * table length stays at initialCapacity, while setLimit changes only the eviction threshold.
	 */
	protected Cache(CacheController<T> control, int initialCapacity){
		this.controller = control;
		this.limit = initialCapacity;
		this.table = new CacheEntry[initialCapacity];
		this.header = new CacheEntry(0, "header", "header", null, null, null, null);
		this.header.listNextEntry     = this.header;
		this.header.listPreviousEntry = this.header;
	}

	public final void setLimit(int limit){
		this.limit = limit;
	}
	
	public final void setController(CacheController<T> controller){
		this.controller = controller;
	}
	
	public synchronized int size(){
		return this.count;
	}
	
	public synchronized boolean isEmpty(){
		if(this.count == 0){
			return true;
		}
		return false;
	}
	
	public synchronized T getCache(String key){
		
		CacheEntry tab[]   = this.table;
		int hash  = key.hashCode();
		// Masking the sign bit keeps the index non-negative; a hash of -7 becomes 2147483641,
		// which gives bucket 9 with 16 buckets.
		int index = (hash & 0x7fffffff) % tab.length;
		
		for(CacheEntry<T> e = tab[index]; e != null; e = e.hashNextEntry){
			if((e.hash == hash) && (e.CACHE_ID.equals(key))){
				this.raiseTargetEntry(e);
				return e.element;
			}
		}
		
		// A value found by the controller is stored through registCache and so becomes the most
		// recent entry; a controller exception is printed and null is returned.
		if(this.controller != null){
			try{
				T returnValue = this.controller.findCacheElement(key);
				if(returnValue == null){
					return null;
				}
				this.registCache(key, returnValue);
				return returnValue;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns true when a new entry is added and false when an existing key's value is replaced; a
	 * null value throws before the controller or table is touched.
	 */
	public synchronized boolean registCache(String cache_id, T value){
		if(value == null){
			throw new NullPointerException();
		}
		
		if(this.controller != null){
			try{
				this.controller.storeCacheElement(cache_id, value);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		CacheEntry tab[]   = this.table;
		int hash  = cache_id.hashCode();
		int index = (hash & 0x7fffffff) % tab.length;
		
		for(CacheEntry e=tab[index]; e != null; e = e.hashNextEntry){
			if((e.hash == hash) && (e.CACHE_ID.equals(cache_id))){
				e.element = value;
				this.raiseTargetEntry(e);
				return false;
			}
		}
		// The new entry goes at the head of its bucket chain and directly after the header in the
		// recency list.
		CacheEntry e = new CacheEntry<T>(hash, cache_id, value, this.header.listNextEntry, this.header, tab[index], null);
		e.listNextEntry.listPreviousEntry     = e;
		e.listPreviousEntry.listNextEntry     = e;
		if(tab[index] != null){
			tab[index].hashPreviousEntry = e;
		}
		tab[index] = e;
		
		// When count already exceeds the limit, the tail is evicted instead of incrementing count,
		// so count stays unchanged.
		if(this.count > this.limit){
			this.removeOldestCache();
		}else{
			this.count++;
		}
		return true;
	}
	
	/**
	 * Unlinks e, then relinks it directly after the header; this works even when e is already
	 * first.
	 */
	private void raiseTargetEntry(CacheEntry e){
		////// remove target element from the list
		e.listNextEntry.listPreviousEntry = e.listPreviousEntry;
		e.listPreviousEntry.listNextEntry = e.listNextEntry;
		////// raise target element into top of list
		e.listNextEntry               = this.header.listNextEntry;
		e.listPreviousEntry           = this.header;
		this.header.listNextEntry.listPreviousEntry = e;
		this.header.listNextEntry     = e;
	}
	
	private void removeOldestCache(){
		// The header's previous link is the tail; the list is never empty here because registCache
		// has just inserted an entry.
		CacheEntry targetEntry = this.header.listPreviousEntry;
		this.header.listPreviousEntry         = targetEntry.listPreviousEntry;
		this.header.listPreviousEntry.listNextEntry = this.header;
		
		int hash  = targetEntry.hash;
		int index = (hash & 0x7fffffff) % this.table.length;
		// With no previous bucket entry, the target was the bucket head, so the table slot must
		// point past it.
		if(targetEntry.hashPreviousEntry != null){
			targetEntry.hashPreviousEntry.hashNextEntry = targetEntry.hashNextEntry;
		}else{
			this.table[index] = targetEntry.hashNextEntry;
		}
		if(targetEntry.hashNextEntry != null){
			targetEntry.hashNextEntry.hashPreviousEntry = targetEntry.hashPreviousEntry;
		}
	}
	
	/**
	 * Prints from the most recently used entry onward, stopping on returning to the sentinel.
	 */
	public synchronized void printElementByList(PrintStream out){
		out.println("########## Print By List ################");
		CacheEntry pointer = this.header.listNextEntry;
		while(pointer != this.header){
			out.print(pointer.CACHE_ID);
			out.print(":");
			out.println(pointer.element.toString());
			pointer = pointer.listNextEntry;
		}
	}
	
	public synchronized void printElementByHash(PrintStream out){
		
		out.println("########## Print By Hash ################");
		// Every bucket is printed, including empty ones, with entries in chain order, newest
		// insertion first.
		for(int i=0; i< this.table.length; i++){
			out.println("===== "+String.valueOf(i)+" th ========");
			CacheEntry pointer = this.table[i];
			while(pointer != null){
				out.print(pointer.CACHE_ID);
				out.print(":");
				out.println(pointer.element.toString());
				pointer = pointer.hashNextEntry;
			}
		}
	}

}
