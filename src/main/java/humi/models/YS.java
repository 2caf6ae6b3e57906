/*
 * Defines a hierarchical count model over the humi data. Each experiment gets a rate lambda and
 * each target a parameter rho, both with Exponential priors at a shared vague rate. Each observed
 * (target, experiment) histogram is scored by censored exchangeable counts. The Builder collects
 * inputs either through setters, whose use build() checks, or as command-line arguments, and wraps
 * the data, initial population counts and vague rate in constant suppliers. components() walks
 * experiments, then targets and each target's experiments, fetching plate entries through small
 * static lookups. Monitors are registered as a side effect of building each pair's distribution.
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

/**
 * Lambda_exp is Exponential(vagueRate)
 * Rho_cl is Exponential(vagueRate)
 * Counts_exp,cl are censored exchangeable counts with distribution from DistributionSummary.ys(Rho_cl)
 * and mean Lambda_exp * initialPopCount_cl
 * @see DistributionSummary#ys
 */
public class YS implements Model {
  /**
   * Read through get() on every lookup in components(); its experiments and targets give the loop
   * ranges and its histograms give the observed counts.
   */
  @Param private final Supplier<HumiData> data;
  /**
   * Keyed by target index only, so every experiment of a target sees the same initial count.
   */
  @Param private final Supplier<Plated<IntVar>> initialPopCounts;

  /**
   * One rho per target; each gets an Exponential prior and is the sole input to that target's
   * count distribution.
   */
  private final Plated<RealVar> rhos;
  /**
   * One lambda per experiment, shared by every target observed in that experiment.
   */
  private final Plated<RealVar> lambdas;
  
  /**
   * These five plates are handed to DistributionSummary.registerMonitors for each (target,
   * experiment) pair; the model adds no prior or likelihood term for them.
   */
  private final Plated<Monitor> visibleCloneNumbers;
  private final Plated<Monitor> truncatedMeans;
  private final Plated<Monitor> truncatedSqMeans;
  private final Plated<Monitor> winsorizedMeans;
  private final Plated<Monitor> conditionalWinsorizedMeans;
  
  /**
   * Rate of both the lambda and rho priors; when built through the Builder it is a
   * ConstantSupplier.
   */
  @Param private final Supplier<RealVar> vagueRate;
  
  public static class Builder implements ModelBuilder {
    /**
     * When true, build() skips every setter check, because values arrive as arguments instead.
     */
    private boolean fromCommandLine = false;
    
    @Arg public HumiData data;
    /**
     * Each _initialized flag records that its setter ran; outside command-line mode build() throws
     * if any flag is false, even when the public field was assigned directly.
     */
    private boolean data_initialized = false;
    public Builder setData(HumiData data) {
      data_initialized = true;
      this.data = data;
      return this;
    }
    
    @Arg public Plated<IntVar> initialPopCounts;
    private boolean initialPopCounts_initialized = false;
    public Builder setInitialPopCounts(Plated<IntVar> initialPopCounts) {
      initialPopCounts_initialized = true;
      this.initialPopCounts = initialPopCounts;
      return this;
    }
    
    @Arg public Plated<RealVar> rhos;
    private boolean rhos_initialized = false;
    public Builder setRhos(Plated<RealVar> rhos) {
      rhos_initialized = true;
      this.rhos = rhos;
      return this;
    }

    @Arg public Plated<RealVar> lambdas;
    private boolean lambdas_initialized = false;
    public Builder setLambdas(Plated<RealVar> lambdas) {
      lambdas_initialized = true;
      this.lambdas = lambdas;
      return this;
    }
    
    @Arg public Plated<Monitor> visibleCloneNumbers;
    private boolean visibleCloneNumbers_initialized = false;
    public Builder setVisibleCloneNumbers(Plated<Monitor> visibleCloneNumbers) {
      visibleCloneNumbers_initialized = true;
      this.visibleCloneNumbers = visibleCloneNumbers;
      return this;
    }
    
