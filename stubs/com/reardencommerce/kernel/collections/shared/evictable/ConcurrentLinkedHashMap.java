/*
 * Stand-in for the old evictable ConcurrentLinkedHashMap, handing on to concurrentlinkedhashmap-lru
 * (com.googlecode.concurrentlinkedhashmap), written from Ernie's callers (FaultRulesCache,
 * DependencyCache). The served map is bounded to the given capacity and evicts the least recently
 * used entry; that is what SECOND_CHANCE approximates, so the policy picks nothing else.
 */
package com.reardencommerce.kernel.collections.shared.evictable;

public class ConcurrentLinkedHashMap<K, V> {
  public enum EvictionPolicy { SECOND_CHANCE }

  private final com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap<K, V> map;

  private ConcurrentLinkedHashMap(int capacity) {
    map = new com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap.Builder<K, V>()
        .maximumWeightedCapacity(capacity)
        .build();
  }

  /**
   * A concurrent map holding at most capacity entries. Raw, so that callers may either assign it
   * to a parameterized field or cast it to one.
   */
  @SuppressWarnings("rawtypes")
  public static ConcurrentLinkedHashMap create(EvictionPolicy policy, int capacity) {
    return new ConcurrentLinkedHashMap<Object, Object>(capacity);
  }

  public V get(Object key) { return map.get(key); }

  public V putIfAbsent(K key, V value) { return map.putIfAbsent(key, value); }

  public V remove(Object key) { return map.remove(key); }

  public void clear() { map.clear(); }
}
