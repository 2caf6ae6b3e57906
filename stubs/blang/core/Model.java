// Stand-in written for this project, not the outside inference library that the models import.
package blang.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface Model extends ModelComponent {
  Collection<ModelComponent> components();

  /** The factors of the model, with a component that is itself a model counted through its own components. */
  static List<Factor> factors(Model model) {
    List<Factor> result = new ArrayList<>();
    for (ModelComponent component : model.components()) {
      if (component instanceof Factor) result.add((Factor) component);
      else if (component instanceof Model) result.addAll(factors((Model) component));
    }
    return result;
  }
}
