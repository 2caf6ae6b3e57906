/*
 * Defines a Blang probabilistic model with per-experiment rates (lambdas) and per-target mixture
 * parameters (pis, rho1s, rho2s), scored against observed count histograms held in HumiData.
 * components() walks the experiment and target indices of the data. It emits one prior per latent
 * value, plus one CensoredExchangeableCounts likelihood per (target, experiment) pair. That
 * likelihood's count distribution comes from DistributionSummary.mixYs, and its expected total is
 * lambda times the target's initial population count. Construction goes through Builder, which
 * rejects missing required fields unless built from the command line, fills in a vagueRate of 0.01
 * when none is given, and wraps the parameters in constant suppliers. The five Monitor plates are
 * handed to DistributionSummary.registerMonitors while components() runs.
 */
package humi.models;

import blang.core.ConstantSupplier;
import blang.core.DeboxedName;
import blang.core.IntDistribution;
import blang.core.IntVar;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.ModelComponent;
import blang.core.Param;
import blang.core.RealConstant;
import blang.core.RealVar;
import blang.distributions.ContinuousUniform;
import blang.distributions.Exponential;
import blang.inits.Arg;
import blang.inits.DesignatedConstructor;
import blang.types.Index;
import blang.types.Plated;

import ca.ubc.stat.blang.StaticJavaUtils;

import humi.CensoredExchangeableCounts;
import humi.CountFrequencies;
import humi.DistributionSummary;
import humi.HumiData;
import humi.Monitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

public class MixYS implements Model {
  @Param private final Supplier<HumiData> data;
  @Param private final Supplier<Plated<IntVar>> initialPopCounts;
  private final Plated<RealVar> rho1s;
  private final Plated<RealVar> rho2s;
  private final Plated<RealVar> pis;
  private final Plated<RealVar> lambdas;

  /**
   * Monitor plates get no prior; each one is passed to DistributionSummary.registerMonitors for
   * every (target, experiment) pair.
   */
  private final Plated<Monitor> visibleCloneNumbers;
  private final Plated<Monitor> truncatedMeans;
  private final Plated<Monitor> truncatedSqMeans;
  private final Plated<Monitor> winsorizedMeans;
  private final Plated<Monitor> conditionalWinsorizedMeans;

  /**
   * Shared rate of the Exponential priors on lambdas and rho1s; rho2s use a fixed rate of 1.0
   * instead.
   */
  @Param private final Supplier<RealVar> vagueRate;

  public static class Builder implements ModelBuilder {
    private boolean fromCommandLine = false;
    @Arg public HumiData data; private boolean data_initialized = false;
    public Builder setData(HumiData data) { data_initialized = true; this.data = data; return this; }

    @Arg public Plated<IntVar> initialPopCounts; private boolean initialPopCounts_initialized = false;
    public Builder setInitialPopCounts(Plated<IntVar> initialPopCounts) { initialPopCounts_initialized = true; this.initialPopCounts = initialPopCounts; return this; }

    @Arg public Plated<RealVar> rho1s; private boolean rho1s_initialized = false;
    public Builder setRho1s(Plated<RealVar> rho1s) { rho1s_initialized = true; this.rho1s = rho1s; return this; }

    @Arg public Plated<RealVar> rho2s; private boolean rho2s_initialized = false;
    public Builder setRho2s(Plated<RealVar> rho2s) { rho2s_initialized = true; this.rho2s = rho2s; return this; }

    @Arg public Plated<RealVar> pis; private boolean pis_initialized = false;
    public Builder setPis(Plated<RealVar> pis) { pis_initialized = true; this.pis = pis; return this; }

    @Arg public Plated<RealVar> lambdas; private boolean lambdas_initialized = false;
    public Builder setLambdas(Plated<RealVar> lambdas) { lambdas_initialized = true; this.lambdas = lambdas; return this; }

    @Arg public Plated<Monitor> visibleCloneNumbers; private boolean visibleCloneNumbers_initialized = false;
    public Builder setVisibleCloneNumbers(Plated<Monitor> visibleCloneNumbers) { visibleCloneNumbers_initialized = true; this.visibleCloneNumbers = visibleCloneNumbers; return this; }

    @Arg public Plated<Monitor> truncatedMeans; private boolean truncatedMeans_initialized = false;
    public Builder setTruncatedMeans(Plated<Monitor> truncatedMeans) { truncatedMeans_initialized = true; this.truncatedMeans = truncatedMeans; return this; }

