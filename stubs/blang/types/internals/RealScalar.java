// Stand-in written for this project, not the outside inference library that the models import.
package blang.types.internals;

import blang.core.RealVar;

/** A latent real whose value the sampler sets. */
public class RealScalar implements RealVar {
  private double value;

  @Override public double doubleValue() {
    return value;
  }

  public void set(double value) {
    this.value = value;
  }
}
