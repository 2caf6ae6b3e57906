// Stand-in written for this project, not the outside inference library that the models import.
package blang.distributions;

import blang.core.Factor;
import blang.core.RealVar;
import blang.types.internals.RealScalar;

import java.util.function.Supplier;

import org.apache.commons.math3.distribution.GammaDistribution;
import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.special.Gamma;

/** The gamma law with the given mean and variance: shape mean^2 / variance, rate mean / variance. */
public class GammaMeanParam implements Factor {
  private final RealVar realization;
  private final Supplier<RealVar> mean;
  private final Supplier<RealVar> variance;

  public GammaMeanParam(RealVar realization, Supplier<RealVar> mean, Supplier<RealVar> variance) {
    this.realization = realization;
    this.mean = mean;
    this.variance = variance;
  }

  @Override public double logDensity() {
    double x = realization.doubleValue(), m = mean.get().doubleValue(), v = variance.get().doubleValue();
    if (!(x > 0 && m > 0 && v > 0)) return Double.NEGATIVE_INFINITY;
    double shape = m * m / v, rate = m / v;
    return shape * Math.log(rate) - Gamma.logGamma(shape) + (shape - 1) * Math.log(x) - rate * x;
  }

  @Override public void generate(RandomGenerator random) {
    double m = mean.get().doubleValue(), v = variance.get().doubleValue();
    if (realization instanceof RealScalar) ((RealScalar) realization).set(new GammaDistribution(random, m * m / v, v / m).sample());
  }
}
