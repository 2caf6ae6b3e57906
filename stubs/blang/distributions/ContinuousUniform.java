// Stand-in written for this project, not the outside inference library that the models import.
package blang.distributions;

import blang.core.Factor;
import blang.core.RealVar;
import blang.types.internals.RealScalar;

import java.util.function.Supplier;

import org.apache.commons.math3.random.RandomGenerator;

public class ContinuousUniform implements Factor {
  private final RealVar realization;
  private final Supplier<RealVar> min;
  private final Supplier<RealVar> max;

  public ContinuousUniform(RealVar realization, Supplier<RealVar> min, Supplier<RealVar> max) {
    this.realization = realization;
    this.min = min;
    this.max = max;
  }

  @Override public double logDensity() {
    double x = realization.doubleValue(), a = min.get().doubleValue(), b = max.get().doubleValue();
    // A reversed or empty range gives negative infinity here, while Blang's ContinuousUniform
    // reports an invalid parameter instead.
    return a < b && a <= x && x <= b ? -Math.log(b - a) : Double.NEGATIVE_INFINITY;
  }

  @Override public void generate(RandomGenerator random) {
    double a = min.get().doubleValue(), b = max.get().doubleValue();
    if (realization instanceof RealScalar) ((RealScalar) realization).set(a + random.nextDouble() * (b - a));
  }
}
