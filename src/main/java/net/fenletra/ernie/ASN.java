/*
 * Represents a parsed equation as a tree of nodes that each evaluate to a Double, from numbers,
 * literals and UUIDs up to metric reads, arithmetic operators and math and stats functions.
 * makeFunction turns a "module:name" string plus already-built operand nodes into the matching
 * node. Besides evaluate, every node can give its values as a SortedDoubleMap through
 * evaluate_set, which Quantile merges across operands. It can also give them as a StddevAccum
 * through stddevAccum, which Stats sums field by field. walk hands nodes to a Walker, and asJSON
 * renders the tree together with each node's evaluated result.
 */
package net.fenletra.ernie;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base node: unless overridden, evaluate gives NaN, and the set and accumulator views wrap that
 * single evaluated value.
 */
public class ASN {
  /**
   * Visitor callback handed nodes by walk; which nodes it receives depends on each subclass's walk
   * override.
   */
  public static interface Walker { public void walk(ASN s); }
  /**
   * Metric overrides this to return true for its stddev, derivative_stddev and counter_stddev
   * forms.
   */
  public boolean isStddev() { return false; }
  /**
   * Default accumulator is built from the one value evaluate returns, so a plain operand inside a
   * stats function contributes just that value.
   */
  public StddevAccum stddevAccum() throws EquationException {
    StddevAccum accum = new StddevAccum();
    accum.add(evaluate());
    return accum;
  }
  /**
   * Wraps the node's single evaluated value; any exception from evaluate is logged and swallowed,
   * leaving the set empty, so a failing operand adds nothing to an enclosing quantile.
   */
  public SortedDoubleMap evaluate_set() throws EquationException {
    SortedDoubleMap set = new SortedDoubleMap();
    try {
      set.add(evaluate(), 1);
    }
    catch(Exception e) { Ernie.logException(e); }
    return set;
  }
  /**
   * Default visits only this node; composite subclasses override it to descend into their
   * operands.
   */
  public void walk(Walker w) { w.walk(this); }
  /**
   * Every node's JSON carries its current evaluated result under "eval", so rendering the tree
   * also evaluates each node, including metric reads.
   */
  public JSONObject asJSON() throws JSONException {
    JSONObject json = new JSONObject();
    try {
      Double value = evaluate();
      // Infinity and NaN are stored as strings because JSON has no number literal for them.
      if(value == null)
        json.put("eval", JSONObject.NULL);
      else if (value.isInfinite()) 
        json.put("eval", "infinite");
      else if (value.isNaN()) 
        json.put("eval", "NaN");
      else
        json.put("eval", value);
    }
    catch(EquationException e) {
      // Evaluation errors don't abort rendering; the exception is stored in place of the value.
      json.put("eval_error", e);
    }
    return json;
  }
  /**
   * Fallback result for node kinds that don't compute a number.
   */
  public Double evaluate() throws EquationException {
    return Double.NaN;
  }

  /**
   * Picks a quantile from the pooled values of all operands; stats:min and stats:max build this
   * with fixed quantiles 0 and 1, stats:q with a computed first argument.
   */
  public static class Quantile extends ASN {
    /**
     * Node giving the fraction, where 0 is the smallest value and 1 the largest; values outside
     * that range are clamped when evaluated.
     */
    ASN quantile;
    ASN args[];
    Quantile(ASN _quantile, ASN[] _args) {
      quantile = _quantile;
      args = _args;
    }
    /**
     * Wraps a constant quantile in a Number node so both constructors evaluate it the same way.
     */
    Quantile(Double _quantile, ASN[] _args) {
      quantile = new Number(_quantile);
      args = _args;
    }

    /**
     * Renders as "stats:q" for min and max too, with the quantile node and each operand, null
     * operands kept as JSON null.
     */
    @Override
    public JSONObject asJSON() throws JSONException {
      JSONObject o = super.asJSON();
      o.put("function", "stats:q");
      o.put("quantile", quantile.asJSON());
      JSONArray arr = new JSONArray();
      for(ASN arg: args) {
        if(arg == null) arr.put(JSONObject.NULL);
        else arr.put(arg.asJSON());
      }
      o.put("args", arr);
      return o;
    }

