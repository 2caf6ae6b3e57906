// Stand-in written for this project, not the outside inference library that the models import.
package blang.core;

public interface IntVar {
  int intValue();
}
