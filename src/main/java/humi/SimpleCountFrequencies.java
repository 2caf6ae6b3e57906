/*
 * Keeps a histogram as a sorted map from count to number of units, with a running total of units
 * beside it.
 */
package humi;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

public class SimpleCountFrequencies implements CountFrequencies {
  private final SortedMap<Integer, Integer> frequencies = new TreeMap<>();
  private int nDataPoints = 0;

  /** Adds this many units with this count. */
  public void add(int count, int frequency) {
    // A repeated count adds to its frequency: add(3, 2) then add(3, 1) leaves frequency(3) at 3.
    frequencies.merge(count, frequency, Integer::sum);
    nDataPoints += frequency;
  }

  @Override
  public Collection<Integer> distinctCounts() {
    return frequencies.keySet();
  }

  @Override
  public int frequency(int count) {
    return frequencies.getOrDefault(count, 0);
  }

  @Override
  public int nDataPoints() {
    return nDataPoints;
  }
}
