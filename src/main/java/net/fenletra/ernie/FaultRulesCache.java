/*
 * Caches the fault-rule sets of one FaultRules subclass under "uuid/name" keys, loading each from
 * the database on first use. A positive cache of keys, filled by the load query, lists which keys
 * have rules, and getRules returns null for any other key without querying. On a miss for a listed
 * key, getRules builds a set with the subclass's (String,String) constructor, locks it and races
 * to publish it. The winner runs the find query while holding the lock, and other threads wait by
 * locking and unlocking. When Ernie.processRules is off, all database work is skipped.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.StratconConfig;
import com.reardencommerce.kernel.collections.shared.evictable.ConcurrentLinkedHashMap;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import net.fenletra.WebDBPool;

import org.apache.log4j.Logger;

public class FaultRulesCache<T extends FaultRules> {
    static Logger logger = Logger.getLogger(FaultRulesCache.class.getName());
    protected ConcurrentLinkedHashMap<String,T> cache;
    protected ConcurrentHashMap<String,Boolean> positiveCache;
    protected Class clazz;
    protected Constructor<T> con;
    private String findSql;
    private String loadSql;
    /**
     * The config section comes from the lowercased simple class name, e.g. FaultRulesNumeric reads
     * "fenletra/cache/faultrulesnumeric"; the default size is 1,000,000 entries.
     */
    public FaultRulesCache(StratconConfig conf, Class clazz) {
        int size = 1000 * 1000;
        String which = clazz.getName().toLowerCase();
        int idx = which.lastIndexOf('.');
        if(idx > 0) which = which.substring(idx+1);
        this.clazz = clazz;
        try {
            // Looked up once here because getRules needs it to build every new set.
            con = clazz.getDeclaredConstructor(String.class, String.class);
        }
        catch(NoSuchMethodException e) { System.out.println(e); }

        String sSize = conf.getIepParameter("fenletra/cache/"+which, "size");
        if(sSize != null) size = Integer.parseInt(sSize);
        findSql = conf.getIepParameter("fenletra/cache/"+which, "find");
        loadSql = conf.getIepParameter("fenletra/cache/"+which, "load");

        // Bounded to size entries with second-chance eviction once full, so a set may be evicted
        // and later loaded again.
        cache = ConcurrentLinkedHashMap.create(ConcurrentLinkedHashMap.EvictionPolicy.SECOND_CHANCE, size);
        positiveCache = new ConcurrentHashMap<String,Boolean>();
        // With processRules off the load reports success and the positive cache stays empty.
        if(!loadPositiveCache()) {
            throw new RuntimeException("FATAL: Cannot load fault rules positive cache.");
        }
    }
    public Enumeration<String> positiveCacheContents() {
        return positiveCache.keys();
    }
    public void fetchruleset(String uuid, String name, T r) {
        if(!Ernie.processRules) {
            r.completeRules();
            return;
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        int rulecount = 0;
        try {
            conn = WebDBPool.getConnection();
            stmt = conn.prepareStatement(findSql);
            // findSql takes exactly two parameters, uuid first and name second.
            stmt.setString(1,uuid);
            stmt.setString(2,name);
            rset = stmt.executeQuery();
            while(rset.next()) {
                r.addRule(rset);
                rulecount++;
            }
        }
        catch(SQLException e) { Ernie.logException(e); return; }
        finally {
            // Closed in reverse order of opening, and close errors are ignored so that one failure
            // doesn't skip the other closes.
            try { if (rset != null) rset.close(); } catch(Exception e) {}
            try { if (stmt != null) stmt.close(); } catch(Exception e) {}
            try { if (conn != null) conn.close(); } catch(Exception e) {}
        }
        logger.debug("fetchruleset(" + uuid +"," + name
                     + "," + clazz.getSimpleName() + ") -> "
                     + rulecount + " rules");
        // Not reached after an SQL error, so a failed load leaves the set unconfigured.
        r.completeRules();
    }
    /**
     * The key is added to the positive cache rather than removed, so the next getRules reloads it
     * from the database even if it was not listed before.
     */
    public int purge(String uuid, String name) {
        String key = uuid + "/" + name;
        logger.debug("purge(" + uuid +"," + name +
                     "," + clazz.getSimpleName() + ")");
        cache.remove(key);
        positiveCache.put(key, Boolean.TRUE);
        return 1;
    }
    public int purge() {
        logger.debug("purge(" + clazz.getSimpleName() + ")");
        // Positive keys are not cleared first, so the reload only adds keys; the result counts
        // them even if the reload failed.
        cache.clear();
        loadPositiveCache();
        return positiveCache.size();
    }
    public boolean loadPositiveCache() {
        boolean success = true;
        if(!Ernie.processRules) return success;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            conn = WebDBPool.getConnection();
            stmt = conn.prepareStatement(loadSql);
            rset = stmt.executeQuery();
            while(rset.next()) {
                // Must produce the same "uuid/name" form that getRules and purge build.
                String key = rset.getString("check_id")
                    + "/" + rset.getString("metric_name");
                positiveCache.put(key, Boolean.TRUE);
            }
        }
        catch(SQLException e) { success = false; Ernie.logException(e); }
        finally {
            try { if (rset != null) rset.close(); } catch(Exception e) {}
            try { if (stmt != null) stmt.close(); } catch(Exception e) {}
            try { if (conn != null) conn.close(); } catch(Exception e) {}
        }
        return success;
    }

    /**
     * Returns null without querying when the key is not in the positive cache; the key stays, and
     * only the thread whose set is published first starts a load.
     */
    public T getRules(String uuid, String name) {
        boolean hit = true;
        String key = uuid + "/" + name;
        T cached = cache.get(key);
        if(cached == null) {
            Boolean b = positiveCache.get(key);
            if(b == null) return null;
            T newrule;
            try { newrule = con.newInstance(uuid,name); }
            catch(Exception e) { Ernie.logException(e); return null; }
            // Locked before it is published, so any thread that finds it in the cache blocks until
            // fetchruleset returns.
            newrule.lock();
            // Only one racing thread publishes its set; the others use the winner's set and
            // discard their own unloaded one.
            T race = cache.putIfAbsent(newrule.uuid_name, newrule);
            try {
                if(race == null) {
                    fetchruleset(uuid,name, newrule);
                    cached = newrule;
                    hit = false;
                }
                else cached = race;
            }
            finally {
                // A set that failed to load leaves the cache, so the next lookup reads it again.
                if(race == null && !newrule.configured()) cache.remove(newrule.uuid_name);
                newrule.unlock();
            }
        }
        /* Wait for a concurrent loader to finish configuring the rules */
        if(!cached.configured()) {
            // Blocks until the loading thread releases the lock, then releases it again straight
            // away.
            cached.lock();
            cached.unlock();
        }
        // Sets belonging to accounts this instance doesn't handle are not returned.
        if(!Ernie.handleAccount(cached.getAccountId())) {
            // The positive key is dropped too, so later lookups for this key return null until it is
            // purged again.
            positiveCache.remove(key);
            cache.remove(cached.uuid_name);
            return null;
        }
        return cached;
    }

}
