package humi;

import blang.core.Factor;
import blang.core.IntDistribution;
import blang.core.RealVar;

import java.util.function.Supplier;

import org.apache.commons.math3.special.Gamma;

/**
 * The factor of one histogram: the number of units is Poisson with mean `mean`, each unit's count
 * is drawn from the distribution, and units with count 0 are not seen.
 */
public class CensoredExchangeableCounts implements Factor {
  private final CountFrequencies frequencies;
  private final Supplier<IntDistribution> distribution;
  private final Supplier<RealVar> mean;

  public CensoredExchangeableCounts(CountFrequencies frequencies, Supplier<IntDistribution> distribution, Supplier<RealVar> mean) {
    this.frequencies = frequencies;
    this.distribution = distribution;
    this.mean = mean;
  }

  @Override
  public double logDensity() {
    IntDistribution counts = distribution.get();
    double m = mean.get().doubleValue();
    // -expm1(log p(0)) keeps 1 - p(0) accurate when p(0) is close to 1, where 1 - exp(...) would
    // round to 0.
    double seen = -Math.expm1(counts.logDensity(0));
    // The negated test also sends a NaN mean or NaN seen to negative infinity. seen = 0 means no
    // unit can ever be seen.
    if (!(m > 0 && seen > 0)) return Double.NEGATIVE_INFINITY;
    int n = frequencies.nDataPoints();
    // Thinning makes the number of seen units Poisson with mean m * seen. For example, m = 4, seen
    // = 0.5 and n = 3 give log(2^3 e^-2 / 3!).
    return logSeenCounts(frequencies, counts, seen) + n * Math.log(m * seen) - m * seen - Gamma.logGamma(n + 1);
  }

  /**
   * The sum over the seen units of log(p(c) / seen), with seen = 1 - p(0) the probability that a
   * unit is seen.
   */
  static double logSeenCounts(CountFrequencies frequencies, IntDistribution counts, double seen) {
    double sum = 0.0;
    // A seen count of probability 0 makes the whole sum negative infinity.
    for (int count : frequencies.distinctCounts()) sum += frequencies.frequency(count) * (counts.logDensity(count) - Math.log(seen));
    return sum;
  }
}
