/*
 * Resolves a child id to its parent id through a configured SQL query, behind a process-wide
 * singleton set by initialize. positiveCache holds the children allowed to reach the database:
 * those returned by the preload query, plus any marked by purge(key). cache keeps looked-up
 * parents within a bounded size. getcacheddependency checks cache first, then the positive mark,
 * then queries the database. getProgeny walks parents upward until it finds none or meets an id
 * already seen. The static lookups return null until initialize has succeeded.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.StratconConfig;
import com.reardencommerce.kernel.collections.shared.evictable.ConcurrentLinkedHashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import net.fenletra.WebDBPool;

public class DependencyCache {

    /**
     * Each initialize call replaces this. If the constructor throws, the previous instance stays.
     */
    private static DependencyCache cache_singleton = null;
    protected ConcurrentLinkedHashMap<Integer, Integer> cache = null;
    protected ConcurrentHashMap<Integer, Boolean> positiveCache = null;
    private String findSql = null;
    private String loadSql = null;

    public static void initialize(StratconConfig conf) {
        cache_singleton = new DependencyCache(conf);
    }

    public static DependencyCache getCache() {
        return cache_singleton;
    }

    public DependencyCache(StratconConfig conf) {
        // Defaults to one million entries. A configured size that is not an integer makes parseInt
        // throw.
        int size = 1000000;
        String sSize = conf.getIepParameter("fenletra/cache/dependencies", "size");
        if (sSize != null) {
            size = Integer.parseInt(sSize);
        }
        findSql = conf.getIepParameter("fenletra/cache/dependencies", "find");
        loadSql = conf.getIepParameter("fenletra/cache/dependencies", "load");

        cache = ConcurrentLinkedHashMap.create(ConcurrentLinkedHashMap.EvictionPolicy.SECOND_CHANCE, size);
        positiveCache = new ConcurrentHashMap<Integer, Boolean>();
        /*
         * Preload the set of children known to have a parent; keys missing
         * from both caches are treated as having no dependency.
         */
        if (!loadPositiveCache()) {
            // The throw comes before initialize assigns the singleton, so a failed preload
            // installs no new cache.
            throw new RuntimeException("FATAL: Cannot load dependency positive cache.");
        }
    }

    /**
     * Runs findSql with the child as its only parameter. When several rows match, the last row's
     * parent wins. A SQL NULL parent reads as 0. No rows, or a SQL error, gives null.
     */
    public Integer getdepenency(Integer child) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        Integer parent = null;
        try {
            conn = WebDBPool.getConnection();
            stmt = conn.prepareStatement(findSql);
            stmt.setInt(1, child);
            rset = stmt.executeQuery();
            while (rset.next()) {
                parent = rset.getInt("parent");
            }
        } catch (SQLException e) {
            Ernie.logException(e);
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
        return parent;
    }

    /**
     * Marks the key so later lookups may reach the database, and evicts its cached parent so the
     * next lookup re-reads it. Always returns 1.
     */
    public int purge(Integer key) {
        /*
         * Mark the key in the positive cache so the next lookup goes back
         * to the database.
         */
        positiveCache.put(key, true);
        cache.remove(key);
        return 1;
    }

    /**
     * Clears looked-up parents and re-runs the preload. Existing positive marks are not cleared,
     * so keys marked by purge(key) keep their marks. Returns the size of the positive set.
     */
    public int purge() {
        cache.clear();
        loadPositiveCache();
        return positiveCache.size();
    }

    public boolean loadPositiveCache() {
        boolean success = true;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            conn = WebDBPool.getConnection();
            stmt = conn.prepareStatement(loadSql);
            rset = stmt.executeQuery();
            while (rset.next()) {
                // getInt returns 0 for a SQL NULL child.
                Integer key = rset.getInt("child");
                positiveCache.put(key, true);
            }
        } catch (SQLException e) {
            success = false;
            Ernie.logException(e);
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    public Integer getcacheddependency(Integer key) {
        Integer cached = cache.get(key);
        if (cached == null) {
            // The mark stays, so a child evicted from cache, or whose lookup failed, is read again.
            Boolean wasPositive = positiveCache.get(key);
            // A key that was neither preloaded nor purged is treated as having no parent, without
            // any query.
            if (wasPositive == null) {
                return null;
            }
            cached = getdepenency(key);
            // A null result is not stored, so the next lookup for this key queries again.
            if (cached != null) {
                // If another thread stored a parent first, its value is returned instead, so
                // concurrent callers agree.
                Integer race = cache.putIfAbsent(key, cached);
                if (race != null) {
                    cached = race;
                }
            }
        }
        return cached;
    }

    public static Integer getDependency(Integer child) {
        if (cache_singleton == null) {
            return null;
        }
        // The child must be non-null, because intValue unboxes it.
        return cache_singleton.getcacheddependency(new Integer(child.intValue()));
    }

    /**
     * Returns the child followed by its parent, grandparent and so on. With 5 mapping to 3 and 3
     * back to 5, the walk stops when 5 repeats and returns [5, 3]. A null child gives an empty
     * array.
     */
    public static Integer[] getProgeny(Integer child) {
        int len = 0;
        LinkedList<Integer> chain = new LinkedList<Integer>();
        Integer result[];
        while (child != null && !chain.contains(child)) {
            chain.add(child);
            child = DependencyCache.getDependency(child);
        }
        int mlen = chain.size();
        result = new Integer[mlen];
        for (Integer ecid : chain) {
            if (len >= mlen) {
                break;
            }
            result[len++] = ecid;
        }
        return result;
    }
}
