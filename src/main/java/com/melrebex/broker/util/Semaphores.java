package com.melrebex.broker.util;

import com.melrebex.broker.lang.Reflector;

import java.util.NoSuchElementException;

/**
 * 
 * This class provides the ability to utilities of the class to be used as
 * semaphore.</br>
 * No extra storage use of internal cache to obtain the target record...
 * 
 */
public final class Semaphores {
	private final static boolean INNER_DEBUG = false;

	public static final Semaphores getInstance(final int size, final int defaultSize) {
		return new Semaphores(size, defaultSize);
	}

	// Semaphores Page Entry
	private SemaphoresChildNode[] tableChild = null;
	private SemaphoresNodeEntry[] tableNode = null;
	private int count = 0;
	private int DEFAULT_SIZE = 0;
	private final Object lockOfCreateDefault;

	/**
	 * Init Semaphores values...
	 */
	private Semaphores(final int size, int d) {
		/* Hash tables */
		tableNode = new SemaphoresNodeEntry[size];
		// size must be at least 1, since every lookup takes the hash modulo the table length.
		tableChild = new SemaphoresChildNode[size];
		DEFAULT_SIZE = d;

		/* Lock Interface */
		lockOfCreateDefault = new Object();
	}

	/**
	 * Count of created internal map's entry created objects
	 * 
	 * @return count of target pages
	 */
	public synchronized int size() {
		return count;
	}

	/**
	 * The method registered as a Semaphores node... use for create target
	 * entry...
	 * 
	 * @param nodeName
	 * @param size
	 */
	public synchronized void registSemaphoresNode(String nodeName, int size) {
		searchSemaphoresNode(nodeName, true, true, size);
	}

	/**
	 * Sets the size of an existing entry again. Threads blocked on the entry
	 * are woken up so that they can retry against the new size.
	 * 
	 * @param nodeName
	 * @param size
	 */
	public synchronized void resizeSemaphoresNode(String nodeName, int size) {
		searchSemaphoresNode(nodeName, false, true, size);
	}

	/**
	 * Join semaphore child device that refers to an already existing semaphore
	 * node... Several child nodes may share the semaphore of one node.
	 * 
	 * @param nodeName
	 * @param childNodeName
	 * @throws NoSuchElementException
	 *             when setup target node not found...
	 */
	public synchronized void registSemaphoresChild(String nodeName,
			String childNodeName) throws NoSuchElementException {
		SemaphoresNodeEntry nodeEntry = searchSemaphoresNode(nodeName, false,
				false, -1);
		if (nodeEntry == null)
			throw new NoSuchElementException(
					"No Search Semaphores Node Element:".concat(nodeName));
		else
			searchSemaphoresChildNode(childNodeName, true, nodeEntry);
	}

	/**
	 * Obtaining the semaphore ... agent, such as locking would be required.The
	 * actual target does not exist for use by the target is automatically
	 * registered inside and DEFAULT_SIZE is use a value that has been set to
	 * init.
	 * 
	 * @param childNodeName
	 * @param wait
	 * @return
	 */
	public boolean getLock(String childNodeName, boolean wait) {
		SemaphoresChildNode tChildNode = searchSemaphoresChildNode(
				childNodeName, false, null);

		if (tChildNode != null)
			return tChildNode.node.semaphores.get(wait);

		SemaphoresNodeEntry nodeEntry = null;
		SemaphoresChildNode childNode = null;
		// Both searches below return an existing entry before creating one, so two threads that
		// both miss the check above end up with the same child and node, not duplicates. The
		// implicit node takes the child's own name and DEFAULT_SIZE. If a node of that name
		// already exists, it is reused at its current size.
		synchronized (lockOfCreateDefault) {
			nodeEntry = searchSemaphoresNode(childNodeName, true, false,
					DEFAULT_SIZE);
			childNode = searchSemaphoresChildNode(childNodeName, true,
					nodeEntry);
		}

		// The wait happens outside every Semaphores monitor, so a blocked caller does not stop
		// other threads from looking up, registering or releasing entries.
		return childNode.node.semaphores.get(wait);
	}

