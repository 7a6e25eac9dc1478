/*
 * Base for the fault-rule set of one check and metric, and also a ReentrantLock so the loader can
 * hold the set while filling it and readers can wait for it. The uuid/name constructor builds the
 * "uuid/name" key under which the cache stores it. Subclasses take one database row per addRule
 * call, and completeRules marks the set configured. Static state tracks bootstrap preloading, and
 * FaultRule.getPriority reads the finished flag to withhold real priorities until then.
 */
package net.fenletra.ernie;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletOutputStream;

import net.fenletra.ResmonResult;

public class FaultRules extends ReentrantLock {
    protected ResmonResult rr;
    public FaultRules() {
        rr = ErnieResmon.getModule("faultrules");
    }
    /**
     * Two sentinel priorities at the very top of the int range, one apart.
     */
    public static final Integer FAULT_NONE = Integer.MAX_VALUE;
    public static final Integer FAULT_UNCONFIGURED = Integer.MAX_VALUE - 1;

    /* Keep track of the number of preload threads running plus whether
     * the preload is completely done or not.
     */
    private static AtomicInteger preload_threads = new AtomicInteger(0);
    /**
     * Volatile so a flag set by a preload thread is seen by readers without locking.
     */
    private static volatile boolean preload_finished = false;

    protected static long apply_count = 0;

    public static void setPreloadThreadCount(Integer c) {
        preload_threads.getAndSet(c);
    }

    public static void preloadThreadFinished() {
        int c = preload_threads.getAndDecrement();
        if(c <= 0)
            preload_finished = true;
    }

    public static boolean isPreloadFinished() {
        return preload_finished;
    }

    // For opt-in hasAbsence() support
    protected boolean hasAbsence;

    // Set by the child... for UUID:name caching
    protected int account_id;
    public String uuid_name;
    public UUID id;
    public String metric;

    protected boolean isConfigured;

    public FaultRules(String uuid, String name) {
        this();
        // A malformed uuid makes UUID.fromString throw, so no set is built for it.
        id = UUID.fromString(uuid);
        metric = name;
        uuid_name = uuid + "/" + name;
        isConfigured = false;
    }
    /**
     * Sets the new value and returns the previous one.
     */
    public boolean hasAbsence(boolean newvalue) {
        boolean oldvalue = hasAbsence;
        hasAbsence = newvalue;
        return oldvalue;
    }
    public boolean hasAbsence() {
        return hasAbsence;
    }
    public int getAccountId() { return account_id; }
    public boolean configured() { return isConfigured; }
    /**
     * The base version adds nothing, so a set of this exact type loads with no rules.
     */
    public void addRule(ResultSet rset) throws SQLException {
        /* Intentionally empty -- must be overridden */
    }
    public void completeRules() { isConfigured = true; }
    public void toHTML(ServletOutputStream o, ErnieEventHandler e)
            throws IOException {
        o.print("<p>HTML output unimplemented.</p>");
    }
}