    @Arg public Plated<Monitor> truncatedMeans;
    private boolean truncatedMeans_initialized = false;
    public Builder setTruncatedMeans(Plated<Monitor> truncatedMeans) {
      truncatedMeans_initialized = true;
      this.truncatedMeans = truncatedMeans;
      return this;
    }
    
    @Arg public Plated<Monitor> truncatedSqMeans;
    private boolean truncatedSqMeans_initialized = false;
    public Builder setTruncatedSqMeans(Plated<Monitor> truncatedSqMeans) {
      truncatedSqMeans_initialized = true;
      this.truncatedSqMeans = truncatedSqMeans;
      return this;
    }
    
    @Arg public Plated<Monitor> winsorizedMeans;
    private boolean winsorizedMeans_initialized = false;
    public Builder setWinsorizedMeans(Plated<Monitor> winsorizedMeans) {
      winsorizedMeans_initialized = true;
      this.winsorizedMeans = winsorizedMeans;
      return this;
    }
    
    @Arg public Plated<Monitor> conditionalWinsorizedMeans;
    private boolean conditionalWinsorizedMeans_initialized = false;
    public Builder setConditionalWinsorizedMeans(Plated<Monitor> conditionalWinsorizedMeans) {
      conditionalWinsorizedMeans_initialized = true;
      this.conditionalWinsorizedMeans = conditionalWinsorizedMeans;
      return this;
    }

    
    /**
     * Unlike the other fields it has no flag: build() substitutes defaultVagueRate when the
     * Optional is null or empty, so leaving it unset never throws.
     */
    @Arg public Optional<RealVar> vagueRate;
    public Builder setVagueRate(RealVar vagueRate) {
      this.vagueRate = Optional.of(vagueRate);
      return this;
    }
    
    @Override
    public YS build() {
      // Checks run in field order and stop at the first failure, so with only data and
      // initialPopCounts set, the message names rhos although lambdas is missing too.
      if (!fromCommandLine && !data_initialized)
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing data");
      if (!fromCommandLine && !initialPopCounts_initialized)
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing initialPopCounts");
      if (!fromCommandLine && !rhos_initialized)
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing rhos");
      if (!fromCommandLine && !lambdas_initialized)
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing lambdas");
      if (!fromCommandLine && !visibleCloneNumbers_initialized)
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing visibleCloneNumbers");
      if (!fromCommandLine && !truncatedMeans_initialized)
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing truncatedMeans");
      if (!fromCommandLine && !truncatedSqMeans_initialized)
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing truncatedSqMeans");
      if (!fromCommandLine && !winsorizedMeans_initialized)
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing winsorizedMeans");
      if (!fromCommandLine && !conditionalWinsorizedMeans_initialized) 
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing conditionalWinsorizedMeans");
      RealVar vagueRateValue;
      
      // The null test matters on paths where this Optional was never assigned, since calling
      // isPresent() on null would fail.
      if (vagueRate != null && vagueRate.isPresent())
        vagueRateValue = vagueRate.get();
      else
        vagueRateValue = YS.defaultVagueRate(data, initialPopCounts, rhos, lambdas, visibleCloneNumbers, 
            truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans);
      
      // Only data, initialPopCounts and the resolved vague rate are wrapped, matching the @Param
      // fields; the variable and monitor plates pass through as is.
      return new YS(rhos, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, 
          new ConstantSupplier<>(data), new ConstantSupplier<>(initialPopCounts), new ConstantSupplier<>(vagueRateValue));
    }
  }
  
  /**
   * Returns a builder already in command-line mode, so its argument-filled fields reach build()
   * without the setter checks.
   */
  @DesignatedConstructor 
  public static Builder builderFromCommandLine() {
    Builder result = new Builder();
    result.fromCommandLine = true;
    return result;
  }
  