    @Arg public Plated<Monitor> truncatedSqMeans; private boolean truncatedSqMeans_initialized = false;
    public Builder setTruncatedSqMeans(Plated<Monitor> truncatedSqMeans) { truncatedSqMeans_initialized = true; this.truncatedSqMeans = truncatedSqMeans; return this; }

    @Arg public Plated<Monitor> winsorizedMeans; private boolean winsorizedMeans_initialized = false;
    public Builder setWinsorizedMeans(Plated<Monitor> winsorizedMeans) { winsorizedMeans_initialized = true; this.winsorizedMeans = winsorizedMeans; return this; }

    @Arg public Plated<Monitor> conditionalWinsorizedMeans; private boolean conditionalWinsorizedMeans_initialized = false;
    public Builder setConditionalWinsorizedMeans(Plated<Monitor> conditionalWinsorizedMeans) { conditionalWinsorizedMeans_initialized = true; this.conditionalWinsorizedMeans = conditionalWinsorizedMeans; return this; }

    /**
     * Optional, unlike the other arguments: if it is empty or null, build() uses defaultVagueRate,
     * so it needs no initialized flag.
     */
    @Arg public Optional<RealVar> vagueRate;
    public Builder setVagueRate(RealVar vagueRate) { this.vagueRate = Optional.of(vagueRate); return this; }

