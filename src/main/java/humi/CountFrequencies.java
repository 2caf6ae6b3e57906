package humi;

import blang.inits.DesignatedConstructor;

import java.util.Collection;

/**
 * A histogram of positive counts: which distinct counts were seen, how many units had each, and
 * how many units in all.
 */
public interface CountFrequencies {
  Collection<Integer> distinctCounts();

  int frequency(int count);

  int nDataPoints();

  /**
   * Reads pairs count:frequency separated by ';', e.g. "1:12;2:5;7:1" is twelve units with count
   * 1, five with count 2 and one with count 7.
   */
  @DesignatedConstructor
  static CountFrequencies parse(String text) {
    SimpleCountFrequencies result = new SimpleCountFrequencies();
    // split drops trailing empty strings and the blank check skips the others, so "" and
    // "1:2;;3:1" are both accepted.
    for (String pair : text.split(";")) {
      if (pair.isBlank()) continue;
      String[] parts = pair.split(":");
      try {
        // Both numbers are parsed before the length test. So "4" fails here by index, while
        // "1:2:3" parses and then fails the length test.
        int count = Integer.parseInt(parts[0].trim()), frequency = Integer.parseInt(parts[1].trim());
        if (parts.length == 2 && count >= 1 && frequency >= 0) {
          result.add(count, frequency);
          continue;
        }
      } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
        // reported below
      }
      // The pair is quoted exactly as split, untrimmed.
      throw new IllegalArgumentException("Not a count:frequency pair with count at least 1 and frequency at least 0: '" + pair + "'");
    }
    return result;
  }
}
