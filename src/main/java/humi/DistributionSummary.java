package humi;

import blang.core.IntDistribution;
import blang.core.IntVar;
import blang.core.RealVar;
import blang.types.Index;
import blang.types.Plated;

import java.util.function.Supplier;

import org.apache.commons.math3.special.Beta;
import org.apache.commons.math3.special.Gamma;

/**
 * The count distributions of the humi models, each read at the variables' current values on every
 * get(), and the monitors that summarise them.
 */
public class DistributionSummary {

  /** Yule-Simon on 0, 1, 2, ...: p(k) = rho B(k + 1, rho + 1), so that a count of 0 is possible. */
  public static Supplier<IntDistribution> ys(RealVar rho) {
    // rho is read on every logDensity call, so a law taken from get() still follows later changes
    // of rho.
    return () -> k -> ysLog(rho.doubleValue(), k);
  }

  public static Supplier<IntDistribution> poi(RealVar mean) {
    return () -> k -> {
      double m = mean.doubleValue();
      // !(m > 0) also refuses a NaN mean.
      return k < 0 || !(m > 0) ? Double.NEGATIVE_INFINITY : k * Math.log(m) - m - Gamma.logGamma(k + 1);
    };
  }

  /** Beta-negative-binomial: p(k) = Gamma(r + k) / (k! Gamma(r)) B(alpha + r, beta + k) / B(alpha, beta). */
  public static Supplier<IntDistribution> bnb(RealVar r, RealVar alpha, RealVar beta) {
    return () -> k -> bnbLog(r.doubleValue(), alpha.doubleValue(), beta.doubleValue(), k);
  }

  /** pi p1(k) + (1 - pi) p2(k), with Yule-Simon components. */
  public static Supplier<IntDistribution> mixYs(RealVar pi, RealVar rho1, RealVar rho2) {
    return () -> k -> mix(pi.doubleValue(), ysLog(rho1.doubleValue(), k), ysLog(rho2.doubleValue(), k));
  }

  public static Supplier<IntDistribution> mixBnb(RealVar pi, RealVar r1, RealVar alpha1, RealVar beta1, RealVar r2, RealVar alpha2, RealVar beta2) {
    return () -> k -> mix(pi.doubleValue(), bnbLog(r1.doubleValue(), alpha1.doubleValue(), beta1.doubleValue(), k), bnbLog(r2.doubleValue(), alpha2.doubleValue(), beta2.doubleValue(), k));
  }

  private static double ysLog(double rho, int k) {
    // With rho = 1, p(0) = B(1, 2) = 1/2 and p(1) = B(2, 2) = 1/6.
    return k < 0 || !(rho > 0) ? Double.NEGATIVE_INFINITY : Math.log(rho) + Beta.logBeta(k + 1, rho + 1);
  }

  private static double bnbLog(double r, double alpha, double beta, int k) {
    if (k < 0 || !(r > 0 && alpha > 0 && beta > 0)) return Double.NEGATIVE_INFINITY;
    // With r = 2, alpha = beta = 1 and k = 1, this gives 2 * B(3, 2) / B(1, 1) = 2 / 12 = 1/6.
    return Gamma.logGamma(r + k) - Gamma.logGamma(k + 1) - Gamma.logGamma(r) + Beta.logBeta(alpha + r, beta + k) - Beta.logBeta(alpha, beta);
  }

  private static double mix(double pi, double logP1, double logP2) {
    // pi of exactly 0 or 1 is allowed. Its log term is negative infinity, so that component drops
    // out even when its own parameters are invalid.
    if (!(pi >= 0 && pi <= 1)) return Double.NEGATIVE_INFINITY;
    double first = Math.log(pi) + logP1, second = Math.log1p(-pi) + logP2, max = Math.max(first, second);
    // Subtracting the larger term keeps exp from underflowing. When both terms are negative
    // infinity, first - max would be NaN, hence the early return.
    return max == Double.NEGATIVE_INFINITY ? max : max + Math.log(Math.exp(first - max) + Math.exp(second - max));
  }

  /**
   * Registers the monitors of this target and experiment, each a formula over the current
   * dist.get(). The clone numbers take lambda = p1 when p2 is null, and otherwise the mean p1 / p2
   * of a Gamma(shape p1, rate p2).
   */
  public static void registerMonitors(Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
      Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, Index<Integer> target, Index<String> experiment,
      Supplier<IntDistribution> dist, Plated<IntVar> initialPopCounts, RealVar p1, RealVar p2) {
    // The variable is looked up once here, but its value is read at each evaluation.
    IntVar initialPopCount = initialPopCounts.get(target);
    // seen * initial count * lambda, e.g. 0.5 * 10 * (6 / 3) = 10.
    visibleCloneNumbers.get(target, experiment).set(() -> -Math.expm1(dist.get().logDensity(0)) * initialPopCount.intValue()
        * (p2 == null ? p1.doubleValue() : p1.doubleValue() / p2.doubleValue()));
    truncatedMeans.get(target, experiment).set(() -> truncatedMoment(dist.get(), 1));
    truncatedSqMeans.get(target, experiment).set(() -> truncatedMoment(dist.get(), 2));
    winsorizedMeans.get(target, experiment).set(() -> winsorizedMean(dist.get(), 0));
    conditionalWinsorizedMeans.get(target, experiment).set(() -> winsorizedMean(dist.get(), 1));
  }

  /** The mean of k^power under the distribution restricted to the counts 1 to 100 and renormalised. */
  static double truncatedMoment(IntDistribution distribution, int power) {
    double moment = 0.0, total = 0.0;
    // Count 0 and counts above 100 are left out. If they hold all the mass, total is 0 and the
    // result is NaN.
    for (int k = 1; k <= 100; k++) {
      double p = Math.exp(distribution.logDensity(k));
      moment += Math.pow(k, power) * p;
      total += p;
    }
    return moment / total;
  }

  /**
   * The mean of min(k, q), q the 0.95 quantile, under the distribution conditioned on k >= from;
   * NaN when the quantile is not reached by count 10,000.
   */
  static double winsorizedMean(IntDistribution distribution, int from) {
    // For from = 0 the law is taken to sum to 1; for from = 1 it is divided by 1 - p(0) to
    // condition on k >= 1.
    double total = from == 0 ? 1.0 : -Math.expm1(distribution.logDensity(0));
    double cumulative = 0.0, mean = 0.0;
    for (int k = from; k <= 10_000; k++) {
      double p = Math.exp(distribution.logDensity(k)) / total;
      // At the quantile q, all remaining mass 1 - cumulative counts as q, which is min(k, q) for
      // every k >= q. For example, cumulative 0.9 before k = 3 adds 3 * 0.1.
      if (cumulative + p >= 0.95) return mean + k * (1.0 - cumulative);
      cumulative += p;
      mean += k * p;
    }
    return Double.NaN;
  }
}
