// Stand-in written for this project, not the outside inference library that the models import.
package blang.distributions;

import blang.core.Factor;
import blang.core.RealVar;

import java.util.function.Supplier;

/** A factor whose log density is the supplied value. */
public class LogPotential implements Factor {
  private final Supplier<RealVar> value;

  public LogPotential(Supplier<RealVar> value) {
    this.value = value;
  }

  @Override public double logDensity() {
    return value.get().doubleValue();
  }
}
