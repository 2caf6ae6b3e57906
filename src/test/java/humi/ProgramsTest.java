/*
 * Runs whole programs through their main methods into temporary folders, then reads back the CSV
 * files under samples/ and checks them against the input data. run writes the output, read turns a
 * file into rows keyed by header, and mean, from and share filter those rows and average their
 * value column. The humi tests judge results loosely, by thresholds over late samples, and check
 * that each monitor is written for exactly the (target, experiment) pairs of the data.
 */
package humi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brarorio.CB;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs each program as its user does, through its main, and checks what it wrote against its data. */
class ProgramsTest {
  private static final Path COPY_NUMBERS = Path.of("src/test/resources/copy-numbers.csv");
  private static final Path COUNTS = Path.of("src/test/resources/counts.csv");
  private static final String[] MONITORS = {"visibleCloneNumbers", "truncatedMeans", "truncatedSqMeans", "winsorizedMeans", "conditionalWinsorizedMeans"};

  /**
   * --output goes after the caller's arguments; the array is cast to Object so that invoke passes
   * it as main's single argument and does not spread it as varargs.
   */
  static void run(String program, Path output, String... args) throws Exception {
    String[] all = Stream.concat(Stream.of(args), Stream.of("--output", output.toString())).toArray(String[]::new);
    Class.forName(program).getMethod("main", String[].class).invoke(null, (Object) all);
  }

  /**
   * Splits on bare commas with no quoting and uses the first line as header; each row keeps header
   * order.
   */
  static List<Map<String, String>> read(Path csv) throws IOException {
    List<String> lines = Files.readAllLines(csv);
    String[] header = lines.get(0).split(",");
    List<Map<String, String>> rows = new ArrayList<>();
    for (String line : lines.subList(1, lines.size())) {
      String[] cells = line.split(",");
      Map<String, String> row = new LinkedHashMap<>();
      for (int i = 0; i < header.length; i++) row.put(header[i], cells[i]);
      rows.add(row);
    }
    return rows;
  }

  static double mean(Path output, String field, Predicate<Map<String, String>> which) throws IOException {
    // orElseThrow makes a field with no matching rows fail the test; it never averages to zero.
    return read(output.resolve("samples/" + field + ".csv")).stream().filter(which).mapToDouble(row -> Double.parseDouble(row.get("value"))).average().orElseThrow();
  }

  /**
   * Keeps rows whose sample index is at least this one, so the tests judge only the later part of
   * a run.
   */
  private static Predicate<Map<String, String>> from(int sample) {
    return row -> Integer.parseInt(row.get("sample")) >= sample;
  }

  /** The share of the rows picked by which whose value is this one. */
  private static double share(List<Map<String, String>> rows, Predicate<Map<String, String>> which, String value) {
    // Averages 1 for a match and 0 otherwise, e.g. 3 matching rows out of 4 give 0.75.
    return rows.stream().filter(which).mapToDouble(row -> row.get("value").equals(value) ? 1 : 0).average().orElseThrow();
  }

  @Test
  void copyNumbersFollowTheReadLevels(@TempDir Path output) throws Exception {
    run("brarorio.CB", output, "--model.data", COPY_NUMBERS.toString(), "--nScans", "300");
    // Only samples 150 onward of the 300 scans are judged.
    List<Map<String, String>> late = read(output.resolve("samples/copyNumbers.csv")).stream().filter(from(150)).collect(Collectors.toList());
    for (Map<String, String> position : read(COPY_NUMBERS)) {
      // A normalized read count above 3 is expected at level 4; anything else is expected at level
      // 2.
      String level = Double.parseDouble(position.get("normalizedReadCounts")) > 3 ? "4" : "2";
      double atLevel = share(late, row -> row.get("chromosomes").equals(position.get("chromosomes")) && row.get("positions").equals(position.get("positions")), level);
      // The expected level must hold in more than half of the late samples at that chromosome and
      // position.
      assertTrue(atLevel > 0.5, position + " " + atLevel);
    }
    assertTrue(mean(output, "sticky", from(150)) >= 0.99);
  }