	/**
	 * Release of subject...
	 * 
	 * @param childNodeName
	 * @throws NoSuchElementException
	 */
	public void releaseLock(String childNodeName) throws NoSuchElementException {
		SemaphoresChildNode tChildNode = searchSemaphoresChildNode(
				childNodeName, false, null);
		// Releasing a child that was neither registered nor created by getLock throws instead of
		// being ignored.
		if (tChildNode != null)
			tChildNode.node.semaphores.release();
		else
			throw new NoSuchElementException(
					"No Search Semaphores Node Element:".concat(childNodeName));
	}

	/**
	 * Search the semaphore entry.
	 * 
	 * <pre>
	 * (1)If found, update the size when resize is set and return it.
	 * (2)If not found and create is set, a new SemaphoresNodeEntry is
	 *    created and returned.
	 * (3)If not found and neither create nor resize is set, null is returned.
	 * </pre>
	 * 
	 * @param nodeName
	 *            key name
	 * @param create
	 *            If there is no target node to create or not, based on the
	 *            decision.
	 * @param resize
	 *            Semaphor level might be adjusted
	 * @param size
	 *            size of the semaphore to create or resize
	 * @return target node, or null if not found
	 * @throw IllegalArgumentException - create parameter is true and size
	 *        argument zero or negative
	 * @throw NoSuchElementException - Search failed target when create is
	 *        FALSE and resize is TRUE
	 */
	private synchronized SemaphoresNodeEntry searchSemaphoresNode(
			String nodeName, boolean create, boolean resize, int size)
			throws IllegalArgumentException, NoSuchElementException {
		SemaphoresNodeEntry targetNode = null;

		// Table Entry copy...
		SemaphoresNodeEntry[] tab = tableNode;

		// Hash Absolute & Entry Search
		int hash = nodeName.hashCode();
		// Masking the sign bit keeps the index non-negative. A hash of -7 becomes 2147483641,
		// which gives index 9 in a table of 16. The table never grows, so buckets only get longer.
		int index = (hash & 0x7FFFFFFF) % tab.length;
		SemaphoresNodeEntry e;

		// Every path for a null entry returns or throws, so the loop never follows next from null.
		for (e = tab[index];; e = e.next) {
			// Search target entry
			if (e == null) {

				// Resizing requires an existing entry.
				if ((create == false) && (resize == true))
					throw new NoSuchElementException(
							"No Search Semaphores Node Element:"
									.concat(nodeName));

				// Not found and the Create option is set:
				// create a new entry.
				if (create == true) {
					// Only a newly created entry has its size checked. A resize of an existing
					// entry accepts any size, and a size of 0 makes get fail or block until the
					// size is raised.
					if (size < 1) {
						throw new IllegalArgumentException(
								"searchSemaphoresNode Create is TRUE but size is negative or zero...");
					}

					// Create
					targetNode = new SemaphoresNodeEntry(hash, nodeName,
							new SemaphoresEntry(nodeName, size), tab[index]);

					// Update of the table
					tab[index] = targetNode;
					// count covers node entries only; child entries are not counted.
					count++;
					return targetNode;
				}

				// Search target failure...
				if (create == false)
					return null;
			}

			// Found the target entry
			else if ((e.hash == hash) && (e.key.equals(nodeName))) {
				targetNode = e;

				// Update the semaphore size of the found entry
				if (resize == true)
					targetNode.semaphores.setSemaphores(size);

				return targetNode;
			}
		}
	}

