// Stand-in written for this project, not the outside inference library that the models import.
package blang.types;

import java.util.Objects;

/** A key of a plate; two indices are equal when their plate and key are. */
public class Index<K> {
  public final Plate<K> plate;
  public final K key;

  public Index(Plate<K> plate, K key) {
    this.plate = plate;
    this.key = key;
  }

  @Override public boolean equals(Object other) {
    return other instanceof Index && ((Index<?>) other).plate == plate && Objects.equals(((Index<?>) other).key, key);
  }

  @Override public int hashCode() {
    return Objects.hash(plate, key);
  }

  @Override public String toString() {
    return String.valueOf(key);
  }
}
