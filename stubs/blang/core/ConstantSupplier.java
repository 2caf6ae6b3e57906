// Stand-in written for this project, not the outside inference library that the models import.
package blang.core;

import java.util.function.Supplier;

public class ConstantSupplier<T> implements Supplier<T> {
  private final T value;

  public ConstantSupplier(T value) {
    this.value = value;
  }

  @Override public T get() {
    return value;
  }
}
