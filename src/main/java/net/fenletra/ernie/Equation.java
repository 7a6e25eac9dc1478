/*
 * Parses an infix equation string into an ASN tree and tracks which metric windows the equations
 * depend on. The constructor lexes the text, reads one primary term with buildASN and hands it to
 * buildASNexpression, a precedence-climbing loop that recurses through buildASN and buildASNlist
 * for parenthesised groups and function arguments. register and drop walk the tree for Metric
 * nodes and raise or lower reference counts in the static interests map shared by all equations.
 * updateInterest pushes each incoming value into every window counted there and then notifies
 * composite listeners. evaluate and asJSON delegate to the root node, with trace probes around
 * evaluation.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.event.NoitMetricNumeric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Equation {
  private ASN root;

  /**
   * Shared by every Equation: metric id, then metric name, then window, mapped to how many
   * registrations currently hold that window.
   */
  static ConcurrentHashMap<UUID, ConcurrentHashMap<String, ConcurrentHashMap<NumericStatsWindow, Integer> > > interests = new ConcurrentHashMap<UUID, ConcurrentHashMap<String, ConcurrentHashMap<NumericStatsWindow, Integer> > >();

  /**
   * Walker callback that keeps every Metric node it is handed; because it stores them in a
   * HashSet, equal nodes are kept once.
   */
  private class MetricCollector implements ASN.Walker {
    HashSet<ASN.Metric> set = new HashSet();
    public MetricCollector() {}
    @Override
    public void walk(ASN node) {
      if(node instanceof ASN.Metric)
        set.add((ASN.Metric)node);
    }
    public HashSet<ASN.Metric> getMetrics() { return set; }
  }

  /**
   * A metric that appears twice in one equation comes back once, so register and drop change its
   * count by one per equation.
   */
  public Collection<ASN.Metric> allMetrics() {
    MetricCollector mc = new MetricCollector();
    root.walk(mc);
    return mc.getMetrics();
  }

  /**
   * Each map level is fetched or created without a global lock: if putIfAbsent reports that
   * another thread already stored a map, the local one is discarded and the loop reads the stored
   * one again. The count itself is updated under a lock on the windows map, because the
   * get-then-put pair is not atomic even on a ConcurrentHashMap.
   */
  static final void registerInterest(UUID id, String metric_name, NumericStatsWindow w) {
    ConcurrentHashMap<String, ConcurrentHashMap<NumericStatsWindow, Integer> > metrics = null;
    ConcurrentHashMap<NumericStatsWindow, Integer> windows = null;
    while(metrics == null) {
      metrics = Equation.interests.get(id);
      if(metrics == null) {
        metrics = new ConcurrentHashMap<String, ConcurrentHashMap<NumericStatsWindow, Integer> >();
        if(Equation.interests.putIfAbsent(id, metrics) != null)
          metrics = null;
      }
    }
    while(windows == null) {
      windows = metrics.get(metric_name);
      if(windows == null) {
        windows = new ConcurrentHashMap<NumericStatsWindow,Integer>();
        if(metrics.putIfAbsent(metric_name, windows) != null)
          windows = null;
      }
    }
    synchronized(windows) {
      Integer wc = windows.get(w);
      if(wc == null) wc = 0;
      windows.put(w, wc+1);
    }
  }

  /**
   * Undoes one registerInterest: a count of 2 becomes 1, and a count of 1 removes the window so
   * updateInterest stops feeding it. Unknown ids, names or windows are ignored, and the id and
   * name maps are left in place.
   */
  static final void removeInterest(UUID id, String metric_name, NumericStatsWindow w) {
    ConcurrentHashMap<String, ConcurrentHashMap<NumericStatsWindow, Integer> > metrics = null;
    metrics = Equation.interests.get(id);
    if(metrics != null) {
      ConcurrentHashMap<NumericStatsWindow, Integer> windows = null;
      windows = metrics.get(metric_name);
      if(windows != null) {
        synchronized(windows) {
          Integer wc = windows.get(w);
          if(wc != null)
            if(wc == 1)
              windows.remove(w);
            else
              windows.put(w, wc-1);
        }
      }
    }
  }

  /**
   * Counts are not consulted; every window key under this id and name receives the value, and
   * listeners are notified only if at least one window existed.
   */
  static final void updateInterest(UUID id, String metric_name, NoitMetricNumeric value) {
    boolean changed = false;
    ConcurrentHashMap<String, ConcurrentHashMap<NumericStatsWindow, Integer> > metrics = null;
    Double v = value.getValue();
    Ernie.trace.equationUpdateBegin(id.toString(), metric_name, (v == null ? "[[null]]" : v.toString()));
    metrics = Equation.interests.get(id);
    if(metrics != null) {
      ConcurrentHashMap<NumericStatsWindow, Integer> windows = null;
      windows = metrics.get(metric_name);
      if(windows != null) {
        Iterator<NumericStatsWindow> iter = windows.keySet().iterator();
        while(iter.hasNext()) {
          NumericStatsWindow w = iter.next();
          w.push(value);
          changed = true;
        }
      }
    }
    Ernie.trace.equationUpdateEnd(id.toString(), metric_name, changed ? 1 : 0);
    if(changed) {
       CompositeMetric.updateListeners(id, metric_name, 0);
    }
  }

  /**
   * Top-level form; term -1 means no token type ends the term early.
   */
  static final ASN buildASN(EquationLexer lexer) throws IOException, EquationException {
    return Equation.buildASN(lexer, -1);
  }
  /**
   * Reads exactly one primary term. It returns null only when the first token's type equals term,
   * which buildASNlist uses to detect the closing parenthesis. A parenthesised group parses a full
   * inner expression at minimum precedence 0 and then demands the closing token.
   */
  static final ASN buildASN(EquationLexer lexer, int term) throws IOException, EquationException {
    ASN node = null;
    EquationLexer.Yytoken token = lexer.yylex();
    if(token == null)
      throw new EquationSyntaxException("unexpected end of expression");
    if(token.getType() == term)
      return null;
    switch(token.getType()) {
      case 0: /* ( */ {
        node = Equation.buildASNexpression(Equation.buildASN(lexer), lexer, 0);
        token = lexer.yylex();
        if(token == null)
          throw new EquationSyntaxException("unexpected end of expression");
        if(token.getType() != 1 /* ) */)
          throw new EquationSyntaxException(token.toString());
        return node;
      }
      case 10: /* fn(...) */ {
        // The function token is followed by its own parenthesised argument list; the token's value
        // becomes the function name.
        ASN[] args = Equation.buildASNlist(lexer);
        node = ASN.makeFunction(token.getValue().toString(), args);
        return node;
      }
      case 12: /* numerics */
        return new ASN.Number(token.getValue().toString());
      case 9: /* 'string' */
        return new ASN.Literal(token.getValue().toString());
      case 11: /* uuid */
        return new ASN.UUID(token.getValue().toString());
      default:
        break;
    }
    throw new EquationSyntaxException(token.toString());
  }
  /**
   * Expects an opening parenthesis, then zero or more expressions separated by commas, then a
   * closing one. For "f()" the first buildASN(lexer, 1) reads the closing parenthesis and returns
   * null, giving an empty argument array.
   */
  static final ASN[] buildASNlist(EquationLexer lexer) throws IOException, EquationException {
    // With zero arguments toArray returns this empty array.
    ASN[] dummy = new ASN[0];
    ArrayList<ASN> args = new ArrayList<ASN>();
    boolean inlist = false;
    EquationLexer.Yytoken token = lexer.yylex();
    if(token == null)
      throw new EquationSyntaxException("unexpected end of expression");
    if(token.getType() != 0 /* ( */)
      throw new EquationSyntaxException(token.toString());
    while(true) {
      ASN v = Equation.buildASN(lexer, 1);
      /* the closing ) has already been consumed */
      if(v == null)
        return args.toArray(dummy);
      // An argument may be a whole expression; buildASNexpression pushes back the comma or
      // parenthesis that ends it, so the check below reads it again.
      v = Equation.buildASNexpression(v, lexer, 0);
      args.add(v);
      token = lexer.yylex();
      if(token == null)
        throw new EquationSyntaxException("unexpected end of expression");
      if(token.getType() == 1 /* ) */)
        return args.toArray(dummy);
      if(token.getType() == 13 /* , */) continue;
      throw new EquationSyntaxException(token.toString());
    }
  }

  /* Operator Precedence Expression parser */
  static final ASN buildASNexpression(ASN lhs, EquationLexer lexer, int min_pres) throws IOException, EquationException {
    // Precedence climbing: lhs is already parsed, and operators below min_pres are left for the
    // caller. If * has higher precedence than +, then "a + b * c" reads +, takes b as rhs, sees *
    // binds tighter, folds it into rhs as b * c, and builds +(a, b * c).
    ASN rhs = null;
    EquationLexer.Yytoken op, next_op;
    while(true) {
      op = lexer.yylex();
      if(op == null) return lhs;
      // A comma or closing parenthesis belongs to the enclosing list or group, so it is pushed
      // back unread.
      if(op.getType() == 13 || op.getType() == 1) {
        lexer.yypushback(op.length());
        return lhs;
      }
      if(op.getPrecedence() < 0)
        throw new EquationSyntaxException(op.toString());
      // After the break the operator is pushed back, so the lower-precedence level that called
      // here reads it next.
      if(op.getPrecedence() < min_pres) break;
      rhs = Equation.buildASN(lexer);
      // One-token lookahead: each following operator is peeked and pushed back, and only strictly
      // tighter ones are folded into rhs; tokens with negative precedence end the lookahead.
      while((next_op = lexer.yylex()) != null) {
        lexer.yypushback(next_op.length());
        if(next_op.getPrecedence() >= 0 && next_op.getPrecedence() > op.getPrecedence()) {
          rhs = Equation.buildASNexpression(rhs, lexer, next_op.getPrecedence());
        } else break;
      }
      // Equal precedence is not folded above, so "a - b - c" becomes (a - b) - c,
      // left-associative.
      lhs = new ASN.OP(op.getType(), lhs, rhs);
    }
    lexer.yypushback(op.length());
    return lhs;
  }

  public Equation(String expression) throws EquationException {
    try {
      // getBytes uses the platform default charset.
      InputStream is = new ByteArrayInputStream(expression.getBytes());
      EquationLexer lexer = new EquationLexer(is);
      root = Equation.buildASNexpression(Equation.buildASN(lexer), lexer, 0);
      EquationLexer.Yytoken token = lexer.yylex();
      // The whole string must be one expression; any leftover token is rejected.
      if(token != null)
        throw new EquationSyntaxException("trailing trash: " + token);
    } catch(IOException e) {
      // Read errors are reported as EquationSyntaxException, so callers handle a single exception
      // family.
      throw new EquationSyntaxException("Error reading equation");
    }
  }

  public Double evaluate() throws EquationException {
    Double response;
    Ernie.trace.equationEvalBegin();
    response = root.evaluate();
    // A null result is traced with a placeholder string rather than passed as null.
    Ernie.trace.equationEvalEnd((response == null ? "[[null]]" : response.toString()));
    return response;
  }

  public JSONObject asJSON() throws JSONException {
    return root.asJSON();
  }

  /**
   * Each register must be matched by one drop, or the shared counts never return to zero and the
   * windows keep receiving values.
   */
  public void register() {
    Iterator<ASN.Metric> it = allMetrics().iterator();
    while(it.hasNext()) {
      ASN.Metric metric = it.next();
      Equation.registerInterest(metric.getMetricId(), metric.getMetricName(), metric.getNumericStatsWindow());
    }
  }

  public void drop() {
    Iterator<ASN.Metric> it = allMetrics().iterator();
    while(it.hasNext()) {
      ASN.Metric metric = it.next();
      Equation.removeInterest(metric.getMetricId(), metric.getMetricName(), metric.getNumericStatsWindow());
    }
  }

  public static class print {
    /**
     * Reads all of stdin in 1024-byte chunks, parses it as one equation and logs the tree as JSON
     * indented by two spaces; any failure prints its stack trace and ends without output.
     */
    public static void main(String[] args) {
      String eqs = "";
      int len;
      byte[] b = new byte[1024];
      try {
        while((len = System.in.read(b)) != -1)
          eqs += new String(b, 0, len);
      } catch (IOException ie) { ie.printStackTrace(); return; }
      Equation eq;
      try {
        eq = new Equation(eqs);
      } catch (EquationException ee) { ee.printStackTrace(); return; }
      try { Ernie.log(eq.asJSON().toString(2), "info"); }
      catch (JSONException je) { je.printStackTrace(); }
    }
  }
}
