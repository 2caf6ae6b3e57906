package humi;

import blang.core.RealVar;

import java.util.function.DoubleSupplier;

/**
 * A derived real written with the samples: its value is its formula at the variables' current
 * values. It is NaN until registerMonitors gives it a formula.
 */
public class Monitor implements RealVar {
  private DoubleSupplier formula = () -> Double.NaN;

  /** Gives the monitor its formula, replacing any earlier one. */
  public void set(DoubleSupplier formula) {
    this.formula = formula;
  }

  @Override
  public double doubleValue() {
    // Nothing is cached; the formula runs on every call.
    return formula.getAsDouble();
  }

  @Override
  public String toString() {
    return Double.toString(doubleValue());
  }
}
