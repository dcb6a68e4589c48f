package com.zalrizo.util;

/**
 * Storage of objects until they are removed. All object stored here must be of
 * the same generic type. The implementation internally stores objects of type C
 * but user only has to know types of T as its wrapped.
 * 
 * @param <T> The user-facing type.
 * @param <C> The internal storage type if different.
 */
public class CopyingCircularList<T, C> {

	/**
	 * Holds preallocated storage objects that are reused. push copies values into them, so no new
	 * objects are created after construction.
	 */
	private C[] buffer;

	private int front;

	private int back;

	private int size;

	private ICopier<T, C> copier;

	/**
	 * Create a new queue able to store up to the given size.
	 * 
	 * @param size The max size of the queue after which newly added items will be
	 *             ignored.
	 */
	@SuppressWarnings("unchecked")
	public CopyingCircularList(int size, IFactory<C> factory, ICopier<T, C> copier) {
		this.buffer = (C[]) new Object[size];
		for (int i = 0; size > i; i++) {
			this.buffer[i] = factory.newObject();
		}
		clear();
		this.copier = copier;
	}

	/**
	 * The maximum capacity of this buffer.
	 * 
	 * @return The size passed into the constructor.
	 */
	public int getCapacity() {
		return this.buffer.length;
	}

	/**
	 * Add a new item to the tail of the queue. If the queue is already at capacity
	 * this operation will be ignored.
	 * 
	 * @param obj Object to add to queue.
	 * @return True if object was added, false otherwise.
	 */
	public boolean push(T obj) {
		// If the list is full, push does nothing and returns false; items are never overwritten.
		if (this.buffer.length < this.size + 1) {
			// Queue too deep now
			return false;
		}

		this.copier.copy(obj, this.buffer[this.back]);
		this.back = nextIndex(this.back);
		this.size++;
		return true;
	}

	/**
	 * Clear the contents of the queue.
	 */
	public void clear() {
		this.front = 0;
		this.back = 0;
		this.size = 0;
	}

	/**
	 * Get the object at the given index.
	 * 
	 * @param index Entry index in the queue. Must be between 0 and size-1.
	 * @return Object at entry in queue.
	 */
	public C get(int index) {
		rangeCheck(index);
		return this.buffer[toBufferIndex(index)];
	}

	/**
	 * Return true if queue is empty, false otherwise
	 * 
	 * @return True if empty.
	 */
	public boolean isEmpty() {
		return 0 == this.size;
	}

	/**
	 * Removes oldest item form the queue and returns the value. If the queue is
	 * empty it returns null.
	 * 
	 * @return The oldest object in the queue.
	 */
	public C pop() {
		if (this.size == 0) {
			return null;
		}
		// pop returns the storage object without clearing it. A later push reuses that same object
		// and overwrites its contents, so the caller must not keep the object after pushing again.
		Object ret = this.buffer[this.front];
		this.front = nextIndex(this.front);
		--this.size;
		return (C) ret;
	}

	/**
	 * Copies the specified element into the storage object at the specified
	 * position.
	 * 
	 * @param index   index of the element to replace.
	 * @param element element to be copied to the specified position.
	 * @return the storage object at the specified position.
	 * 
	 * @throws IndexOutOfBoundsException if the index is out of range
	 *                                   (<tt>index &lt; 0 || index &gt;= size()</tt>).
	 */
	public C set(int index, T element) {
		rangeCheck(index);

		int actualIndex = toBufferIndex(index);
		C old = null;
		// The returned object is the same one that was just overwritten, so it already holds the
		// new contents, not the old ones.
		old = this.buffer[actualIndex];
		this.copier.copy(element, this.buffer[actualIndex]);
		return old;
	}

	/**
	 * Get the size of the queue. This must be less than or equal to
	 * <code>getCapacity()</code>.
	 * 
	 * @return Number of active objects in the queue.
	 */
	public int size() {
		return this.size;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("size=").append(this.size);
		sb.append("; front=").append(this.front);
		sb.append("; back=").append(this.back);
		sb.append("; capacity=").append(this.buffer.length);

		if (0 < this.size) {
			sb.append("; ");
			int bufIndex = this.front;
			for (int i = 0; i < this.size; i++) {
				if (bufIndex != this.front) {
					sb.append(',');
				}
				sb.append('[').append(i).append("](");
				sb.append(bufIndex);
				sb.append(")=").append(this.buffer[bufIndex]);
				bufIndex = nextIndex(bufIndex);
			}
		}

		return sb.toString();
	}

	protected void rangeCheck(int index) {
		if (index >= 0 && this.size > index) {
			return;
		}
		throw new IndexOutOfBoundsException("Index of " + index + " is invalid; size=" + this.size);
	}

	private int toBufferIndex(int startOffset) {
		int index = this.front + startOffset;
		// A single subtraction is enough because rangeCheck keeps the offset below size, which is
		// at most the capacity. For example, with capacity 4, front 3 and offset 2, the buffer
		// index is 1.
		if (index >= this.buffer.length) {
			index -= this.buffer.length;
		}
		return index;
	}

	private int nextIndex(int fromIndex) {
		if (++fromIndex == this.buffer.length) {
			return 0;
		}
		return fromIndex;
	}

	public interface ICopier<T, C> {

		public void copy(T from, C into);
	}

	public interface IFactory<T> {

		public T newObject();
	}
}