    /**
     * Visits the quantile node then each non-null operand, but not this node itself.
     */
    @Override public void walk(Walker w) {
      quantile.walk(w);
      for(ASN arg: args) {
        if(arg != null) arg.walk(w);
      }
    }

    /**
     * Example: a q of 1.7 is clamped to 1, then reversed to 0 counted from the top end, selecting
     * the largest value; a q of 0.25 is looked up from the bottom end.
     */
    public Double evaluate() throws EquationException {
      boolean reverse = false;
      Double q = quantile.evaluate();
      if(q == null || q.isNaN() || q.isInfinite())
        throw new EquationException("Invalid quantile");
      if(q < 0) q = 0.0;
      if(q > 1) q = 1.0;
      SortedDoubleMap agg = new SortedDoubleMap();
      // Operands contribute their evaluate_set, so an average, derivative or counter Metric adds
      // the whole set from its window rather than one summary value.
      for(ASN arg: args) { if(arg != null) agg.addAll(arg.evaluate_set()); }
      int size = agg.size();
      // No values from any operand, including operands whose evaluation failed and was logged,
      // yields NaN rather than an error.
      if(size == 0) return Double.NaN;
      // Upper quantiles are looked up from the top end
      if(q > 0.5) { reverse = true; q = 1-q; }
      return agg.quantile(reverse, q);
    }

    /**
     * Gives at most one value: the operand sets are gathered only to test for emptiness, and
     * evaluate then gathers them again to compute the quantile.
     */
    public SortedDoubleMap evaluate_set() throws EquationException {
      Double q = quantile.evaluate();
      if(q < 0) q = 0.0;
      if(q > 1) q = 1.0;
      int size = 0;
      SortedDoubleMap list = new SortedDoubleMap();
      for(ASN arg: args) { if(arg != null) list.addAll(arg.evaluate_set()); }
      // An enclosing function gets this quantile of the values, not the values themselves.
      size = list.size();
      SortedDoubleMap result = new SortedDoubleMap();
      // Empty input gives an empty set rather than a NaN entry, so it adds nothing to an enclosing
      // quantile.
      if(size > 0) result.add(evaluate(), 1);
      return result;
    }
  }

  /**
   * Named function node whose anonymous subclasses in makeFunction supply evaluate; it holds the
   * operands for walk and asJSON.
   */
  public static class MathBase extends ASN {
    String name;
    ASN[] args;
    MathBase(String _name, ASN[] _args) {
      name = _name;
      args = _args;
    }
    /**
     * Arity-checking form used by the math functions; a mismatch such as math:pow with three
     * operands fails at construction with a syntax exception.
     */
    MathBase(int nargs, String _name, ASN[] _args) throws EquationException {
      if(nargs != _args.length)
        throw new EquationSyntaxException(_name + " expects " + nargs +
                                          " arguments");
      name = _name;
      args = _args;
    }
    /**
     * Descends into non-null operands without visiting this node.
     */
    public void walk(Walker w) {
      for(ASN arg: args) {
        if(arg != null) arg.walk(w);
      }
    }
    @Override
    public JSONObject asJSON() throws JSONException {
      JSONObject o = super.asJSON();
      o.put("function", name);
      JSONArray arr = new JSONArray();
      for(ASN arg: args) {
        if(arg == null) arr.put(JSONObject.NULL);
        else arr.put(arg.asJSON());
      }
      o.put("args", arr);
      return o;
    }
  }

