// Stand-in written for this project, not the outside inference library that the models import.
package blang.core;

public class BlangExtensions {
  public static boolean operator_equals(IntVar variable, Integer value) {
    return value != null && variable.intValue() == value;
  }

  public static boolean operator_equals(IntVar first, IntVar second) {
    return first.intValue() == second.intValue();
  }
}
