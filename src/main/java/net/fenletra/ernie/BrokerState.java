/*
 * Keeps process-wide, per-broker state: the last time each broker was seen, a seen counter and a
 * stable flag. seen refreshes the time and bumps the counter. checkBrokers periodically turns
 * these into stable or unstable transitions, sending a "maint" pulse event and firing a notice
 * once per transition. The servlet reads the same state through toJSON.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.StratconConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.fenletra.WebDBPool;

import org.json.JSONObject;

public class BrokerState {
	private final static BrokerState theone = new BrokerState();
	private final static int max_age = 30;
	/**
	 * 18 counts at a 10-second self-check period is 180 seconds of steady contact.
	 */
	private final static int min_count = 18;   // * selfcheck_period seconds
	private final static int selfcheck_period = 10;
	private ConcurrentHashMap <String, Date> brokers = new ConcurrentHashMap<String, Date>();
	private ConcurrentHashMap <String, Boolean> status = new ConcurrentHashMap<String, Boolean>();
	private ConcurrentHashMap <String, AtomicLong> seen_count = new ConcurrentHashMap<String, AtomicLong>();
	/**
	 * seen()
	 *
	 * tracks the last times some noit was touched
	 *
	 * @param noit the  noit
	 * @param d time which it was touched
	 */
	public static void seen(String noit, Date d) {
		theone.brokers.put(noit, d);
		modifySeenCount(noit, 1);
	}
	public static void seen(String noit) {
		if(noit == null) return;
		theone.brokers.put(noit, new Date());
		modifySeenCount(noit, 1);
	}
	public static Double age(String noit) {
		Date now = new Date();
		Double diff;
		Date d = theone.brokers.get(noit);
		if(d == null) return null;
		diff = (now.getTime() - d.getTime())/1000.0;
		// Times later than now are clamped to an age of zero.
		return (diff < 0.0) ?  0.0 : diff;
	}
	public static AtomicLong getSeenCount(String noit) {
		AtomicLong counter = theone.seen_count.get(noit);
		if (counter == null) {
			counter = new AtomicLong(0);
			// putIfAbsent lets concurrent callers for a new broker all end up with the same
			// counter.
			AtomicLong race = theone.seen_count.putIfAbsent(noit, counter);
			if (race != null) counter = race;
		}
		return counter;
	}
	private static void modifySeenCount(String noit, int count) {
		AtomicLong counter = getSeenCount(noit);
		// Zero resets the counter; any other value adds exactly one, whatever its size.
		if (count == 0) counter.set(0);
		else counter.incrementAndGet();
	}

	public static void checkBrokers(ErnieEventHandler eh) {
		Double age;
		HashMap event;

		for (String s : theone.brokers.keySet()) {
			age = age(s);
			AtomicLong counter = getSeenCount(s);
			// A broker with no status yet, or currently stable, turns unstable once its age
			// reaches 30 seconds; its count is reset first, so the pulse reports a count of 0.
			if (age >= max_age && ( !theone.status.containsKey(s) || theone.status.get(s) == true ) ) {
				theone.status.put(s, false);
				modifySeenCount(s, 0);
				event = formatPulse(s, 0, age, counter.get());
				eh.enqueueEvent(event);
				Ernie.fire("Hey Bert, I noticed that " + s + " is now unstable");
			} else if (counter.get() >= min_count && age < max_age && (!theone.status.containsKey(s) || theone.status.get(s) == false)) {
				theone.status.put(s, true);
				event = formatPulse(s, 1, age, counter.get());
				eh.enqueueEvent(event);
				Ernie.fire("Hey Bert, I noticed that " + s + " is now stable");
			}
		}
	}
	private static HashMap formatPulse(String broker, int pulse, Double age, long counter) {
		HashMap<String,String> event = new HashMap<String,String>();
		JSONObject maint = new JSONObject();
		JSONObject wrap = new JSONObject();
		try {
			maint.put("noit", broker);
			maint.put("pulse", pulse);
			maint.put("age", age);
			maint.put("count", counter);
			maint.put("reporter", Ernie.getId());
			wrap.put("maint", maint);
			event.put("routing_key","maint");
			event.put("alert",wrap.toString());
		}
		catch(Exception e) {};
		return event;
	}
/**
 * initBrokers()
 *
 * Marks every broker returned by the preload query as seen now.
 *
 */
	public static void initBrokers(StratconConfig sconf) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			conn = WebDBPool.getConnection();
			stmt = conn.prepareStatement(sconf.getIepParameter("fenletra/cache/brokerpreload", "load"));
			rset = stmt.executeQuery();
			while (rset.next()) {
				// Each row's cn column is taken as a broker name.
				seen(rset.getString("cn") );
			}
		} catch (SQLException e) {
			Ernie.logException(e);
		} finally {
			try { if (rset != null) rset.close(); } catch (Exception e) {}
			try { if (stmt != null) stmt.close(); } catch (Exception e) {}
			try { if (conn != null) conn.close(); } catch (Exception e) {}
		}
	}
	public static int getMaxAge() {
		return max_age;
	}
	public static Boolean isStable(String noit) {
		// If we're processing an alert for ernie, we're stable by definition
		if (noit == null) return true;
		if (theone.status.containsKey(noit))
			return theone.status.get(noit);
		else
			return false;
	}
	public static long getConnectionDuration(String noit) {
		// The seen count times the self-check period: 18 counts give 180 seconds.
		return getSeenCount(noit).get() * selfcheck_period;
	}
	public static String toJSON(String noit) {
		try {
			JSONObject o = new JSONObject();
			Date d = theone.brokers.get(noit);
			// Unknown brokers, and any failure while building the object, yield "{}".
			if(d == null) return "{}";
			o.put("broker", noit);
			o.put("age", age(noit));
			o.put("duration", getConnectionDuration(noit));
			o.put("seen", getSeenCount(noit));
			o.put("stable", isStable(noit));
			return o.toString();
		}
		catch(Exception e) { }
		return "{}";
	}
}
