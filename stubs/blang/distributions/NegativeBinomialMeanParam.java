// Stand-in written for this project, not the outside inference library that the models import.
package blang.distributions;

import blang.core.IntDistribution;
import blang.core.RealVar;

import org.apache.commons.math3.special.Gamma;

public class NegativeBinomialMeanParam {
  /** The negative binomial with this mean and variance mean + overdispersion, i.e. size mean^2 / overdispersion. */
  public static IntDistribution distribution(RealVar mean, RealVar overdispersion) {
    return k -> {
      double m = mean.doubleValue(), o = overdispersion.doubleValue();
      if (k < 0 || !(m > 0 && o > 0)) return Double.NEGATIVE_INFINITY;
      double r = m * m / o;
      return Gamma.logGamma(k + r) - Gamma.logGamma(r) - Gamma.logGamma(k + 1) + r * Math.log(r / (r + m)) + k * Math.log(m / (r + m));
    };
  }
}
