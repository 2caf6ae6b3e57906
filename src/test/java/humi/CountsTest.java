/*
 * Checks histogram parsing, then scores both censored factors against values worked by hand from a
 * three-point law and a three-unit histogram, and checks that each guard sends the score to
 * negative infinity.
 */
package humi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blang.core.IntConstant;
import blang.core.IntDistribution;
import blang.core.RealConstant;

import java.util.List;

import org.junit.jupiter.api.Test;

class CountsTest {
  /** p(0) = 0.5, p(1) = 0.25, p(3) = 0.25: half of the units are unseen. */
  private static final IntDistribution HALF_SEEN = k -> Math.log(k == 0 ? 0.5 : k == 1 || k == 3 ? 0.25 : 0.0);
  /** Two units with count 1 and one with count 3. */
  private static final CountFrequencies HISTOGRAM = CountFrequencies.parse("1:2;3:1");

  /**
   * Constant suppliers make logDensity read these fixed values in place of current variable
   * values.
   */
  private static double censored(CountFrequencies histogram, IntDistribution counts, double mean) {
    return new CensoredExchangeableCounts(histogram, () -> counts, () -> new RealConstant(mean)).logDensity();
  }

  private static double marginalized(CountFrequencies histogram, IntDistribution counts, double shape, double rate, int initialPopCount) {
    return new MarginalizedGammaCensoredCounts(histogram, () -> counts, () -> new RealConstant(shape), () -> new RealConstant(rate), () -> new IntConstant(initialPopCount)).logDensity();
  }

  @Test
  void parsesHistograms() {
    CountFrequencies histogram = CountFrequencies.parse("1:12;2:5;7:1");
    // Counts come back in increasing order because they are a sorted map's keys; 12 + 5 + 1 gives
    // 18 units.
    assertEquals(List.of(1, 2, 7), List.copyOf(histogram.distinctCounts()));
    assertEquals(5, histogram.frequency(2));
    assertEquals(18, histogram.nDataPoints());
    // An empty string splits into one blank piece, which is skipped.
    assertEquals(0, CountFrequencies.parse("").nDataPoints());
  }

  @Test
  void refusesMalformedPairsQuotingThem() {
    // Each pair fails one check: not a number, count 0, negative frequency, three parts, or no
    // frequency, which indexes past the split.
    for (String pair : List.of("x:2", "0:3", "2:-1", "1:2:3", "4")) {
      // The valid first pair is accepted, so the error must come from the bad pair and quote it.
      IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> CountFrequencies.parse("1:5;" + pair));
      assertTrue(error.getMessage().contains("'" + pair + "'"), error.getMessage());
    }
  }

  @Test
  void censoredCountsMatchTheHandValue() {
    // Seen units: 3 log(0.25 / 0.5); their number: Poisson(3; 4 * 0.5) = 8 e^-2 / 6.
    assertEquals(3 * Math.log(0.5) + Math.log(8.0 / 6.0) - 2.0, censored(HISTOGRAM, HALF_SEEN, 4.0), 1e-12);
  }

  /**
   * With n = 0 the n log term is skipped, so c = 0 gives no 0 times log 0 and the empty case sums
   * to exactly 0.
   */
  @Test
  void marginalizedCountsMatchTheHandValue() {
    // a = 2, b = 1, c q = 2: P(N = 3) = Gamma(5) / (Gamma(2) 3!) (1/3)^2 (2/3)^3 = 32 / 243.
    assertEquals(3 * Math.log(0.5) + Math.log(32.0 / 243.0), marginalized(HISTOGRAM, HALF_SEEN, 2.0, 1.0, 4), 1e-12);
    // No initial population and no unit seen is certain.
    assertEquals(0.0, marginalized(new SimpleCountFrequencies(), HALF_SEEN, 2.0, 1.0, 0), 1e-12);
  }

  @Test
  void impossibleCountsScoreNegativeInfinity() {
    IntDistribution allUnseen = k -> k == 0 ? 0.0 : Double.NEGATIVE_INFINITY;
    CountFrequencies unlikely = CountFrequencies.parse("2:1");
    double minus = Double.NEGATIVE_INFINITY;
    // Mean 0 fails m > 0; allUnseen has p(0) = 1, so seen = 0; count 2 has probability 0 under
    // HALF_SEEN, so logSeenCounts is already minus infinity.
    assertEquals(minus, censored(HISTOGRAM, HALF_SEEN, 0.0));
    assertEquals(minus, censored(HISTOGRAM, allUnseen, 4.0));
    assertEquals(minus, censored(unlikely, HALF_SEEN, 4.0));
    // Shape, rate and initial population each break their own guard before the same two cases
    // repeat.
    assertEquals(minus, marginalized(HISTOGRAM, HALF_SEEN, 0.0, 1.0, 4));
    assertEquals(minus, marginalized(HISTOGRAM, HALF_SEEN, 2.0, 0.0, 4));
    assertEquals(minus, marginalized(HISTOGRAM, HALF_SEEN, 2.0, 1.0, -1));
    assertEquals(minus, marginalized(HISTOGRAM, allUnseen, 2.0, 1.0, 4));
    assertEquals(minus, marginalized(unlikely, HALF_SEEN, 2.0, 1.0, 4));
  }
}