  /**
   * Computes a statistic over its operands after merging their accumulators, so samples from all
   * arguments are pooled before the statistic is taken.
   */
  public static class Stats extends ASN {
    public enum Type {STDDEV, VARIANCE, AMEAN, GMEAN};
    Type type;
    ASN args[];
    Stats(Type _type, ASN[] _args) { type = _type; args = _args; }
    public void walk(Walker w) {
      for(ASN arg: args) {
        if(arg != null) arg.walk(w);
      }
    }
    /**
     * Reads the merged accumulator and applies the statistic for this node's type.
     */
    public Double evaluate() throws EquationException {
      StddevAccum accum = stddevAccum();
      // The throw after the switch is needed because Java doesn't treat an enum switch as
      // exhaustive; each of the four types returns inside it.
      switch(type) {
        case STDDEV: return accum.deviation();
        case VARIANCE: return accum.variance();
        case AMEAN: return accum.mean();
        case GMEAN: return accum.geometric_mean();
      }
      throw new EquationUnimplementedException("statistical type " + type +
                                               " invalid");
    }
    /**
     * Stats arguments hand over raw counts, sums, log products and squares rather than their results.
     * A nested stats:stddev(...) therefore pools its underlying samples into the outer statistic
     * instead of contributing one stddev value.
     */
    public StddevAccum stddevAccum() throws EquationException {
      StddevAccum total = new StddevAccum();
      for(ASN arg: args) {
        if(arg != null) {
          StddevAccum part = arg.stddevAccum();
          // Parts are added field by field; for example, parts with count 3 and sum 6 plus parts
          // with count 1 and sum 4 merge to count 4 and sum 10.
          total.count += part.count;
          total.sum += part.sum;
          total.product += part.product;
          total.sumsq += part.sumsq;
        }
      }
      return total;
    }
    /**
     * Unlike Quantile and MathBase, null operands are left out of the JSON arguments rather than
     * written as null.
     */
    @Override
    public JSONObject asJSON() throws JSONException {
      JSONObject o = super.asJSON();
      switch(type) {
        case STDDEV:
          o.put("function", "stats:stddev");
          break;
        case VARIANCE:
          o.put("function", "stats:variance");
          break;
        case AMEAN:
          o.put("function", "stats:mean");
          break;
        case GMEAN:
          o.put("function", "stats:geometric_mean");
          break;
        default:
          o.put("function", "stats:???");
          break;
      }
      JSONArray arr = new JSONArray();
      for(ASN arg: args)
        if(arg != null) arr.put(arg.asJSON());
      o.put("args", arr);
      return o;
    }
  }

  /**
   * Reads one metric, identified by UUID and name, through a NumericStatsWindow sized in
   * milliseconds, and reports the window value chosen by its type.
   */
  public static class Metric extends ASN {
    java.util.UUID id;
    String metric_name;
    String string_type;
    NumericStatsWindow w;
    /**
     * Set only for the three stddev types; isStddev returns it.
     */
    boolean has_stddev_parts;
    public enum Mtype { COUNT, AVERAGE, STDDEV, DERIVATIVE, DERIVATIVE_STDDEV,
                        COUNTER, COUNTER_STDDEV }
    Mtype value_type;
    /**
     * Requires exactly three operands in the order UUID node, Literal node for the name, Number
     * node for the window length.
     */
    Metric(String _type, ASN[] args) throws EquationException {
      if(args.length != 3 ||
         !(args[0] instanceof UUID) ||
         !(args[1] instanceof Literal) ||
         !(args[2] instanceof Number)) {
        throw new EquationSyntaxException("metric:" + _type + " requires(<uuid>,<metric>,<window_ms>)");
      }
      UUID asn_uuid = (UUID)args[0];
      Literal asn_metric = (Literal)args[1];
      Number asn_number = (Number)args[2];
      id = asn_uuid.getUUID();
      metric_name = asn_metric.toString();
      // The window length is truncated to int, so 1500.9 becomes 1500 ms.
      int ms = asn_number.evaluate().intValue();
      w = new NumericStatsWindow(ms);
      string_type = _type;
      if(_type.equals("count")) {
        value_type = Mtype.COUNT;
      }
      else if(_type.equals("average")) {
        value_type = Mtype.AVERAGE;
      }
      else if(_type.equals("value")) {
        value_type = Mtype.AVERAGE;
      }
      else if(_type.equals("stddev")) {
        value_type = Mtype.STDDEV;
        has_stddev_parts = true;
      }
      else if(_type.equals("derivative")) {
        value_type = Mtype.DERIVATIVE;
      }
      else if(_type.equals("derivative_stddev")) {
        value_type = Mtype.DERIVATIVE_STDDEV;
        has_stddev_parts = true;
      }
      else if(_type.equals("counter")) {
        value_type = Mtype.COUNTER;
      }
      else if(_type.equals("counter_stddev")) {
        value_type = Mtype.COUNTER_STDDEV;
        has_stddev_parts = true;
      }
      else {
        throw new EquationUnimplementedException("metric:" + _type + " invalid");
      }
    }
    public NumericStatsWindow getNumericStatsWindow() { return w; }
    public boolean isStddev() { return has_stddev_parts; }
    public java.util.UUID getMetricId() { return id; }
    public String getMetricName() { return metric_name; }
    public String getMetricType() { return string_type; }
    @Override
    public JSONObject asJSON() throws JSONException {
      JSONObject o = super.asJSON();
      o.put("id", id);
      o.put("metric", metric_name);
      o.put("type", string_type);
      o.put("_numeric_stats_window", w.asJSON());
      return o;
    }