	/**
	 * Search the semaphore child entry.
	 * 
	 * <pre>
	 * (1)If found, return it.
	 * (2)If not found and create is set, a new child entry referring to the
	 *    given node entry is created and returned.
	 * </pre>
	 * 
	 * @param nodeName
	 * @param create
	 * @param entry
	 * @return
	 */
	private synchronized SemaphoresChildNode searchSemaphoresChildNode(
			String nodeName, boolean create, SemaphoresNodeEntry entry) {
		SemaphoresChildNode targetNode = null;

		// Table Entry copy...
		SemaphoresChildNode[] tab = tableChild;

		// Hash Absolute & Entry Search
		int hash = nodeName.hashCode();
		int index = (hash & 0x7FFFFFFF) % tab.length;
		SemaphoresChildNode e;

		for (e = tab[index];; e = e.next) {
			// Search target entry
			if (e == null) {
				// Search target failure...
				if (create == false)
					return null;

				// When You want to create objects: Parameter Check
				if (entry == null)
					throw new IllegalArgumentException(
							"searchSemaphoresChildNode Create is TRUE but SemaphoresNodeEntry is NULL...");

				// Create
				targetNode = new SemaphoresChildNode(hash, nodeName, entry,
						tab[index]);

				// Update of the table
				tab[index] = targetNode;
				return targetNode;
			}
			// When the search to the target
			else if ((e.hash == hash) && (e.key.equals(nodeName))) {
				targetNode = e;
				return targetNode;
			}
		}
	}

	/**
	 * Semaphores Node Object entry
	 */
	static class SemaphoresNodeEntry {
		int hash = 0;
		String key = null;
		SemaphoresEntry semaphores = null;
		SemaphoresNodeEntry next = null;

		SemaphoresNodeEntry(int pHash, String pKey, SemaphoresEntry semaphores,
				SemaphoresNodeEntry nextNodeEntry) {
			this.hash = pHash;
			this.key = pKey;
			this.semaphores = semaphores;
			this.next = nextNodeEntry;
		}
	}

	/**
	 * Semaphores Object entry
	 */
	static class SemaphoresChildNode {
		int hash = 0;
		String key = null;
		SemaphoresNodeEntry node = null;
		SemaphoresChildNode next = null;

		SemaphoresChildNode(int h, String k, SemaphoresNodeEntry tNode,
				SemaphoresChildNode nextEntry) {
			this.hash = h;
			this.key = k;
			this.node = tNode;
			this.next = nextEntry;
		}
	}

	/**
	 * Semaphore entry
	 */
	static class SemaphoresEntry {
		private final String entryName;
		private int semaphores = 0; // 0~default
		private int level = 0;
		private Object lock = new Object();

		SemaphoresEntry(String name, int cnt) {
			entryName = name;
			semaphores = cnt;
		}

		/**
		 * Updates the semaphore size and wakes up the waiting threads...
		 * 
		 * @param cnt
		 *            Semaphor of size
		 */
		void setSemaphores(int cnt) {
			// Size Update...
			this.semaphores = cnt;

			// Object Monitor Call...
			synchronized (lock) {
				// Woken waiters check again against the new size.
				lock.notifyAll();
			}
		}

		/**
		 * Semaphores is acquired... If the increase level... guarantee
		 * synchronization through the use of wait and lock monitor.
		 * <p>
		 * 
		 * <pre>
		 * (1)If a level is free, take it and return true.
		 * (2)When wait is set, block on the lock monitor and try again.
		 * (3)Otherwise return false immediately.
		 * </pre>
		 * 
		 * @param wait
		 *            *
		 * @return Whether the real...
		 */
		boolean get(boolean wait) {
			// notifyAll wakes every waiter, but only some may find a free level, so each one
			// checks again under the lock.
			for (;;) {
				synchronized (lock) {
					// Cannot proceed until the level is decreased the level.
					if (semaphores > level) {
						level += 1;
						return true;
					}

					// If you have a level that you want to wait to be free
					if (wait == true) {
						// Monitor call wait
						Reflector.delay(lock, 0);
					}
				}

				// 논블로킹 요청이면 바로 false를 리턴한다.
				if (wait == false)
					return false;
			}
		}

		/**
		 * Free to half
		 * 
		 * @throw IllegalStateException - If you have no object occupied
		 */
		void release() throws IllegalStateException {
			synchronized (lock) {
				// Do not release more than was acquired.
				if (level <= 0)
					throw new IllegalStateException(
							"semaphores level is already zero");

				level -= 1;

				// Other threads in order to use after the release levels
				lock.notifyAll();
			}
		}
	}
}
