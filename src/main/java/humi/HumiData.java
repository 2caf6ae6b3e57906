package humi;

import blang.inits.Arg;
import blang.io.GlobalDataSource;
import blang.types.Plate;
import blang.types.Plated;

/**
 * The counts file: one row per (target, experiment) pair, with the pair's histogram. The
 * experiments column names the target on the same row, so experiments.indices(target) lists one
 * target's experiments.
 */
public class HumiData {
  @Arg public GlobalDataSource source;
  @Arg public Plate<Integer> targets;
  @Arg public Plate<String> experiments;
  /**
   * Each histogram cell is count:frequency text, as CountFrequencies.parse reads it.
   */
  @Arg public Plated<CountFrequencies> histograms;
}