    /**
     * Checks run in field order, and the first unset field raises a RuntimeException naming it;
     * for example, a builder given only data fails on initialPopCounts. A public field assigned
     * directly rather than through its setter still counts as unset.
     */
    @Override 
    public MixYS build() {
      if (!fromCommandLine && !data_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing data");
      if (!fromCommandLine && !initialPopCounts_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing initialPopCounts");
      if (!fromCommandLine && !rho1s_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing rho1s");
      if (!fromCommandLine && !rho2s_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing rho2s");
      if (!fromCommandLine && !pis_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing pis");
      if (!fromCommandLine && !lambdas_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing lambdas");
      if (!fromCommandLine && !visibleCloneNumbers_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing visibleCloneNumbers");
      if (!fromCommandLine && !truncatedMeans_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing truncatedMeans");
      if (!fromCommandLine && !truncatedSqMeans_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing truncatedSqMeans");
      if (!fromCommandLine && !winsorizedMeans_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing winsorizedMeans");
      if (!fromCommandLine && !conditionalWinsorizedMeans_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing conditionalWinsorizedMeans");
      RealVar vagueRate;
      // The null check covers a builder whose vagueRate was never set, since the field starts as
      // null rather than Optional.empty().
      if (this.vagueRate != null && this.vagueRate.isPresent()) {
        vagueRate = this.vagueRate.get();
      } else {
        // The default ignores all of its arguments and yields 0.01.
        vagueRate = defaultVagueRate(data, initialPopCounts, rho1s, rho2s, pis, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans);
      }
      // Parameters are wrapped in ConstantSupplier to match the Supplier-typed @Param constructor
      // arguments. The argument order here must match the constructor signature, as several
      // arguments share the same type.
      return new MixYS(rho1s, rho2s, pis, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, new ConstantSupplier<>(data), new ConstantSupplier<>(initialPopCounts), new ConstantSupplier<>(vagueRate));
    }
  }

  /**
   * Entry point for the command-line runner; setting fromCommandLine lets build() proceed even
   * though no setter was called.
   */
  @DesignatedConstructor
  public static Builder builderFromCommandLine() {
    Builder result = new Builder();
    result.fromCommandLine = true;


    return result;
  }

  /**
   * Unlike the plate getters, the parameter getters unwrap their supplier on each call.
   */
  public HumiData getData() {
    return data.get();
  }

  public Plated<IntVar> getInitialPopCounts() {
    return initialPopCounts.get();
  }

  public Plated<RealVar> getRho1s() {
    return rho1s;
  }

  public Plated<RealVar> getRho2s() {
    return rho2s;
  }

  public Plated<RealVar> getPis() {
    return pis;
  }

  public Plated<RealVar> getLambdas() {
    return lambdas;
  }

  public Plated<Monitor> getVisibleCloneNumbers() {
    return visibleCloneNumbers;
  }

  public Plated<Monitor> getTruncatedMeans() {
    return truncatedMeans;
  }

  public Plated<Monitor> getTruncatedSqMeans() {
    return truncatedSqMeans;
  }

  public Plated<Monitor> getWinsorizedMeans() {
    return winsorizedMeans;
  }

  public Plated<Monitor> getConditionalWinsorizedMeans() {
    return conditionalWinsorizedMeans;
  }

  public RealVar getVagueRate() {
    return vagueRate.get();
  }

  /**
   * Hands argument parsing and running to StaticJavaUtils.callRunner with the Builder class.
   */
  public static void main(String[] arguments) {
    StaticJavaUtils.callRunner(Builder.class, arguments);
  }

  /**
   * Experiment indices come from the data. This helper and the other index and lookup helpers
   * share one long parameter list, but each reads only the value it returns from.
   */
  private static Iterable<Index<String>> experimentIndices(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rho1s, Plated<RealVar> rho2s, Plated<RealVar> pis, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    return data.experiments.indices();
  }

  /**
   * Latent rate for an experiment, looked up in the lambdas plate by its index.
   */
  private static RealVar experimentLambda(Index<String> experiment, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rho1s, Plated<RealVar> rho2s, Plated<RealVar> pis, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    return lambdas.get(experiment);
  }

  private static RealVar vagueRateForExperiments(RealVar vagueRate) {
    return vagueRate;
  }

  /**
   * Rate supplier for the lambdas priors. It reads the wrapped vagueRate supplier on every get(),
   * and toString gives the label "vagueRate".
   */
  public static class IdentityVagueRateSupplier implements Supplier<RealVar> {

    private final Supplier<RealVar> vagueRate;
    public RealVar get() {
      return vagueRateForExperiments(vagueRate.get());
    }

    public String toString() {
      return "vagueRate";
    }

    public IdentityVagueRateSupplier(Supplier<RealVar> vagueRate) {
      this.vagueRate = vagueRate;
    }
  }

  private static Iterable<Index<Integer>> targetIndices(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rho1s, Plated<RealVar> rho2s, Plated<RealVar> pis, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    return data.targets.indices();
  }

  private static RealVar piOf(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rho1s, Plated<RealVar> rho2s, Plated<RealVar> pis, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    return pis.get(target);
  }

  /**
   * Each call builds a new constant, which serves as the lower bound of the uniform prior on pi.
   */
  private static RealVar zero() {
    return new RealConstant(0.0);
  }

  public static class ZeroSupplier implements Supplier<RealVar> {
    public RealVar get() {
      return zero();
    }

    public String toString() {
      return "0.0";
    }
  }

  /**
   * Upper bound of the uniform prior on pi, also built anew on each call.
   */
  private static RealVar one() {
    return new RealConstant(1.0);
  }

  public static class OneSupplier implements Supplier<RealVar> {
    public RealVar get() {
      return one();
    }

    public String toString() {
      return "1.0";
    }
  }

  /**
   * rho1 for a target, whose Exponential prior takes its rate from vagueRate.
   */
  private static RealVar rho1Of(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rho1s, Plated<RealVar> rho2s, Plated<RealVar> pis, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    return rho1s.get(target);
  }

  private static RealVar vagueRateForRho1(RealVar vagueRate) {
    return vagueRate;
  }

  /**
   * Same pass-through as IdentityVagueRateSupplier, but used for the rho1 priors, each with its
   * own supplier instance and label.
   */
  public static class IdentityVagueRateForRho1Supplier implements Supplier<RealVar> {

    private final Supplier<RealVar> vagueRate;
    public RealVar get() {
      return vagueRateForRho1(vagueRate.get());
    }

    public String toString() {
      return "vagueRate";
    }

    public IdentityVagueRateForRho1Supplier(Supplier<RealVar> vagueRate) {
      this.vagueRate = vagueRate;
    }
  }

  /**
   * rho2 for a target; its prior uses the fixed unitRate rather than vagueRate.
   */
  private static RealVar rho2Of(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rho1s, Plated<RealVar> rho2s, Plated<RealVar> pis, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    return rho2s.get(target);
  }

  /**
   * Fixed rate 1.0 for the rho2 priors, independent of vagueRate.
   */
  private static RealVar unitRate() {
    return new RealConstant(1.0);
  }

  public static class UnitRateSupplier implements Supplier<RealVar> {
    public RealVar get() {
      return unitRate();
    }

    public String toString() {
      return "1.0";
    }
  }

  /**
   * Only experiments linked to this target are returned, so a target with no experiments gets
   * priors but no likelihood.
   */
  private static Iterable<Index<String>> experimentIndicesForTarget(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rho1s, Plated<RealVar> rho2s, Plated<RealVar> pis, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    return data.experiments.indices(target);
  }

  private static RealVar lambdaFor(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rho1s, Plated<RealVar> rho2s, Plated<RealVar> pis, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    return lambdas.get(experiment);
  }

  /**
   * The initial population count is looked up by target alone, so every experiment of a target
   * shares the same count.
   */
  private static IntVar initialPopCountFor(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rho1s, Plated<RealVar> rho2s, Plated<RealVar> pis, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    return initialPopCounts.get(target);
  }

  /**
   * Builds the per-pair count distribution from the target's pi, rho1 and rho2, and registers the
   * five monitors for this target and experiment against it. Registration therefore runs once per
   * pair in every components() call.
   */
  private static Supplier<IntDistribution> distributionFor(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rho1s, Plated<RealVar> rho2s, Plated<RealVar> pis, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
     final RealVar pi = pis.get(target);
    final RealVar rho1 = rho1s.get(target);
    final RealVar rho2 = rho2s.get(target);
     // The same supplier object is registered with the monitors and returned to the caller, so
     // both see one distribution source.
     Supplier<IntDistribution> result = DistributionSummary.mixYs(pi, rho1, rho2);
    // The whole initialPopCounts plate and this experiment's lambda go along with the
    // distribution; the final argument is passed as null.
    DistributionSummary.registerMonitors(visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, target, experiment, result, initialPopCounts, lambdas.get(experiment), null);
    return result;
  }

  /**
   * Observed counts for the pair, keyed by target first, then experiment.
   */
  private static CountFrequencies histogramFor(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rho1s, Plated<RealVar> rho2s, Plated<RealVar> pis, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    return data.histograms.get(target, experiment);
  }

  /**
   * Returns a fresh dist.get() on each call instead of a stored distribution; lambda and
   * initialPopCount are accepted, but only dist is read.
   */
  private static IntDistribution distGet(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) {
    return dist.get();
  }

  /**
   * Supplies CensoredExchangeableCounts with its count distribution; toString gives "dist.get" as
   * the label.
   */
  public static class DistGetSupplier implements Supplier<IntDistribution> {
    private final RealVar lambda;
    private final IntVar initialPopCount;
    private final Supplier<IntDistribution> dist;
    public IntDistribution get() {
      return distGet(lambda, initialPopCount, dist);
    }

    public String toString() {
      return "dist.get";
    }

    public DistGetSupplier(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) {
      this.lambda = lambda;
      this.initialPopCount = initialPopCount;
      this.dist = dist;
    }
  }

  /**
   * Recomputed from current values on every call. For example, lambda 0.5 with initialPopCount 200
   * gives RealConstant(100.0); the int count is widened to double before multiplying.
   */
  private static RealVar expectedCount(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) {
    return new RealConstant(lambda.doubleValue() * initialPopCount.intValue());
  }

  /**
   * Second input to CensoredExchangeableCounts. It holds dist as well, though expectedCount reads
   * only lambda and initialPopCount.
   */
  public static class ExpectedCountSupplier implements Supplier<RealVar> {
    private final RealVar lambda;
    private final IntVar initialPopCount;
    private final Supplier<IntDistribution> dist;
    public RealVar get() {
      return expectedCount(lambda, initialPopCount, dist);
    }

    public String toString() {
      return "lambda * initialPopCount";
    }

    public ExpectedCountSupplier(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) {
      this.lambda = lambda;
      this.initialPopCount = initialPopCount;
      this.dist = dist;
    }
  }

  /**
   * Used by Builder.build only when no vagueRate was supplied; it returns a new RealConstant(0.01)
   * whatever its arguments.
   */
  private static RealVar defaultVagueRate(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rho1s, Plated<RealVar> rho2s, Plated<RealVar> pis, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans) {
    return new RealConstant(0.01);
  }

  public MixYS(@DeboxedName("rho1s") Plated<RealVar> rho1s, @DeboxedName("rho2s") Plated<RealVar> rho2s, @DeboxedName("pis") Plated<RealVar> pis, @DeboxedName("lambdas") Plated<RealVar> lambdas, @DeboxedName("visibleCloneNumbers") Plated<Monitor> visibleCloneNumbers, @DeboxedName("truncatedMeans") Plated<Monitor> truncatedMeans, @DeboxedName("truncatedSqMeans") Plated<Monitor> truncatedSqMeans, @DeboxedName("winsorizedMeans") Plated<Monitor> winsorizedMeans, @DeboxedName("conditionalWinsorizedMeans") Plated<Monitor> conditionalWinsorizedMeans, @Param @DeboxedName("data") Supplier<HumiData> data, @Param @DeboxedName("initialPopCounts") Supplier<Plated<IntVar>> initialPopCounts, @Param @DeboxedName("vagueRate") Supplier<RealVar> vagueRate) {
    this.data = data;
    this.initialPopCounts = initialPopCounts;
    this.rho1s = rho1s;
    this.rho2s = rho2s;
    this.pis = pis;
    this.lambdas = lambdas;
    this.visibleCloneNumbers = visibleCloneNumbers;
    this.truncatedMeans = truncatedMeans;
    this.truncatedSqMeans = truncatedSqMeans;
    this.winsorizedMeans = winsorizedMeans;
    this.conditionalWinsorizedMeans = conditionalWinsorizedMeans;
    this.vagueRate = vagueRate;
  }

  /**
   * Rebuilds the whole list on each call, re-reading data, initialPopCounts and vagueRate from
   * their suppliers. Components come in this order: experiment priors first, then for each target
   * its pi, rho1 and rho2 priors followed by that target's likelihoods.
   */
  @Override
  public Collection<ModelComponent> components() {
    final ArrayList<ModelComponent> components = new ArrayList<>();
    // One Exponential prior per experiment lambda, all sharing vagueRate; with three experiments
    // this loop adds three components.
    for (Index<String> experiment : experimentIndices(data.get(), initialPopCounts.get(), rho1s, rho2s, pis, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) {
      // The supplier itself is wrapped rather than vagueRate.get(), so the prior reads the rate
      // each time it asks the wrapper.
      components.add(new Exponential(experimentLambda(experiment, data.get(), initialPopCounts.get(), rho1s, rho2s, pis, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new IdentityVagueRateSupplier(vagueRate)));
    }
    for (Index<Integer> target : targetIndices(data.get(), initialPopCounts.get(), rho1s, rho2s, pis, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) {
      // pi gets a ContinuousUniform prior between the constant suppliers 0.0 and 1.0.
      components.add(new ContinuousUniform(piOf(target, data.get(), initialPopCounts.get(), rho1s, rho2s, pis, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new ZeroSupplier(), new OneSupplier()));
      components.add(new Exponential(rho1Of(target, data.get(), initialPopCounts.get(), rho1s, rho2s, pis, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new IdentityVagueRateForRho1Supplier(vagueRate)));
      components.add(new Exponential(rho2Of(target, data.get(), initialPopCounts.get(), rho1s, rho2s, pis, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new UnitRateSupplier()));
      // For a target with two experiments this adds two likelihoods, so each target contributes
      // three priors plus one likelihood per linked experiment.
      for (Index<String> experiment : experimentIndicesForTarget(target, data.get(), initialPopCounts.get(), rho1s, rho2s, pis, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) {
        final RealVar lambda = lambdaFor(experiment, target, data.get(), initialPopCounts.get(), rho1s, rho2s, pis, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
        final IntVar initialPopCount = initialPopCountFor(experiment, target, data.get(), initialPopCounts.get(), rho1s, rho2s, pis, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
        // Called before the likelihood is built, so one dist supplier feeds both DistGetSupplier
        // and ExpectedCountSupplier, and the monitors are registered for this pair during this
        // pass.
        final Supplier<IntDistribution> dist = distributionFor(experiment, target, data.get(), initialPopCounts.get(), rho1s, rho2s, pis, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
        // Scores the pair's histogram using the distribution from dist and the expected count
        // lambda times initialPopCount.
        components.add(new CensoredExchangeableCounts(histogramFor(experiment, target, data.get(), initialPopCounts.get(), rho1s, rho2s, pis, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new DistGetSupplier(lambda, initialPopCount, dist), new ExpectedCountSupplier(lambda, initialPopCount, dist)));
      }
    }

    // Returns a new mutable ArrayList on each call.
    return components;
  }
}