    /**
     * Average, derivative and counter types hand over the window's own sets; the other types give
     * a one-element set.
     */
    public SortedDoubleMap evaluate_set() throws EquationException {
      // One-slot array so the chosen value can become a single-element list via Arrays.asList.
      Double holder[] = new Double[] { null };
      switch(value_type) {
        case AVERAGE: return w.value_set(); 
        case DERIVATIVE: return w.derivative_set(); 
        case COUNTER: return w.counter_set(); 
        case COUNT: holder[0] = new Double(w.size()); break;
        case STDDEV: holder[0] = w.stddev(); break;
        case DERIVATIVE_STDDEV: holder[0] = w.derivative_stddev(); break;
        case COUNTER_STDDEV: holder[0] = w.counter_derivative_stddev(); break;
      }
      // Reached with holder[0] still null either when no case matched or when the window returned
      // null, and both cases throw.
      if(holder[0] != null) return new SortedDoubleMap(Arrays.asList(holder));
      throw new EquationUnimplementedException("unknown metric value type: " + value_type);
    }

    /**
     * Converts a null window result to NaN so callers get a number.
     */
    public Double evaluate() throws EquationException {
      Double v = _evaluate();
      if(v == null) return Double.NaN;
      return v;
    }

    public Double _evaluate() throws EquationException {
      switch(value_type) {
        case AVERAGE: return w.average(); 
        case DERIVATIVE: return w.derivative(); 
        case COUNTER: return w.counter_derivative(); 
        case COUNT: return new Double(w.size());
        case STDDEV: return w.stddev();
        case DERIVATIVE_STDDEV: return w.derivative_stddev();
        case COUNTER_STDDEV: return w.counter_derivative_stddev();
      }
      throw new EquationUnimplementedException("unknown metric value type: " + value_type);
    }

    /**
     * The three stddev types return the window's own accumulators so Stats pools their samples;
     * other types add their raw _evaluate result, which unlike evaluate is not turned from null
     * into NaN.
     */
    public StddevAccum stddevAccum() throws EquationException {
      switch(value_type) {
        case STDDEV:
          return w.stddev_accum();
        case DERIVATIVE_STDDEV:
          return w.derivative_stddev_accum();
        case COUNTER_STDDEV:
          return w.counter_derivative_stddev_accum();
        default:
          break;
      }
      StddevAccum accum = new StddevAccum();
      accum.add(_evaluate());
      return accum;
    }
  }

