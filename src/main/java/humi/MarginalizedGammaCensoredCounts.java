package humi;

import blang.core.Factor;
import blang.core.IntDistribution;
import blang.core.IntVar;
import blang.core.RealVar;

import java.util.function.Supplier;

import org.apache.commons.math3.special.Gamma;

/**
 * As CensoredExchangeableCounts, but the Poisson mean of the number of units is lambda times the
 * initial population count, with lambda ~ Gamma(shape, rate) integrated out, so the number of
 * seen units is negative binomial.
 */
public class MarginalizedGammaCensoredCounts implements Factor {
  private final CountFrequencies frequencies;
  private final Supplier<IntDistribution> distribution;
  private final Supplier<RealVar> shape;
  private final Supplier<RealVar> rate;
  private final Supplier<IntVar> initialPopCount;

  public MarginalizedGammaCensoredCounts(CountFrequencies frequencies, Supplier<IntDistribution> distribution, Supplier<RealVar> shape, Supplier<RealVar> rate, Supplier<IntVar> initialPopCount) {
    this.frequencies = frequencies;
    this.distribution = distribution;
    this.shape = shape;
    this.rate = rate;
    this.initialPopCount = initialPopCount;
  }

  @Override
  public double logDensity() {
    IntDistribution counts = distribution.get();
    double a = shape.get().doubleValue(), b = rate.get().doubleValue(), c = initialPopCount.get().intValue();
    double seen = -Math.expm1(counts.logDensity(0));
    // c = 0 is allowed; the expected number of seen units is then 0.
    if (!(a > 0 && b > 0 && c >= 0 && seen > 0)) return Double.NEGATIVE_INFINITY;
    int n = frequencies.nDataPoints();
    double scaled = c * seen;
    // Negative binomial P(N = n) with s = c * seen. For example, a = 2, b = 1, s = 2 and n = 3
    // give 24 / 6 * (1/3)^2 * (2/3)^3 = 32/243. The n == 0 branch avoids 0 * log 0 = NaN when s =
    // 0.
    double logN = Gamma.logGamma(a + n) - Gamma.logGamma(a) - Gamma.logGamma(n + 1) + a * Math.log(b / (b + scaled))
        + (n == 0 ? 0.0 : n * Math.log(scaled / (b + scaled)));
    return CensoredExchangeableCounts.logSeenCounts(frequencies, counts, seen) + logN;
  }
}
