// Stand-in written for this project, not the outside inference library that the models import.
package blang.core;

/** Anything a model lists in its components: a factor, or a model counted through its own components. */
public interface ModelComponent {
}
