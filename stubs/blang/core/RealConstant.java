// Stand-in written for this project, not the outside inference library that the models import.
package blang.core;

public class RealConstant implements RealVar {
  private final double value;

  public RealConstant(double value) {
    this.value = value;
  }

  @Override public double doubleValue() {
    return value;
  }
}
