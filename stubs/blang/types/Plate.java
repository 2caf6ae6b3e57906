// Stand-in written for this project, not the outside inference library that the models import.
package blang.types;

import blang.io.GlobalDataSource;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** The distinct values of the data column named after the plate, in order of first appearance. */
public class Plate<K> {
  public final String name;
  private final Class<K> keyType;
  private final GlobalDataSource data;

  public Plate(String name, Class<K> keyType, GlobalDataSource data) {
    this.name = name;
    this.keyType = keyType;
    this.data = data;
  }

  /** The keys on the rows where each parent's plate column holds the parent's key. */
  public Collection<Index<K>> indices(Index<?>... parents) {
    if (!data.hasColumn(name)) throw new IllegalArgumentException("The data has no column '" + name + "' for the plate " + name);
    Collection<Index<K>> result = new LinkedHashSet<>();
    for (Map<String, String> row : data.rows()) {
      if (matches(row, List.of(parents)) && !GlobalDataSource.isNA(row.get(name))) result.add(index(row));
    }
    return result;
  }

  /** The index of this plate that the row holds in the plate's column. */
  public Index<K> index(Map<String, String> row) {
    return new Index<>(this, parse(row.get(name)));
  }

  private K parse(String cell) {
    try {
      return keyType.cast(keyType == Integer.class ? Integer.valueOf(cell) : cell);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Malformed value '" + cell + "' in column '" + name + "'");
    }
  }

  /** True when the row's plate column of every index holds the index's key. */
  static boolean matches(Map<String, String> row, List<Index<?>> indices) {
    for (Index<?> index : indices) {
      String cell = row.get(index.plate.name);
      if (GlobalDataSource.isNA(cell) || !index.plate.parse(cell).equals(index.key)) return false;
    }
    return true;
  }
}
