/*
 * Serves the fault rules of a check metric over HTTP, as HTML or JSON. doGet() splits the decoded
 * URI on '/' and chooses by segment count: a usage page, a rules table for a uuid and metric name,
 * or, with an account id, a suspended request. In that last case the request is wrapped with its
 * Jetty continuation and passed to eh.processMessage with the account id.
 * RuleManagerWrapper.handle() then calls doThreadLocalGet(), which writes the rules and resumes
 * the continuation. An account this process does not handle gets the table view directly.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.StratconMessage;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.mortbay.jetty.Request;
import org.mortbay.util.ajax.Continuation;

public class RuleManager extends HttpServlet {
    /**
     * Receives wrapped requests through processMessage and is also passed to the rule sets' toJSON
     * and toHTML.
     */
    ErnieEventHandler eh;
    /**
     * Carries a suspended request through the event handler as a StratconMessage; its handle()
     * ignores the handler argument and renders through the owning servlet.
     */
    public class RuleManagerWrapper extends StratconMessage {
        public String getPrefix() { return "rulemanager"; }
        private RuleManager parent;
        private Continuation continuation;
        private HttpServletRequest request;
        private HttpServletResponse response;
        public RuleManagerWrapper(RuleManager _p, Continuation _c,
                                  HttpServletRequest _req, HttpServletResponse _resp) {
            parent = _p;
            continuation = _c;
            request = _req;
            response = _resp;
        }
        public void handle(IEventHandler _eh) {
            parent.doThreadLocalGet(continuation, request, response);
        }
    }

    public RuleManager(ErnieEventHandler _eh) {
        eh = _eh;
    }

    // escape text taken from the request before writing it into HTML
    private static String escapeHtml(String s) {
        // Null passes through unchanged; '&' is replaced first so the entities added after it are
        // not escaped a second time.
        if(s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    public void doThreadLocalGet(Continuation continuation,
                                 HttpServletRequest request, HttpServletResponse response) {
        String parts[] = new String[0];
        try {
            boolean use_json = false;
            String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
            // A leading slash makes parts[0] empty, so parts[3] is the account, parts[4] the uuid
            // and parts[5] onward, rejoined with '/', the metric name. E.g.
            // /admin/rules/12/abc/cpu/user gives account 12, uuid abc and name cpu/user. Since the
            // URI is decoded before splitting, an encoded slash in a name also splits and is
            // rejoined.
            parts = url.split("/");
            int account_id = Integer.parseInt(parts[3]);
            String uuid = parts[4];
            String name = parts[5];
            if(parts.length > 6) {
                for(int i=6;i<parts.length;i++)
                    name = name + "/" + parts[i];
            }
            ServletOutputStream o = null;
            // JSON is chosen when any Accept header contains application/json or exactly one
            // output parameter equals json; otherwise HTML is written.
            Enumeration<String> hdrs = request.getHeaders("Accept");
            while(hdrs.hasMoreElements()) {
                String hdr = hdrs.nextElement();
                if(hdr.contains("application/json")) {
                    use_json = true;
                }
            }
            String[] types = request.getParameterValues("output");
            if(types != null && types.length == 1 && types[0].equals("json"))
                use_json = true;
            o = response.getOutputStream();
            if(use_json) {
                response.addHeader("Content-type", "application/json");
                JSONObject obj = new JSONObject();
                obj.put("account_id", account_id);
                obj.put("check_uuid", uuid);
                obj.put("metric_name", name);
                // Numeric and text rule sets are looked up separately, and a missing one is left
                // out, so an unknown metric yields only the three identifying fields.
                FaultRulesNumeric frn = FaultRulesNumeric.getRules(uuid, name);
                if(frn != null) {
                    obj.put("numeric_rules", frn.toJSON(eh));
                }
                FaultRulesText frt = FaultRulesText.getRules(uuid, name);
                if(frt != null) {
                    obj.put("text_rules", frt.toJSON(eh));
                }
                o.print(obj.toString());
            } else {
                response.addHeader("Content-type", "text/html");
                // uuid and name come from the request URI, so they are HTML-escaped before being
                // written.
                o.print("<html><body><h1>Rules for " + escapeHtml(uuid) + "/" + escapeHtml(name) + "</h1>\n");
                FaultRulesNumeric frn = FaultRulesNumeric.getRules(uuid, name);
                if(frn != null) {
                    o.print("<h2>Numeric rules</h2>\n");
                    frn.toHTML(o, eh);
                }
                FaultRulesText frt = FaultRulesText.getRules(uuid, name);
                if(frt != null) {
                    o.print("<h2>Text rules</h2>\n");
                    frt.toHTML(o, eh);
                }
                o.print("</body></html>");
            }
        } catch(Exception e) {
            // Errors are only logged. The resume in finally runs on every path, including parse
            // errors, so the suspended request is always completed.
            Ernie.logException(e);
        } finally { continuation.resume(); }
    }
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        Request jetty_req = (Request)request;
        Continuation continuation = jetty_req.getContinuation();
        // A request whose continuation is still pending gets no output, only a log entry.
        if(continuation != null && continuation.isPending()) {
            Ernie.log("RuleManager.doGet (continuation pending)", "error");
            return;
        }
        String parts[] = new String[0];
        try {
            String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
            parts = url.split("/");
            // Segment counts: /admin/rules and /admin/rules/ both give 3 because split drops
            // trailing empty strings. /admin/rules/abc/cpu gives 5, meaning uuid and name without
            // an account. Six or more means an account id at parts[3].
            if(3 == parts.length || 4 == parts.length) {
                showRuleList(request, response);
            }
            else if ( 5 == parts.length ) {
                showRules(request, response, parts[3], parts[4]);
            }
            else if ( 6 <= parts.length) {
                // For an account this process does not handle, parts[4] and parts[5] are shown as
                // uuid and name, so name segments beyond parts[5] are not used in that view.
                int account_id = Integer.parseInt(parts[3]);
                if(Ernie.handleAccount(account_id)) {
                    // A continuation is created only if the request has none yet. The wrapper
                    // carries it, and doThreadLocalGet() resumes it once the response is written.
                    if(continuation == null)
                        continuation = jetty_req.getContinuation(true);
                    eh.processMessage(account_id,
                                      new RuleManagerWrapper(this, continuation, request, response));
                    continuation.suspend(0);
                } else showRules(request, response, parts[4], parts[5]);
            }
        } catch(Exception e) {
            Ernie.logException(e);
        }
    }

    /**
     * Fixed usage page; the path hint is written with its angle brackets already escaped.
     */
    private void showRuleList(HttpServletRequest request, HttpServletResponse response) {
        ServletOutputStream o = null;
        try {
            o = response.getOutputStream();
            response.addHeader("Content-type", "text/html");
            o.print("<html><body>To view rulesets go to /admin/rules/[&lt;account&gt;/]&lt;uuid&gt;/&lt;metric name&gt;</body></html>");
        } catch(Exception e) {
            Ernie.logException(e);
        }
    }

    /**
     * Renders the HTML table view for a uuid and metric name without an account. An output error
     * inside one section is logged and the page goes on with the next section.
     */
    private void showRules(HttpServletRequest request, HttpServletResponse response, String uuid, String name) {
        ServletOutputStream o = null;
        try {
            o = response.getOutputStream();
            response.addHeader("Content-type", "text/html");
            o.print("<html><body>");
        } catch (IOException ie) {
            Ernie.logException(ie);
        }
            FaultRulesNumeric frn = FaultRulesNumeric.getRules(uuid, name);
            if ( frn != null ) {
                // Each map value is one rule set, printed in ordering 1 to count by rescanning the
                // list for each position. A rule whose ordering is outside 1..count is not
                // printed, and for a duplicate ordering only the first match shows. E.g. orderings
                // [2, 1, 5] print 1, then 2, and skip 5.
                HashMap<Integer,LinkedList<FaultRulesNumeric.FaultRuleNumeric>> rulesn = frn.getRuleSets();
                try {
                    o.print("<h3>Numeric</h3>");
                    o.print("<table border='1' cellspacing='1' cellpadding='1'>");
                    o.print("<tr><th>order</th><th>min</th><th>max</th><th>absent</th></tr>");
                    for(LinkedList<FaultRulesNumeric.FaultRuleNumeric> ll : rulesn.values()) {
                        int count = ll.size();
                        for(int i = 0; i < count; i++) {
                            FaultRulesNumeric.FaultRuleNumeric r = null;
                            for(int j = 0; j < count; j++) {
                                r = ll.get(j);
                                if (r.ordering == i+1) break;
                                r = null;
                            }
                            if (r != null) {
                                o.print("<tr>");
                                o.print("<td>" + r.ordering + "</td>");
                                // A null min or max bound renders as an empty cell.
                                o.print("<td>" + (r.min != null ? r.min.toString() : "") + "</td>");
                                o.print("<td>" + (r.max != null ? r.max.toString() : "") + "</td>");
                                o.print("<td>" + (r.absence) + "</td>");
                                o.print("</tr>");
                            }
                        }
                    }
                    o.print("</table>");
                } catch (Exception e) { Ernie.logException(e); }
            }
            FaultRulesText frt = FaultRulesText.getRules(uuid, name);
            if ( frt != null ) {
                // Uses the same ordering scan as the numeric table; null text fields show as empty
                // cells and onChange as yes or blank.
                HashMap<Integer,LinkedList<FaultRulesText.FaultRuleText>> rulest = frt.getRuleSets();
                try {
                    o.print("<h3>Text</h3>");
                    o.print("<table border='1' cellspacing='1' cellpadding='1'>");
                    o.print("<tr><th>order</th><th>match</th><th>not_match</th><th>exact_match</th>" +
                            "<th>not_exact_match</th><th>onchange</th><th>absent</th></tr>");
                    for(LinkedList<FaultRulesText.FaultRuleText> ll : rulest.values()) {
                        int count = ll.size();
                        for(int i = 0; i < count; i++) {
                            FaultRulesText.FaultRuleText r = null;
                            for(int j = 0; j < count; j++) {
                                r = ll.get(j);
                                if (r.ordering == i+1) break;
                                r = null;
                            }
                            if (r != null) {
                                o.print("<tr>");
                                o.print("<td>" + r.ordering + "</td>");
                                o.print("<td>" + (r.match != null ? r.match : "") + "</td>");
                                o.print("<td>" + (r.not_match != null ? r.not_match.toString() : "") + "</td>");
                                o.print("<td>" + (r.exact_match != null ? r.exact_match.toString() : "") + "</td>");
                                o.print("<td>" + (r.not_exact_match != null ? r.not_exact_match.toString() : "") + "</td>");
                                o.print("<td>" + (r.onChange ? "yes" : "") + "</td>");
                                o.print("<td>" + (r.absence) + "</td>");
                                o.print("</tr>");
                            }
                        }
                    }
                    o.print("</table>");
                } catch (Exception e) {
                    Ernie.logException(e);
                }
            }
        // The closing tags are written even when a section failed.
        try { o.print("</body></html>"); } catch (Exception e) { Ernie.logException(e); }
    }
}
