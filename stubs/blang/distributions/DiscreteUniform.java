// Stand-in written for this project, not the outside inference library that the models import.
package blang.distributions;

import blang.core.Factor;
import blang.core.IntVar;
import blang.types.internals.IntScalar;

import java.util.function.Supplier;

import org.apache.commons.math3.random.RandomGenerator;

public class DiscreteUniform implements Factor {
  private final IntVar realization;
  private final Supplier<IntVar> minInclusive;
  private final Supplier<IntVar> maxExclusive;

  public DiscreteUniform(IntVar realization, Supplier<IntVar> minInclusive, Supplier<IntVar> maxExclusive) {
    this.realization = realization;
    this.minInclusive = minInclusive;
    this.maxExclusive = maxExclusive;
  }

  @Override public double logDensity() {
    int x = realization.intValue(), a = minInclusive.get().intValue(), b = maxExclusive.get().intValue();
    // When maxExclusive is not above minInclusive this gives negative infinity, while Blang's
    // DiscreteUniform reports an invalid parameter instead.
    return a <= x && x < b ? -Math.log(b - a) : Double.NEGATIVE_INFINITY;
  }

  @Override public void generate(RandomGenerator random) {
    int a = minInclusive.get().intValue(), b = maxExclusive.get().intValue();
    if (realization instanceof IntScalar) ((IntScalar) realization).set(a + random.nextInt(b - a));
  }
}
