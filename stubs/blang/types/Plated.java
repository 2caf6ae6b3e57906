// Stand-in written for this project, not the outside inference library that the models import.
package blang.types;

import blang.core.IntVar;
import blang.core.RealVar;
import blang.io.GlobalDataSource;
import blang.types.internals.IntScalar;
import blang.types.internals.RealScalar;

import ca.ubc.stat.blang.StaticJavaUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values indexed by plates, read from the data column named after the Plated where the matching row has a value,
 * otherwise new latent variables (or, for other types, made through the no-arg constructor).
 */
public class Plated<T> {
  public final String name;
  public final Class<?> type;
  private final GlobalDataSource data;
  private final Map<List<Index<?>>, T> entries = new LinkedHashMap<>();

  public Plated(String name, Class<?> type, GlobalDataSource data) {
    this.name = name;
    this.type = type;
    this.data = data;
  }

  /** The same object every time for the same indices, in any order. */
  public T get(Index<?>... indices) {
    List<Index<?>> key = new ArrayList<>(List.of(indices));
    key.sort(Comparator.comparing(index -> index.plate.name));
    return entries.computeIfAbsent(key, this::make);
  }

  /** The entries made so far, each under its indices sorted by plate name. */
  public Map<List<Index<?>>, T> entries() {
    return entries;
  }

  @SuppressWarnings("unchecked")
  private T make(List<Index<?>> indices) {
    if (data.hasColumn(name)) {
      for (Map<String, String> row : data.rows()) {
        if (!Plate.matches(row, indices)) continue;
        String cell = row.get(name);
        if (!GlobalDataSource.isNA(cell)) return (T) StaticJavaUtils.parse(type, cell, "column '" + name + "'");
        break;
      }
    }
    if (type == RealVar.class) return (T) new RealScalar();
    if (type == IntVar.class) return (T) new IntScalar();
    try {
      return (T) type.getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("No value in column '" + name + "' for " + indices + ", and no way to make a " + type.getSimpleName());
    }
  }
}
