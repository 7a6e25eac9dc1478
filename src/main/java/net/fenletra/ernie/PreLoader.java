/*
 * Seeds absence timers at startup. It runs a configured SQL query and builds a routing-key-shaped
 * string for each returned check row. For every configured routing-key prefix that string matches,
 * it sends the event handler an absence_timer start event carrying the row's metric details. After
 * the rows are done, or the query fails, it logs the count and sends a preload complete event in
 * either case.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.StratconConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.fenletra.WebDBPool;

import org.json.JSONObject;

public class PreLoader {
  private StratconConfig sconf;
  private ErnieEventHandler eh;

  public PreLoader(StratconConfig sconf, IEventHandler eh) {
    this.sconf = sconf;
    // The handler must be an ErnieEventHandler; any other implementation fails here with
    // ClassCastException.
    this.eh = (ErnieEventHandler)eh;
  }

  /**
   * Builds: the prefix; the account id as low hex digit, next hex digit and decimal; the third
   * underscore-separated part of the name before any "::"; then each uuid character, dot-prefixed,
   * with hyphens dropped. Prefix check, account 35, name a_b_c::x and uuid ab-cd give
   * check.3.2.35.c.a.b.c.d. Names with fewer than three parts give null.
   */
  private static String faux_routing_key(String prefix, int account_id, String name, String uuid) {
    String n[] = name.split("::");
    String parts[] = n[0].split("_");
    if(parts.length < 3) return null;
    uuid = uuid.replaceAll("-","");
    uuid = uuid.replaceAll("(.)", ".$1");
    String middle = String.format(".%x.%x.%d.", account_id % 16, (account_id / 16) % 16, account_id);
    return prefix + middle + parts[2] + uuid;
  }

  public void preload() {
    int count = 0;
    String rkey = sconf.getIepParameter("mq", "routingkey");
    // drop the trailing '#' wildcard of every key, the last one included, and any null entries
    rkey = (rkey + ",").replace("#,", ",");
    rkey = rkey.replace(",null", "");
    // The comma appended above leaves an empty last piece, which split discards.
    String rkeys[] = rkey.split(",");
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;

    try {
      conn = WebDBPool.getConnection();
      stmt = conn.prepareStatement(sconf.getIepParameter("fenletra/cache/absencepreload", "load"));
      rset = stmt.executeQuery();

      while(rset.next()) {
        String faux = faux_routing_key("check", rset.getInt("account_id"), rset.getString("check_name"), rset.getString("check_uuid"));
        if(faux == null) continue;
        // A row that matches several prefixes sends one event per match, and each of those events
        // is counted.
        for(String k : rkeys) {
          if(faux.startsWith(k)) {
            JSONObject jo = new JSONObject();
            jo.put("agent", rset.getString("noit_cn"));
            jo.put("target", rset.getString("target"));
            jo.put("module", rset.getString("check_module"));
            jo.put("name", rset.getString("check_name"));
            jo.put("id", rset.getString("check_uuid"));
            jo.put("type", rset.getString("metric_type"));
            jo.put("metric_name", rset.getString("metric_name"));
            jo.put("value", "[[null]]");
            this.eh.processMessage(rset.getInt("account_id"),
                new ErnieEvent(new String[] {"net.fenletra.ernie.ErnieEvent", "absence_timer", "start", jo.toString() }));
            count++;
          }
        }
      }
    }
    catch(Exception e) {
      // Any failure ends the row loop, and the count logged below covers only the events sent
      // before it.
      Ernie.logException(e);
    } finally {
      // Closed in reverse order of opening, each in its own try so that one failed close does not
      // skip the rest.
      try { if(rset != null) rset.close(); } catch(Exception ig) { }
      try { if(stmt != null) stmt.close(); } catch(Exception ig) { }
      try { if(conn != null) conn.close(); } catch(Exception ig) { }
    }
    Ernie.log("preloaded " + count + " absence timers", "info");
    try {
      this.eh.processMessage(new ErnieEvent(new String[] {"net.fenletra.ernie.ErnieEvent", "preload", "complete", "" }));
    }
    catch(Exception e) {
      Ernie.logException(e);
    }
    Ernie.log("preload complete.", "info");
  }
}
