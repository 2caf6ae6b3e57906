// Stand-in written for this project, not the outside inference library that the models import.
package blang.core;

public class IntConstant implements IntVar {
  private final int value;

  public IntConstant(int value) {
    this.value = value;
  }

  @Override public int intValue() {
    return value;
  }
}
