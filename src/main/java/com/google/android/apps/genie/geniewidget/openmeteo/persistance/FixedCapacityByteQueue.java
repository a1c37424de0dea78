package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.util.NoSuchElementException;

/**
 * A queue of bytes with a maximum size. Any attempt to use pushBack()
 * when exceeding it will throw an IndexOutOfBoundsException.
 *
 * Implementation:
 * Circular buffer with a known length byte array and its size.
 */
class FixedCapacityByteQueue {
  /**
   * size is kept separately because head == tail holds both when the queue is empty and when it is
   * full.
   */
  private int size;
  /**
   * head indexes the first element and tail the next free slot. Both wrap to 0 at capacity.
   */
  private int head;
  private int tail;
  private byte[] buffer;

  /**
   * Creates a new queue with a maximum size.
   * @param maximumSize the maximum number of elements.
   */
  public FixedCapacityByteQueue(int maximumSize) {
    size = 0;
    head = 0;
    tail = 0;
    // With a capacity of zero, every pushBack throws.
    buffer = new byte[maximumSize];
  }

  /**
   * Inserts data at the back of the queue.
   * @param data the data to be queued at the end.
   * @throw IndexOutOfBoundsException if the maximum capacity is exceeded.
   */
  public void pushBack(byte data) {
    if (size == buffer.length)
      throw new IndexOutOfBoundsException();
    buffer[tail] = data;
    tail++;
    size++;
    // With capacity 4, a push at tail 3 wraps tail to 0.
    if (tail == buffer.length)
      tail = 0;
  }

  /**
   * Removes and returns the first element of the queue.
   * @return the first element of the queue
   * @throw NoSuchElementException if the list is empty.
   */
  public byte popFront() {
    if (size == 0)
      throw new NoSuchElementException();

    byte b = buffer[head];
    head++;
    size--;
    if (head == buffer.length)
      head = 0;
    return b;
  }

  /**
   * Gets the stored elements number.
   * @return the number of elements stored.
   */
  public int size() {
    return size;
  }

  /**
   * Gets the maximum number of elements which can be stored.
   * @return the maximum capacity of the structure.
   */
  public int capacity() {
    return buffer.length;
  }

  /**
   * Returns the element stored at a given position from the beginning of the
   * queue without removing it.
   * @param index the index to be returned.
   * @return the element at that position.
   * @throw IndexOutOfBoundsException if the element does not exists.
   */
  public byte get(int index) {
    if (index < 0 || index >= size)
      throw new IndexOutOfBoundsException();

    // Since index < size <= capacity, one subtraction is enough to wrap: head 3, capacity 4 and
    // index 2 give slot 1.
    int position = head + index;
    if (position >= buffer.length)
      position -= buffer.length;

    return buffer[position];
  }

  /**
   * Exports the contents of the queue into an array.
   */
  public byte[] toByteArray() {
    byte[] array = new byte[size];
    toByteArray(array, 0, size);
    return array;
  }

  /**
   * Exports the contents of the queue into an array.
   * @param dest the destination array.
   * @param offset the offset in destination array. It must be 0 or higher.
   * @param length the number of bytes which should be copied. It must be
   *     non-negative.
   */
  public void toByteArray(byte[] dest, int offset, int length) {
    // The caller must keep length within size() and make dest large enough for offset + length;
    // the loop only caps length at capacity.
    for (int i = 0, position = head; i < length && i < buffer.length; i++) {
      dest[offset++] = buffer[position++];
      if (position == buffer.length)
        position = 0;
    }
  }

  /** Removes all the elements of the queue. */
  public void clear() {
    // Stored bytes are not erased; resetting the indices makes them unreachable.
    size = 0;
    head = 0;
    tail = 0;
  }
}
