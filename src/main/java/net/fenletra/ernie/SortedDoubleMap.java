/*
 * Keeps a sorted multiset of doubles as a TreeMap from each distinct value to its occurrence
 * count, with size holding the total number of occurrences. Values can be added singly, with a
 * count, from a collection or from another map, and removed one occurrence at a time. The map can
 * be walked in either order and queried for an interpolated quantile.
 */
package net.fenletra.ernie;

import java.util.Collection;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeMap;

public class SortedDoubleMap {
  private  TreeMap<Double, Integer> data;
  private  int size = 0;
  public SortedDoubleMap() {
    data = new TreeMap<Double, Integer>();
  }
  public SortedDoubleMap(Collection<Double> c) {
    data = new TreeMap<Double, Integer>();
    addCollection(c);
  }
  public int size() {
    return size;
  }

  public Integer get(Double i) {
    return data.get(i);
  }

  public Iterator<Double> iterator() {
    NavigableSet<Double> ns = data.navigableKeySet();
    if(ns != null) return ns.iterator();
    return null;
  }

  public Iterator<Double> descendingIterator() {
    NavigableSet<Double> ns = data.navigableKeySet();
    if(ns != null) return ns.descendingIterator();
    return null;
  }

  /**
   * Removes a single occurrence and drops the key when its count reaches 0; returns 1 if the value
   * was present, otherwise 0 with size unchanged.
   */
  public int remove(Double value) {
    Integer count = data.get(value);
    if(count != null) {
      count = count - 1;
      if(count >= 1) {
        data.put(value, count);
      } else {
        data.remove(value);
      }
      size--;
      return 1;
    }
    return 0;
  }

  /**
   * Merges count into any existing entry and always returns 1, not the count added.
   */
  public int add(Double value, Integer count) {
    Integer val =  data.get(value);
    if( val == null) {
      data.put(value, count);
    } else {
      data.put(value, val + count);
    }
    size += count;
    return 1;
  }
  public int add(Double value) {
    return add(value, 1);
  }

  public int addCollection(Collection<Double> c) {
    Iterator<Double> i = c.iterator();
    int added = 0;
    if(i != null) {
      while(i.hasNext()) {
        Double index = i.next();
        add(index, 1);
        added++;
      }
    }
    return added;
  }
  /**
   * Returns the total number of occurrences added, so a map holding 2.0 twice contributes 2.
   */
  public int addAll(SortedDoubleMap x) {
    Iterator<Double> i = x.iterator();
    int added = 0;
    if(i != null) {
      while(i.hasNext()) {
        Double index = i.next();
        Integer count = x.get(index);
        add(index, count);
        added += count;
      }
    }
    return added;
  }

  /**
   * Walks one occurrence per step until reaching position (size-1)*q, remembering the previous
   * value for interpolation; reverse walks from the largest value. For 1, 2, 3, 4 and q 0.5, nidx
   * is 1.5, the walk stops at idx 2 on value 3 with lastvalue 2, and the result is 0.5*2 + 0.5*3 =
   * 2.5.
   */
  public Double quantile(boolean reverse, Double q) {
    Double value, lastvalue = null;
    // zero-based position of the quantile among all stored values
    double nidx = (size - 1)*q;
    double ret = 0.0;
    int count;
    Iterator<Double> i2 = null;
    if(reverse) {
      if((i2 = descendingIterator()) == null) return ret;
    } else {
      if((i2 = iterator()) == null) return ret;
    }

    value = i2.next();
    count = get(value);
    double idx = 0;
    while(idx < nidx) {
      lastvalue = value;
      if(0==--count) {
        value = i2.next();
        count = get(value);
      }
      idx++;
    }
    if(idx == nidx) {
        ret = value;
    }
    else {
        // interpolate when the position falls between two values
        ret = ((idx - nidx) * lastvalue)  + (( 1 - (idx - nidx)) * value);
    }
    return ret;
  }


  public String toString() {
    Iterator<Double> i = iterator();
    String ret="\n";
    if(i != null) {
      while(i.hasNext()) {
        Double index = i.next();
        ret += "Key: " +index + ", Value: "+data.get(index) + "\n";
      }
    }
    return ret;
  }
}