  public HumiData getData() {
    return data.get();
  }

  public Plated<IntVar> getInitialPopCounts() {
    return initialPopCounts.get();
  }
  
  public Plated<RealVar> getRhos() { return rhos; }
  public Plated<RealVar> getLambdas() { return lambdas; }
  public Plated<Monitor> getVisibleCloneNumbers() { return visibleCloneNumbers; }
  public Plated<Monitor> getTruncatedMeans() { return truncatedMeans; }
  public Plated<Monitor> getTruncatedSqMeans() { return truncatedSqMeans; }
  public Plated<Monitor> getWinsorizedMeans() { return winsorizedMeans; }
  public Plated<Monitor> getConditionalWinsorizedMeans() { return conditionalWinsorizedMeans; }
  /**
   * Resolves the supplier on each call rather than caching the value.
   */
  public RealVar getVagueRate() { return vagueRate.get(); }
  
  public static void main(String[] args) {
    StaticJavaUtils.callRunner(Builder.class, args);
  }
  
  /**
   * Like the lookups below, it receives every model input but reads only what it needs;
   * components() uses these to get loop ranges and plate entries.
   */
  private static Iterable<Index<String>> experimentIndices(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rhos, Plated<RealVar> lambdas, 
      Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
      Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { 
    return data.experiments.indices(); 
  }
  
  private static RealVar lambdaOfExperiment(Index<String> experiment, 
      HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rhos, Plated<RealVar> lambdas, 
      Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
      Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { 
    return lambdas.get(experiment); 
  }
  
  /**
   * Identity mapping: the lambda priors use the vague rate unchanged.
   */
  private static RealVar vagueRateOfLambda(RealVar vagueRate) { return vagueRate; }
  
  private static Iterable<Index<Integer>> targetIndices(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rhos, Plated<RealVar> lambdas, 
      Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
      Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { 
    return data.targets.indices(); 
  }
  
  private static RealVar rhoOfTarget(Index<Integer> target, 
      HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rhos, Plated<RealVar> lambdas, 
      Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
      Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { 
    return rhos.get(target); 
  }
  
  /**
   * Identity mapping: the rho priors use the same rate as the lambda priors.
   */
  private static RealVar vagueRateOfRho(RealVar vagueRate) { return vagueRate; }
  
  /**
   * Limited to the experiments recorded for this target, which may be fewer than all experiments,
   * so only observed pairs produce count components.
   */
  private static Iterable<Index<String>> experimentIndicesForTarget(Index<Integer> target, 
      HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rhos, Plated<RealVar> lambdas, 
      Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
      Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    return data.experiments.indices(target); 
  }
  
  /**
   * Ignores the target: every pair in one experiment shares the same lambda variable.
   */
  private static RealVar lambdaForPair(Index<String> experiment, Index<Integer> target,
      HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rhos, Plated<RealVar> lambdas, 
      Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
      Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    return lambdas.get(experiment); 
  }
  
  /**
   * Ignores the experiment, so the count is fixed per target across experiments.
   */
  private static IntVar initialPopCountForPair(Index<String> experiment, Index<Integer> target,
      HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rhos, Plated<RealVar> lambdas, 
      Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
      Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    return initialPopCounts.get(target); 
  }
  
  private static Supplier<IntDistribution> distributionForPair(Index<String> experiment, Index<Integer> target,
      HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rhos, Plated<RealVar> lambdas, 
      Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
      Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    // Builds the distribution for this target and registers its monitors
    RealVar rho = rhos.get(target);
    // A new supplier is made on every call, so each pair has its own object even though pairs
    // sharing a target read the same rho variable.
    Supplier<IntDistribution> result = DistributionSummary.ys(rho);
    // The monitors get this pair's target, experiment, the same supplier, the initial counts and
    // the experiment's lambda, so they track the distribution the likelihood uses.
    DistributionSummary.registerMonitors(visibleCloneNumbers, truncatedMeans, truncatedSqMeans, 
        winsorizedMeans, conditionalWinsorizedMeans, target, experiment, 
        result, initialPopCounts, lambdas.get(experiment), null);
    return result; 
  }
  
  private static CountFrequencies histogramForPair(Index<String> experiment, Index<Integer> target,
      HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rhos, Plated<RealVar> lambdas, 
      Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
      Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
    // Argument order is target then experiment, the reverse of this method's parameters.
    return data.histograms.get(target, experiment); 
  }
  
  /**
   * Defers the count distribution to evaluation time: each get() returns whatever the wrapped
   * supplier produces then, so changes to rho are seen without rebuilding the component.
   */
  public static class CountDistributionSupplier implements Supplier<IntDistribution> {
    private final RealVar lambda;
    private final IntVar initialPopCount;
    private final Supplier<IntDistribution> dist;
    
    @Override public IntDistribution get() {
      return countDistribution(lambda, initialPopCount, dist);
    }

    /**
     * Fixed label used when the component is printed.
     */
    @Override public String toString() {
      return "dist.get";
    }

    public CountDistributionSupplier(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) {
      this.lambda = lambda;
      this.initialPopCount = initialPopCount;
      this.dist = dist;
    }
  }
  
  private static IntDistribution countDistribution(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) {
    return dist.get(); 
  }
  
  /**
   * Supplies the mean count for one pair, recomputed on every get(), so the current values of
   * lambda and the initial count are read at evaluation time, not at construction.
   */
  public static class MeanCountSupplier implements Supplier<RealVar> {
    private final RealVar lambda;
    private final IntVar initialPopCount;
    private final Supplier<IntDistribution> dist;
    
    @Override
    public RealVar get() {
      return meanCount(lambda, initialPopCount, dist);
    }

    @Override
    public String toString() {
      // Fixed label naming the formula used by meanCount.
      return "lambda * initialPopCount";
    }

    public MeanCountSupplier(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) {
      this.lambda = lambda;
      this.initialPopCount = initialPopCount;
      this.dist = dist;
    }
  }
  
  /**
   * The int is widened to double before multiplying; for example lambda 0.02 with initialPopCount
   * 5000 yields RealConstant(100.0), and lambda 0 yields a zero mean.
   */
  private static RealVar meanCount(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) {
    return new RealConstant(lambda.doubleValue() * initialPopCount.intValue()); 
  }
  
  private static RealVar defaultVagueRate(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rhos, Plated<RealVar> lambdas, 
      Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
      Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans) {
    // As an Exponential rate, 0.01 gives each lambda and rho prior a mean of 1/0.01 = 100.
    return new RealConstant(0.01);
  }
  
  /**
   * Holds the shared supplier instead of a value, so the lambda priors read the vague rate anew
   * each time get() runs.
   */
  public static class LambdaVagueRateSupplier implements Supplier<RealVar> {
    private final Supplier<RealVar> vagueRate;

    @Override
    public RealVar get() {
      return vagueRateOfLambda(vagueRate.get());
    }
    
    @Override
    public String toString() {
      return "vagueRate";
    }
    
    public LambdaVagueRateSupplier(Supplier<RealVar> vagueRate) {
      this.vagueRate = vagueRate;
    }
  }
  
  /**
   * Same lazy read as the lambda version, but routed through vagueRateOfRho so each prior family
   * keeps its own mapping.
   */
  public static class RhoVagueRateSupplier implements Supplier<RealVar> {
    private final Supplier<RealVar> vagueRate;

    @Override
    public RealVar get() {
      return vagueRateOfRho(vagueRate.get());
    }
    
    @Override
    public String toString() {
      return "vagueRate";
    }
    
    public RhoVagueRateSupplier(Supplier<RealVar> vagueRate) {
      this.vagueRate = vagueRate;
    }
  }

  /**
   * Stores every argument as given, with no null or consistency checks; components() later looks
   * up plate entries by the data's experiment and target indices, so the plates must be keyed by
   * those indices.
   */
  public YS(
      @DeboxedName("rhos") Plated<RealVar> rhos,
      @DeboxedName("lambdas") Plated<RealVar> lambdas,
      @DeboxedName("visibleCloneNumbers") Plated<Monitor> visibleCloneNumbers,
      @DeboxedName("truncatedMeans") Plated<Monitor> truncatedMeans,
      @DeboxedName("truncatedSqMeans") Plated<Monitor> truncatedSqMeans,
      @DeboxedName("winsorizedMeans") Plated<Monitor> winsorizedMeans,
      @DeboxedName("conditionalWinsorizedMeans") Plated<Monitor> conditionalWinsorizedMeans,
      @Param @DeboxedName("data") Supplier<HumiData> data, 
      @Param @DeboxedName("initialPopCounts") Supplier<Plated<IntVar>> initialPopCounts,
      @Param @DeboxedName("vagueRate") Supplier<RealVar> vagueRate) {
    this.data = data;
    this.initialPopCounts = initialPopCounts;
    this.rhos = rhos;
    this.lambdas = lambdas;
    this.visibleCloneNumbers = visibleCloneNumbers;
    this.truncatedMeans = truncatedMeans;
    this.truncatedSqMeans = truncatedSqMeans;
    this.winsorizedMeans = winsorizedMeans;
    this.conditionalWinsorizedMeans = conditionalWinsorizedMeans;
    this.vagueRate = vagueRate;
  }

  /**
   * Builds a fresh list on every call: one prior per experiment lambda, then for each target its
   * rho prior followed by one count component per experiment of that target. With 2 experiments
   * and 3 targets each seen in both, that is 2 + 3 + 6 = 11 components. Because
   * distributionForPair runs inside the loop, each call registers monitors again for every pair.
   */
  @Override
  public Collection<ModelComponent> components() {
    ArrayList<ModelComponent> components = new ArrayList<ModelComponent>();
    
    // The suppliers are re-read for each helper call; with ConstantSupplier they hand back the
    // same objects every time.
    for (Index<String> experiment : experimentIndices(data.get(), initialPopCounts.get(), rhos, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()))
      components.add(new Exponential(
          lambdaOfExperiment(experiment, data.get(), initialPopCounts.get(), rhos, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), 
          new LambdaVagueRateSupplier(vagueRate)));

    for (Index<Integer> target : targetIndices(data.get(), initialPopCounts.get(), rhos, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) {
      components.add(new Exponential(
          rhoOfTarget(target, data.get(), initialPopCounts.get(), rhos, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), 
          new RhoVagueRateSupplier(vagueRate)));

      for (Index<String> experiment : experimentIndicesForTarget(target, data.get(), initialPopCounts.get(), rhos, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) {
        // lambda and initialPopCount feed both suppliers below, and dist is shared by the count
        // distribution supplier and the monitors registered for this pair.
        RealVar lambda = lambdaForPair(experiment, target, data.get(), initialPopCounts.get(), rhos, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
        IntVar initialPopCount = initialPopCountForPair(experiment, target, data.get(), initialPopCounts.get(), rhos, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
        Supplier<IntDistribution> dist = distributionForPair(experiment, target, data.get(), initialPopCounts.get(), rhos, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
        // The histogram is the fixed observed data; the two suppliers carry the parameters being
        // sampled.
        components.add(
            new CensoredExchangeableCounts(histogramForPair(experiment, target, data.get(), initialPopCounts.get(), rhos, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()),
                new CountDistributionSupplier(lambda, initialPopCount, dist),
                new MeanCountSupplier(lambda, initialPopCount, dist)
            ));
      }
    }

    // The caller receives the new list, in prior-then-likelihood order per target.
    return components; 
  }
}
