// Stand-in written for this project, not the outside inference library that the models import.
package blang.core;

/** A law on the integers. */
public interface IntDistribution {
  /** The log probability of the count, negative infinity outside the support. */
  double logDensity(int count);
}