  /**
   * Construct a function.
   * @param f is a string description of the function in the form:
   *          module:name
   * @param argList is an array of operands
   * @return a node in the AST that represents the function and its operands
   */
  public static ASN makeFunction(String f, ASN[] argList)
    throws EquationException {
    // Splits "module:name"; for example "stats:q" gives module "stats" and name "q". Names not
    // matched in a known module fall through to the syntax exception at the end.
    String[] fname = f.split(":");
    if(fname[0].equals("metric")) return new Metric(fname[1], argList);
    if(fname[0].equals("stats")) {
      if(fname[1].equals("stddev")) return new Stats(Stats.Type.STDDEV, argList);
      if(fname[1].equals("variance")) return new Stats(Stats.Type.VARIANCE, argList);
      if(fname[1].equals("average")) return new Stats(Stats.Type.AMEAN, argList);
      if(fname[1].equals("mean")) return new Stats(Stats.Type.AMEAN, argList);
      if(fname[1].equals("arithmetic_mean")) return new Stats(Stats.Type.AMEAN, argList);
      if(fname[1].equals("geometric_mean")) return new Stats(Stats.Type.GMEAN, argList);
      // Sum skips null and NaN operands, so the sum of 1, NaN and 2 is 3; with no usable operands
      // it is 0.
      if(fname[1].equals("sum")) return new MathBase(fname[1], argList) {
        public Double evaluate() throws EquationException {
          Double sum = 0.0;
          for(ASN arg: args) {
            if(arg != null) {
              Double v = arg.evaluate();
              if(v == null || v.isNaN()) continue;
              sum += v;
            }
          }
          return sum;
        }
      };
      // min and max are quantiles 0 and 1, so they look at the pooled values of every argument.
      if(fname[1].equals("min")) return new Quantile(0.0, argList);
      if(fname[1].equals("max")) return new Quantile(1.0, argList);
      // The first operand is the quantile and the rest are data; for example stats:q(0.95, a, b)
      // builds a Quantile over a and b with a 0.95 node as its quantile.
      if(fname[1].equals("q")) return new Quantile(argList[0], Arrays.copyOfRange(argList, 1, argList.length));
    }
    else if(fname[0].equals("math")) {
      // Constants take no operands; any given are ignored.
      if(fname[1].equals("e")) return new Number(java.lang.Math.E);
      if(fname[1].equals("pi")) return new Number(java.lang.Math.PI);
      if(fname[1].equals("log10")) {
        // Results follow java.lang.Math: a zero operand gives negative infinity and a negative one
        // NaN.
        return new MathBase(1, fname[1], argList) {
          public Double evaluate() throws EquationException {
            return java.lang.Math.log10(args[0].evaluate());
          }
        };
      }
      if(fname[1].equals("ln")) {
        return new MathBase(1, fname[1], argList) {
          public Double evaluate() throws EquationException {
            return java.lang.Math.log(args[0].evaluate());
          }
        };
      }
      if(fname[1].equals("log")) {
        // log(x, b) is the logarithm of x in base b, computed as ln(x)/ln(b); for example log(8,
        // 2) is 3 up to rounding.
        return new MathBase(2, "log", argList) {
          public Double evaluate() throws EquationException {
            return java.lang.Math.log(args[0].evaluate()) /
                   java.lang.Math.log(args[1].evaluate());
          }
        };
      }
      if(fname[1].equals("log")) {
        return new MathBase(2, "log", argList) {
          public Double evaluate() throws EquationException {
            return java.lang.Math.log(args[0].evaluate()) /
                   java.lang.Math.log(args[1].evaluate());
          }
        };
      }
      if(fname[1].equals("abs")) {
        return new MathBase(1, "abs", argList) {
          public Double evaluate() throws EquationException {
            return java.lang.Math.abs(args[0].evaluate().doubleValue());
          }
        };
      }
      if(fname[1].equals("pow")) {
        return new MathBase(2, "pow", argList) {
          public Double evaluate() throws EquationException {
            return java.lang.Math.pow(args[0].evaluate(), args[1].evaluate());
          }
        };
      }
      if(fname[1].equals("exp")) {
        return new MathBase(1, "exp", argList) {
          public Double evaluate() throws EquationException {
            return java.lang.Math.exp(args[0].evaluate());
          }
        };
      }
    }
    throw new EquationSyntaxException("function '" + f + "' not found");
  }

