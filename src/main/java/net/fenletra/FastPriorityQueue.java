package net.fenletra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A thread-safe priority queue. poll and peek give the element that priorityTo places before all
 * the others (for example, the earliest fire time). Elements are found by equals and hashCode, so
 * remove and contains take O(1) lookups plus O(log n) heap work, and an element equal to a queued
 * one finds it. An element's priority must not change while it is queued unless it is removed
 * before the queue is used again.
 */
public class FastPriorityQueue<T extends Prioritizable> implements Iterable<T> {
  /* One heap slot; pos is kept up to date as the slot moves. */
  private static class Entry<T> {
    T item;
    int pos;
    Entry(T item) { this.item = item; }
  }

  private ArrayList<Entry<T>> heap = new ArrayList<Entry<T>>();
  /* Equal elements share one list, in case the same element is offered twice. */
  private HashMap<Object, ArrayList<Entry<T>>> index = new HashMap<Object, ArrayList<Entry<T>>>();

  public FastPriorityQueue() {
  }

  public synchronized boolean offer(T item) {
    if(item == null) throw new NullPointerException();
    Entry<T> e = new Entry<T>(item);
    e.pos = heap.size();
    heap.add(e);
    ArrayList<Entry<T>> same = index.get(item);
    if(same == null) {
      same = new ArrayList<Entry<T>>(1);
      index.put(item, same);
    }
    same.add(e);
    siftUp(e.pos);
    return true;
  }

  public synchronized T peek() {
    return heap.isEmpty() ? null : heap.get(0).item;
  }

  public synchronized T poll() {
    if(heap.isEmpty()) return null;
    Entry<T> e = heap.get(0);
    unindex(e);
    removeAt(0);
    return e.item;
  }

  /**
   * Removes one element equal to o; returns whether there was one.
   */
  public synchronized boolean remove(Object o) {
    if(o == null) return false;
    ArrayList<Entry<T>> same = index.get(o);
    if(same == null) return false;
    Entry<T> e = same.get(same.size() - 1);
    unindex(e);
    removeAt(e.pos);
    return true;
  }

  public synchronized boolean contains(Object o) {
    return o != null && index.containsKey(o);
  }

  public synchronized int size() {
    return heap.size();
  }

  /**
   * A snapshot of the elements, in no particular order.
   */
  public synchronized Object[] toArray() {
    Object[] a = new Object[heap.size()];
    for(int i = 0; i < a.length; i++) a[i] = heap.get(i).item;
    return a;
  }

  /**
   * Walks a snapshot taken now, in no particular order. The queue may be changed meanwhile,
   * through the iterator's remove or the queue's own methods.
   */
  public Iterator<T> iterator() {
    final Object[] snapshot = toArray();
    return new Iterator<T>() {
      private int next = 0;
      private Object last = null;
      public boolean hasNext() { return next < snapshot.length; }
      @SuppressWarnings("unchecked")
      public T next() {
        if(next >= snapshot.length) throw new NoSuchElementException();
        last = snapshot[next++];
        return (T) last;
      }
      public void remove() {
        if(last == null) throw new IllegalStateException();
        FastPriorityQueue.this.remove(last);
        last = null;
      }
    };
  }

  private void unindex(Entry<T> e) {
    ArrayList<Entry<T>> same = index.get(e.item);
    if(same == null) return;
    for(int i = same.size() - 1; i >= 0; i--) {
      if(same.get(i) == e) { same.remove(i); break; }
    }
    if(same.isEmpty()) index.remove(e.item);
  }

  private void removeAt(int pos) {
    int last = heap.size() - 1;
    Entry<T> moved = heap.remove(last);
    if(pos == last) return;
    set(pos, moved);
    siftDown(pos);
    if(heap.get(pos) == moved) siftUp(pos);
  }

  private boolean before(Entry<T> a, Entry<T> b) {
    return a.item.priorityTo(b.item) < 0;
  }

  private void set(int pos, Entry<T> e) {
    heap.set(pos, e);
    e.pos = pos;
  }

  private void siftUp(int pos) {
    Entry<T> e = heap.get(pos);
    while(pos > 0) {
      int parent = (pos - 1) / 2;
      Entry<T> p = heap.get(parent);
      if(!before(e, p)) break;
      set(pos, p);
      pos = parent;
    }
    set(pos, e);
  }

  private void siftDown(int pos) {
    Entry<T> e = heap.get(pos);
    int n = heap.size();
    while(true) {
      int child = 2 * pos + 1;
      if(child >= n) break;
      if(child + 1 < n && before(heap.get(child + 1), heap.get(child))) child++;
      if(!before(heap.get(child), e)) break;
      set(pos, heap.get(child));
      pos = child;
    }
    set(pos, e);
  }
}
