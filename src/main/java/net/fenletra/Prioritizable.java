package net.fenletra;

/**
 * An element of a FastPriorityQueue. Elements are Comparable too, so that they can also be kept in
 * sorted sets (CompositeMetric's sets order by compareTo).
 */
public interface Prioritizable extends Comparable {
  /**
   * Compares this element's priority to another's.
   * @param other the other element.
   * @return < 0 if this element comes out of the queue before other, > 0 if after it.
   */
  public int priorityTo(Object other);
}