  /**
   * Numeric constant; evaluate returns its stored value.
   */
  public static class Number extends ASN {
    Double value;
    /**
     * Parses decimal text as a Double; malformed text throws NumberFormatException.
     */
    Number(String f) {
      value = new Double(f);
    }
    Number(Double f) {
      value = new Double(f);
    }
    public Double evaluate() { return value; }
  }

  /**
   * Holds a string operand such as a metric name; it has no numeric value, so evaluate returns
   * null, which OP treats as 0 and stats:sum skips.
   */
  public static class Literal extends ASN {
    String value;
    Literal(String f) {
      value = f;
    }
    public String toString() { return value; }
    public Double evaluate() { return null; }
    @Override
    public JSONObject asJSON() throws JSONException {
      return new JSONObject().put("literal", value);
    }
  }

  /**
   * Operand holding a metric UUID; it keeps the base evaluate, which returns NaN.
   */
  public static class UUID extends ASN {
    java.util.UUID value;
    UUID(String f) {
      // A malformed UUID string makes java.util.UUID.fromString throw IllegalArgumentException.
      value = java.util.UUID.fromString(f);
    }
    public String toString() { return value.toString(); }
    public java.util.UUID getUUID() {
      return value;
    }
    @Override
    public JSONObject asJSON() throws JSONException {
      return new JSONObject().put("uuid", value.toString());
    }
  }

  /**
   * Binary operator node whose op code, 2 to 8, selects plus, minus, times, divide, power, lshift
   * or rshift.
   */
  public static class OP extends ASN {
    private int op;
    private ASN left;
    private ASN right;

    OP(int _op, ASN lhs, ASN rhs) {
      op = _op;
      left = lhs;
      right = rhs;
    }

    /**
     * Unlike the function nodes, visits this node first, then the left and right operands.
     */
    public void walk(Walker w) {
      super.walk(w);
      if(left != null) left.walk(w);
      if(right != null) right.walk(w);
    }

    public String opString() {
      switch(op) {
        case 2: return "plus";
        case 3: return "minus";
        case 4: return "times";
        case 5: return "divide";
        case 6: return "power";
        case 7: return "lshift";
        case 8: return "rshift";
        default: return "unknown: " + op;
      }
    }
    
    /**
     * Null and NaN operands count as 0, so NaN plus 5 is 5; an op code outside 2 to 8 gives NaN.
     */
    public Double evaluate() throws EquationException {
      Double lv = left.evaluate();
      if(lv == null) lv = 0.0;
      if(Double.isNaN(lv)) lv = 0.0;
      Double rv = right.evaluate();
      if(rv == null) rv = 0.0;
      if(Double.isNaN(rv)) rv = 0.0;
      switch (op) {
        case 2: return lv + rv;
        case 3: return lv - rv;
        case 4: return lv * rv;
        // Division follows double rules: 1/0 gives infinity and 0/0 gives NaN.
        case 5: return lv / rv;
        case 6: return java.lang.Math.pow(lv,rv);
        case 7: {
          // Shifts truncate both operands to int first: 3.9 lshift 2 is 3 << 2 = 12, and -8.5
          // rshift 1 is -8 >> 1 = -4.
          int li = lv.intValue();
          int ri = rv.intValue();
          return new Double(li << ri);
        }
        case 8: {
          int li = lv.intValue();
          int ri = rv.intValue();
          return new Double(li >> ri);
        }
      }
      return Double.NaN;
    }
    
    /**
     * The right operand is optional in the JSON, but left must be non-null here.
     */
    @Override
    public JSONObject asJSON() throws JSONException {
      JSONObject o = super.asJSON();
      o.put("operand", opString());
      o.put("left", left.asJSON());
      if(right != null) o.put("right", right.asJSON());
      return o;
    }
  }
}
