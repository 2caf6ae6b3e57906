// Stand-in written for this project, not the outside inference library that the models import.
package blang.types;

import blang.core.RealVar;
import blang.types.internals.RealScalar;

import java.util.ArrayList;
import java.util.List;

public class StaticUtils {
  /** Thrown by invalidParameter(); the runner scores it as log density negative infinity. */
  public static class InvalidParameter extends RuntimeException {
  }

  public static RealScalar latentReal() {
    return new RealScalar();
  }

  public static List<RealVar> latentRealList(int size) {
    List<RealVar> result = new ArrayList<>();
    for (int i = 0; i < size; i++) result.add(new RealScalar());
    return result;
  }

  public static double NEGATIVE_INFINITY() {
    return Double.NEGATIVE_INFINITY;
  }

  public static void invalidParameter() {
    throw new InvalidParameter();
  }
}
