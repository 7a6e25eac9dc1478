/*
 * Keeps the latest NoitStatus per check uuid in a shared concurrent map; put replaces any earlier
 * status for that uuid, and get returns null for an unknown uuid.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.event.NoitStatus;

import java.util.concurrent.ConcurrentHashMap;

public class NoitCheckStatusCache {
  private static ConcurrentHashMap<String, NoitStatus> cache = 
    new ConcurrentHashMap<String, NoitStatus>();

  public static void put(NoitStatus s) {
    cache.put(s.getUuid(), s);
  }
  
  public static NoitStatus get(String uuid) {
    if(cache.containsKey(uuid)) return cache.get(uuid);
    return null;
  }
}
