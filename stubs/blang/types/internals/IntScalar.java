// Stand-in written for this project, not the outside inference library that the models import.
package blang.types.internals;

import blang.core.IntVar;

/** A latent int whose value the sampler sets. */
public class IntScalar implements IntVar {
  private int value;

  @Override public int intValue() {
    return value;
  }

  public void set(int value) {
    this.value = value;
  }
}
