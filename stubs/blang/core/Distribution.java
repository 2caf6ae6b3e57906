// Stand-in written for this project, not the outside inference library that the models import.
package blang.core;

/** A factor over one realization, which another model can add to its components. */
public interface Distribution<T> extends Factor {
}
