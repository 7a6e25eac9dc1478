/*
 * Parses and evaluates Equation strings without starting Ernie. The tests cover operator
 * precedence and left associativity, the JSON tree of a parse, math: and stats: functions, and the
 * strings the constructor must refuse.
 */
package net.fenletra.ernie;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class EquationTest {
  private double eval(String s) throws Exception {
    return new Equation(s).evaluate();
  }

  @Test
  public void precedenceAndGrouping() throws Exception {
    assertEquals(14.0, eval("2 + 3 * 4"), 0);
    assertEquals(20.0, eval("(2 + 3) * 4"), 0);
    // Minus and divide group to the left: (10 - 3) - 2 and (20 / 4) / 2.
    assertEquals(5.0, eval("10 - 3 - 2"), 0);
    assertEquals(2.5, eval("20 / 4 / 2"), 0);
    assertEquals(19.0, eval("3 + 2 ^ 4"), 0);
    // Plus binds tighter than shift: (1 + 1) << 3 is 16.
    assertEquals(16.0, eval("1 + 1 << 3"), 0);
    assertEquals(4.0, eval("17 >> 2"), 0);
    JSONObject tree = new Equation("1 + 2 * 3").asJSON();
    assertEquals("plus", tree.getString("operand"));
    assertEquals("times", tree.getJSONObject("right").getString("operand"));
  }

  @Test
  public void functions() throws Exception {
    assertEquals(8.0, eval("math:pow(2, 3)"), 1e-9);
    assertEquals(3.0, eval("math:log(8, 2)"), 1e-9);
    assertEquals(6.0, eval("stats:sum(1, 2, 3)"), 0);
    assertEquals(7.0, eval("stats:max(4, 7, 1) * math:abs(0 - 1)"), 0);
    assertEquals(3.0, eval("stats:min(stats:max(1, 5), stats:max(2, 3))"), 0);
    assertEquals(2 * Math.PI, eval("math:pi() * 2"), 1e-9);
    // The plain product 1e400 would overflow a double, yet the mean must come out as 1e200.
    assertEquals(1e200, eval("stats:geometric_mean(1e200, 1e200)"), 1e188);
    assertEquals(0.0, eval("stats:stddev(0.1, 0.1, 0.1)"), 0);
  }

  @Test
  public void syntaxErrors() throws Exception {
    // Each string must make the constructor throw EquationSyntaxException, including an unknown
    // function and wrong argument counts.
    for(String bad : new String[] { "2 +", "(1 + 2", "1 + 2)", "1 $ 2", "math:nosuch(1)", "math:pow(1)", "math:abs()" }) {
      try {
        new Equation(bad);
        fail(bad);
      } catch(EquationSyntaxException e) { }
    }
  }
}
