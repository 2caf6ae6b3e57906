// Stand-in written for this project, not the outside inference library that the models import.
package blang.core;

/** Uses a model as a distribution over its realization: its log density is the sum of the model's factors. */
public class DistributionAdaptor<T> implements Distribution<T> {
  private final UnivariateModel<T> model;

  public DistributionAdaptor(UnivariateModel<T> model) {
    this.model = model;
  }

  @Override public double logDensity() {
    double sum = 0.0;
    for (Factor factor : Model.factors(model)) sum += factor.logDensity();
    return sum;
  }
}
