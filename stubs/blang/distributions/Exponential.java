// Stand-in written for this project, not the outside inference library that the models import.
package blang.distributions;

import blang.core.Factor;
import blang.core.RealVar;
import blang.types.internals.RealScalar;

import java.util.function.Supplier;

import org.apache.commons.math3.distribution.ExponentialDistribution;
import org.apache.commons.math3.random.RandomGenerator;

/** The exponential law with the given rate: rate 0.01 gives mean 100. */
public class Exponential implements Factor {
  private final RealVar realization;
  private final Supplier<RealVar> rate;

  public Exponential(RealVar realization, Supplier<RealVar> rate) {
    this.realization = realization;
    this.rate = rate;
  }

  @Override public double logDensity() {
    double x = realization.doubleValue(), r = rate.get().doubleValue();
    return x >= 0 && r > 0 ? Math.log(r) - r * x : Double.NEGATIVE_INFINITY;
  }

  @Override public void generate(RandomGenerator random) {
    double mean = 1.0 / rate.get().doubleValue();
    if (realization instanceof RealScalar) ((RealScalar) realization).set(new ExponentialDistribution(random, mean).sample());
  }
}