  @Test
  void verticalWritesTheReadCountsItRead(@TempDir Path output) throws Exception {
    run("brarorio.Vertical", output, "--model.data", COPY_NUMBERS.toString(), "--nScans", "2");
    // Only sample 1 is compared, keyed by chromosome:position.
    Map<String, Double> written = new HashMap<>();
    for (Map<String, String> row : read(output.resolve("samples/readCounts.csv")))
      if (row.get("sample").equals("1")) written.put(row.get("chromosomes") + ":" + row.get("positions"), Double.parseDouble(row.get("value")));
    // toMap throws if two rows share a key, so each chromosome and position must appear once in
    // the data.
    Map<String, Double> data = read(COPY_NUMBERS).stream().collect(Collectors.toMap(row -> row.get("chromosomes") + ":" + row.get("positions"), row -> Double.parseDouble(row.get("readCounts"))));
    assertEquals(data, written);
  }

  @Test
  void singleGuideMeanGrowsWithTheCounts(@TempDir Path output) throws Exception {
    run("humi.SingleGuide", output.resolve("small"), "--model.frequencies", "1:12;2:5;3:2;7:1", "--nScans", "400");
    run("humi.SingleGuide", output.resolve("large"), "--model.frequencies", "4:12;6:5;9:2;20:1", "--nScans", "400");
    double small = mean(output.resolve("small"), "mean", from(200)), large = mean(output.resolve("large"), "mean", from(200));
    // Both means are taken from sample 200 of 400; the first must exceed 1 and the second, from
    // larger counts, must exceed it by more than 3.
    assertTrue(small > 1 && large > small + 3, small + " " + large);
    // These two outputs only need to be written with at least one row.
    assertFalse(read(output.resolve("large/samples/overdispersion.csv")).isEmpty());
    assertFalse(read(output.resolve("large/samples/nUMIMean.csv")).isEmpty());
  }

  @ParameterizedTest
  @CsvSource({"humi.models.YS, rhos lambdas", "humi.models.Poi, means lambdas", "humi.models.BNB, rs alphas betas lambdas",
      "humi.models.MixYS, pis rho1s rho2s lambdas", "humi.models.LocalLambdaMixBNB, pis r1s alpha1s beta1s r2s alpha2s beta2s shapes rates"})
  void humiModelsWriteTheirParametersAndMonitors(String program, String parameters, @TempDir Path output) throws Exception {
    run(program, output, "--model.data.source", COUNTS.toString(), "--nScans", "200");
    // Each listed parameter must have a file with at least one row.
    for (String parameter : parameters.split(" ")) assertFalse(read(output.resolve("samples/" + parameter + ".csv")).isEmpty(), parameter);
    List<Map<String, String>> data = read(COUNTS);
    for (String monitor : MONITORS) {
      // Target and experiment text are joined into one key; the set written must equal the set in
      // the data.
      Set<String> pairs = read(output.resolve("samples/" + monitor + ".csv")).stream().map(row -> row.get("targets") + row.get("experiments")).collect(Collectors.toSet());
      assertEquals(data.stream().map(row -> row.get("targets") + row.get("experiments")).collect(Collectors.toSet()), pairs, monitor);
    }
    for (Map<String, String> pair : data) {
      double units = CountFrequencies.parse(pair.get("histograms")).nDataPoints();
      double visible = mean(output, "visibleCloneNumbers", from(100).and(row -> row.get("targets").equals(pair.get("targets")) && row.get("experiments").equals(pair.get("experiments"))));
      // visibleCloneNumbers is the expected number of seen units, so its late mean must fall
      // within 25% of the units in that pair's histogram.
      assertEquals(units, visible, 0.25 * units, pair.toString());
    }
  }

  @Test
  void builderReportsTheFirstMissingField() {
    RuntimeException error = assertThrows(RuntimeException.class, () -> new CB.Builder().setData(null).setChromosomes(null).setCopyNumbers(null).setNormalizedReadCounts(null).build());
    assertEquals("Not all fields were set in the builder, e.g. missing positions", error.getMessage());
  }
}
