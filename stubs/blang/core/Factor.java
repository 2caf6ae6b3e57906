// Stand-in written for this project, not the outside inference library that the models import.
package blang.core;

import org.apache.commons.math3.random.RandomGenerator;

/** A component that scores the current values of the variables it reaches. */
public interface Factor extends ModelComponent {
  double logDensity();

  /** Draws the factor's realization when it is latent; the runner uses it to start the sampler. */
  default void generate(RandomGenerator random) {
  }
}
