package net.fenletra.ernie;

/**
 * Keeps running sums so that values can be removed again, as in a sliding window.
 */
public class StddevAccum {
  public int count = 0;
  // The product of the positive values, kept as the sum of their logs so it neither overflows nor
  // underflows.
  public Double product = 0.0;
  public Double sum = 0.0;
  public Double sumsq = 0.0;
  public void add(Double n) {
    // Null, NaN and infinite values are ignored, and remove() ignores the same ones, so the sums
    // stay symmetric.
    if(n == null || n.isNaN() || n.isInfinite()) return;
    count++;
    // Only positive values enter the product, but count includes every value.
    if(n > 0) product += Math.log(n); // geometric mean
    sum += n;
    sumsq += n*n;
  }
  public void remove(Double n) {
    if(n == null || n.isNaN() || n.isInfinite()) return;
    count--;
    if(n > 0) product -= Math.log(n); // geometric mean
    sum -= n;
    sumsq -= n*n;
  }
  public Double variance() { Double dev = deviation(); return dev*dev; }
  public Double deviation() {
    double deviation = 0.0;
    if(count > 1) {
      // Sample deviation with n-1. For 2 and 4: (20 - 36/2) / 1 = 2, giving sqrt(2) ≈ 1.414.
      // Rounding can leave equal values a tiny negative difference; it counts as 0.
      return Math.sqrt(Math.max(0.0, (sumsq - sum*sum/count)/(count-1)));
    }
    return 0.0;
  }
  public Double mean() {
    // With count 0 this is 0.0/0, which is NaN.
    return sum/count;
  }
  public Double geometric_mean() {
    return Math.pow(Math.E, product/count);
  }
}
