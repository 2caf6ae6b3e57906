/*
 * Checks the count laws against probabilities worked by hand and checks that parameters out of
 * range score negative infinity. The five monitor formulas are traced through a small law with a
 * known quantile, and a second registration shows them replaced. A last test runs the BNB program
 * and compares two written monitors with the same formulas applied directly.
 */
package humi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blang.core.IntDistribution;
import blang.core.IntVar;
import blang.core.RealConstant;
import blang.io.GlobalDataSource;
import blang.types.Index;
import blang.types.Plate;
import blang.types.Plated;
import blang.types.internals.IntScalar;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistributionSummaryTest {
  private static RealConstant c(double value) {
    return new RealConstant(value);
  }

  /**
   * Turns a log density back into a probability so the asserts read as plain fractions.
   */
  private static double p(Supplier<IntDistribution> distribution, int k) {
    return Math.exp(distribution.get().logDensity(k));
  }

  @Test
  void lawsGiveTheirKnownProbabilities() {
    // Yule-Simon with rho 1 and BNB with r = alpha = beta = 1 both give p(k) = 1 / ((k + 1)(k + 2)).
    assertEquals(0.5, p(DistributionSummary.ys(c(1.0)), 0), 1e-12);
    assertEquals(1.0 / 6, p(DistributionSummary.ys(c(1.0)), 1), 1e-12);
    // rho = 2 at k = 0: 2 B(1, 3) = 2 / 3.
    assertEquals(2.0 / 3, p(DistributionSummary.ys(c(2.0)), 0), 1e-12);
    assertEquals(1.0 / 12, p(DistributionSummary.bnb(c(1.0), c(1.0), c(1.0)), 2), 1e-12);
    // r = 2, alpha = 1, beta = 1: p(1) = 2 B(3, 2) / B(1, 1) = 1 / 6.
    assertEquals(1.0 / 6, p(DistributionSummary.bnb(c(2.0), c(1.0), c(1.0)), 1), 1e-12);
    // Poisson mean 2 at k = 1: log 2 - 2 - log Gamma(2) gives 2 e^-2.
    assertEquals(2 * Math.exp(-2), p(DistributionSummary.poi(c(2.0)), 1), 1e-12);
    // Weights 0.25 and 0.75 on the two Yule-Simon p(0) values, 1/2 and 2/3.
    assertEquals(0.25 * 0.5 + 0.75 * 2.0 / 3, p(DistributionSummary.mixYs(c(0.25), c(1.0), c(2.0)), 0), 1e-12);
    assertEquals(0.5 / 6 + 0.5 / 6, p(DistributionSummary.mixBnb(c(0.5), c(1.0), c(1.0), c(1.0), c(2.0), c(1.0), c(1.0)), 1), 1e-12);
    // With pi = 1 the second term is log1p(-1) plus minus infinity, so the invalid rho2 drops out
    // and only the first component counts.
    assertEquals(0.5, p(DistributionSummary.mixYs(c(1.0), c(1.0), c(-1.0)), 0), 1e-12);
  }

  @Test
  void parametersOutOfRangeScoreNegativeInfinity() {
    List<Supplier<IntDistribution>> invalid = List.of(DistributionSummary.ys(c(0.0)), DistributionSummary.poi(c(-1.0)),
        DistributionSummary.bnb(c(0.0), c(1.0), c(1.0)), DistributionSummary.bnb(c(1.0), c(-1.0), c(1.0)), DistributionSummary.bnb(c(1.0), c(1.0), c(0.0)),
        DistributionSummary.mixYs(c(1.5), c(1.0), c(1.0)), DistributionSummary.mixBnb(c(-0.1), c(1.0), c(1.0), c(1.0), c(1.0), c(1.0), c(1.0)));
    // Each law breaks one guard: a rho, mean or BNB parameter that is not positive, or a mixture
    // weight outside [0, 1].
    for (Supplier<IntDistribution> distribution : invalid) assertEquals(Double.NEGATIVE_INFINITY, distribution.get().logDensity(1));
    // Negative counts lie outside the support even with valid parameters.
    assertEquals(Double.NEGATIVE_INFINITY, DistributionSummary.ys(c(1.0)).get().logDensity(-1));
  }

  @Test
  void monitorsFollowTheirFormulas() {
    GlobalDataSource data = new GlobalDataSource();
    Index<Integer> target = new Index<>(new Plate<>("targets", Integer.class, data), 1);
    Index<String> experiment = new Index<>(new Plate<>("experiments", String.class, data), "x");
    Plated<IntVar> initialPopCounts = new Plated<>("initialPopCounts", IntVar.class, data);
    ((IntScalar) initialPopCounts.get(target)).set(10);
    List<Plated<Monitor>> monitors = List.of(new Plated<>("a", Monitor.class, data), new Plated<>("b", Monitor.class, data),
        new Plated<>("c", Monitor.class, data), new Plated<>("d", Monitor.class, data), new Plated<>("e", Monitor.class, data));
    // Cumulative 0.5, 0.8, 0.9, 0.98, 1: the 0.95 quantile is 3; given k >= 1 the law is 0.6, 0.2, 0.16, 0.04, quantile 3.
    Map<Integer, Double> law = Map.of(0, 0.5, 1, 0.3, 2, 0.1, 3, 0.08, 10, 0.02);
    IntDistribution distribution = k -> Math.log(law.getOrDefault(k, 0.0));
    DistributionSummary.registerMonitors(monitors.get(0), monitors.get(1), monitors.get(2), monitors.get(3), monitors.get(4), target, experiment,
        () -> distribution, initialPopCounts, c(2.0), null);
    // Traced: visible 0.5 * 10 * 2; both truncated moments divide by p(1..100) = 0.5; from 0 the
    // cumulative reaches 0.98 at k = 3, giving 0.5 + 3 * 0.1; given k >= 1 it reaches 0.96 at k =
    // 3, giving 1.0 + 3 * 0.2.
    double[] expected = {0.5 * 10 * 2.0, (0.3 + 0.2 + 0.24 + 0.2) / 0.5, (0.3 + 0.4 + 0.72 + 2.0) / 0.5, 0.3 + 0.2 + 3 * 0.1, 0.6 + 0.4 + 3 * 0.2};
    for (int i = 0; i < 5; i++) assertEquals(expected[i], monitors.get(i).get(experiment, target).doubleValue(), 1e-12);

    // A later registration replaces the formulas: here a Gamma(6, 3) lambda, of mean 2, and a law whose quantile is never reached.
    DistributionSummary.registerMonitors(monitors.get(0), monitors.get(1), monitors.get(2), monitors.get(3), monitors.get(4), target, experiment,
        () -> k -> Math.log(k == 0 ? 0.5 : 0.0), initialPopCounts, c(6.0), c(3.0));
    // (1 - 0.5) * 10 * 6 / 3 = 10.
    assertEquals(10.0, monitors.get(0).get(target, experiment).doubleValue(), 1e-12);
    // The cumulative stays at 0.5 up to count 10,000, so the mean is NaN; JUnit compares doubles
    // by their bits, so NaN equals NaN.
    assertEquals(Double.NaN, monitors.get(3).get(target, experiment).doubleValue());
  }

  @Test
  void bnbWritesEachMonitorUnderItsOwnName(@TempDir Path dir) throws Exception {
    // Each written file is matched with its own formula, power 2 for truncatedSqMeans and from 0
    // for winsorizedMeans, so files written under each other's names would differ.
    ProgramsTest.run("humi.models.BNB", dir, "--model.data.source", "src/test/resources/counts-fixed.csv", "--nScans", "1");
    // Target 1 of counts-fixed.csv has r 2, alpha 3, beta 1.5.
    IntDistribution law = DistributionSummary.bnb(c(2.0), c(3.0), c(1.5)).get();
    assertEquals(DistributionSummary.truncatedMoment(law, 2), ProgramsTest.mean(dir, "truncatedSqMeans", row -> row.get("targets").equals("1")), 1e-9);
    assertEquals(DistributionSummary.winsorizedMean(law, 0), ProgramsTest.mean(dir, "winsorizedMeans", row -> row.get("targets").equals("1")), 1e-9);
  }
}
