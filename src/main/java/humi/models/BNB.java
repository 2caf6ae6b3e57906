/*
 * Defines a hierarchical count model and the builder that assembles it. Each experiment's lambda
 * and each target's r, alpha and beta gets an exponential prior whose rate is vagueRate. Each
 * observed histogram for a target and experiment is scored against a distribution built from that
 * target's r, alpha and beta, plus a scale equal to lambda times the target's initial count. The
 * builder collects inputs through setters or command-line arguments, supplies a default vagueRate,
 * and wraps data, initial counts and vagueRate in constant suppliers that components() reads while
 * assembling the factor list.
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
 * The four RealVar plates are the quantities the exponential priors and count factors are built
 * on; the five Monitor plates are only handed to DistributionSummary.registerMonitors, once per
 * target and experiment pair.
 */
public class BNB implements Model {
	
	/**
	 * Wrapped in a supplier by build(); every read in this class goes through get().
	 */
	@Param
	private final				Supplier<HumiData> 				data;
	/**
	 * Indexed by target only, so one initial count serves every experiment that target appears in.
	 */
	@Param
	private final				Supplier<Plated<IntVar>>		initialPopCounts;
	/**
	 * rs, alphas and betas are looked up by target index; lambdas by experiment index.
	 */
	private final				Plated<RealVar> 				rs;
	private final				Plated<RealVar> 				alphas;
	private final				Plated<RealVar> 				betas;
	private final				Plated<RealVar> 				lambdas;
	/**
	 * Monitor plates passed through untouched to DistributionSummary.registerMonitors in
	 * distributionForTarget.
	 */
	private final				Plated<Monitor>					visibleCloneNumbers;
	private final				Plated<Monitor>					truncatedMeans;
	private final				Plated<Monitor>					truncatedSqMeans;
	private final				Plated<Monitor>					winsorizedMeans;
	private final				Plated<Monitor>					conditionalWinsorizedMeans;
	
	/**
	 * Rate shared by every exponential prior that components() creates: one per experiment and
	 * three per target.
	 */
	@Param
	private final				Supplier<RealVar>				vagueRate;
	
	/**
	 * Builders made here skip all the missing-field checks in build(), since fields are then
	 * filled from parsed arguments rather than setters.
	 */
	@DesignatedConstructor
	public static Builder builderFromCommandLine() { Builder result = new Builder(); result.fromCommandLine = true; return result; }
  public static class Builder implements ModelBuilder
  {
  	/**
  	 * False for builders made with new Builder(); then every field except vagueRate must be set
  	 * through its setter before build().
  	 */
  	private		boolean						fromCommandLine = false;
  	
    /* INPUT */
    @Arg      public HumiData                                                                 data;                          private  boolean                       data_initialized = false;                           public Builder setData(HumiData data) { data_initialized = true; this.data = data; return this; }
    /**
     * Each setter stores the value and flips its matching _initialized flag; passing null still
     * counts as set, because only the flag is checked.
     */
    @Arg      public Plated<IntVar>                                                           initialPopCounts;              private  boolean                       initialPopCounts_initialized = false;               public Builder setInitialPopCounts(Plated<IntVar> initialPopCounts) { initialPopCounts_initialized = true; this.initialPopCounts = initialPopCounts; return this; }
    
    /* MODEL */
    @Arg      public Plated<RealVar>                                                          rs;                      		 private  boolean                       rs_initialized = false;                    public Builder setRs(Plated<RealVar> rs) { rs_initialized = true; this.rs = rs; return this; }
    @Arg      public Plated<RealVar>                                                          alphas;                    	private  boolean                       alphas_initialized = false;                  public Builder setAlphas(Plated<RealVar> alphas) { alphas_initialized = true; this.alphas = alphas; return this; }
    @Arg      public Plated<RealVar>                                                          betas;                       private  boolean                       betas_initialized = false;                  public Builder setBetas(Plated<RealVar> betas) { betas_initialized = true; this.betas = betas; return this; }
    @Arg      public Plated<RealVar>                                                          lambdas;                     private  boolean                       lambdas_initialized = false;              public Builder setLambdas(Plated<RealVar> lambdas) { lambdas_initialized = true; this.lambdas = lambdas; return this; }
    
    @Arg      public Plated<Monitor>                                                     			visibleCloneNumbers;   					private  boolean                       visibleCloneNumbers_initialized = false;          public Builder setVisibleCloneNumbers(Plated<Monitor> visibleCloneNumbers) { visibleCloneNumbers_initialized = true; this.visibleCloneNumbers = visibleCloneNumbers; return this; }
    @Arg      public Plated<Monitor>                                                     			truncatedMeans;          				private  boolean                       truncatedMeans_initialized = false;                          public Builder setTruncatedMeans(Plated<Monitor> truncatedMeans) { truncatedMeans_initialized = true; this.truncatedMeans = truncatedMeans; return this; }
	  @Arg      public Plated<Monitor>                                                     			truncatedSqMeans;         				private  boolean                       truncatedSqMeans_initialized = false;                       public Builder setTruncatedSqMeans(Plated<Monitor> truncatedSqMeans) { truncatedSqMeans_initialized = true; this.truncatedSqMeans = truncatedSqMeans; return this; }
	  @Arg      public Plated<Monitor>                                                     			winsorizedMeans;         				private  boolean                       winsorizedMeans_initialized = false;                          public Builder setWinsorizedMeans(Plated<Monitor> winsorizedMeans) { winsorizedMeans_initialized = true; this.winsorizedMeans = winsorizedMeans; return this; }
	  @Arg      public Plated<Monitor>                                                     			conditionalWinsorizedMeans;      private  boolean                       conditionalWinsorizedMeans_initialized = false;  public Builder setConditionalWinsorizedMeans(Plated<Monitor> conditionalWinsorizedMeans) { conditionalWinsorizedMeans_initialized = true; this.conditionalWinsorizedMeans = conditionalWinsorizedMeans; return this; }
    /**
     * Has no _initialized flag and is never checked; if left null or empty, build() falls back to
     * defaultVagueRate.
     */
    @Arg      public Optional<RealVar>																												vagueRate;
    /**
     * Wraps with Optional.of, so a null argument throws here rather than selecting the default.
     */
    public Builder setVagueRate(RealVar vagueRate) { this.vagueRate = Optional.of(vagueRate); return this; }
    @Override
    public BNB build()
    {
      // These checks run in field order and stop at the first unset field, so the message names
      // only that one.
      if (!fromCommandLine && !data_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing data");
      if (!fromCommandLine && !initialPopCounts_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing initialPopCounts");
      
      if (!fromCommandLine && !rs_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing rs");
      if (!fromCommandLine && !alphas_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing alphas");
      if (!fromCommandLine && !betas_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing betas");
      if (!fromCommandLine && !lambdas_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing lambdas");
      
      if (!fromCommandLine && !visibleCloneNumbers_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing visibleCloneNumbers");
      if (!fromCommandLine && !truncatedMeans_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing truncatedMeans");
      if (!fromCommandLine && !truncatedSqMeans_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing truncatedSqMeans");
      if (!fromCommandLine && !winsorizedMeans_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing winsorizedMeans");
      if (!fromCommandLine && !conditionalWinsorizedMeans_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing conditionalWinsorizedMeans");
      // Example: a builder that never calls setVagueRate leaves the field null, so this resolves
      // to defaultVagueRate, a RealConstant of 0.01; setVagueRate(x) makes it x.
      RealVar vagueRateValue = vagueRate != null&&vagueRate.isPresent() ? vagueRate.get() : defaultVagueRate(data,initialPopCounts,rs,alphas,betas,lambdas,visibleCloneNumbers,truncatedMeans,truncatedSqMeans,winsorizedMeans,conditionalWinsorizedMeans);
			// Argument order must match the constructor: the nine plates first, then the three
			// suppliers. ConstantSupplier makes each get() return the object passed here.
			return new BNB(rs, alphas, betas, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, new ConstantSupplier<>(data), new ConstantSupplier<>(initialPopCounts), new ConstantSupplier<>(vagueRateValue));
    }
  }
  
	/**
	 * Unwraps the supplier on each call; with a ConstantSupplier this is the object given to the
	 * builder.
	 */
	public HumiData getData() { return data.get(); }
	public Plated<IntVar> getInitialPopCounts() { return initialPopCounts.get(); }
  public Plated<RealVar> getRs() { return rs; }
  public Plated<RealVar> getAlphas() { return alphas; }
  public Plated<RealVar> getBetas() { return betas; }
  public Plated<RealVar> getLambdas() { return lambdas; }
  
  public Plated<Monitor> getVisibleCloneNumbers() { return visibleCloneNumbers; }
  public Plated<Monitor> getTruncatedMeans() { return truncatedMeans; }
  public Plated<Monitor> getTruncatedSqMeans() { return truncatedSqMeans; }
  public Plated<Monitor> getWinsorizedMeans() { return winsorizedMeans; }
  public Plated<Monitor> getConditionalWinsorizedMeans() { return conditionalWinsorizedMeans; }
  /**
   * Returns the rate resolved in build(), either the one supplied or the 0.01 default.
   */
  public RealVar getVagueRate() { return vagueRate.get(); }
	/**
	 * Hands the Builder class and raw arguments to the blang runner, which creates the builder and
	 * calls build().
	 */
	public static void main(String[] args) { StaticJavaUtils.callRunner(Builder.class, args); }
  
	/**
	 * Iterates every experiment in the data; components() gives each one a lambda prior.
	 */
	private static Iterable<Index<String>> experimentIndices(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rs, Plated<RealVar> alphas, Plated<RealVar> betas, Plated<RealVar> lambdas, Plated<Monitor>	visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { return data.experiments.indices(); }
	
  /**
   * Plain lookup by experiment; no target is involved at this level.
   */
  private static RealVar lambdaForExperiment(Index<String> experiment, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rs, Plated<RealVar> alphas, Plated<RealVar> betas, Plated<RealVar> lambdas, Plated<Monitor>	visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { return lambdas.get(experiment); }
	
	private static RealVar passVagueRate(RealVar vagueRate) { return vagueRate; }
	/**
	 * Rate supplier for the lambda priors; it calls get() on the wrapped supplier at each request
	 * rather than capturing a value at construction. toString gives the label "vagueRate".
	 */
	public static class PassVagueRate implements Supplier<RealVar> {
    private final Supplier<RealVar> vagueRate;
    @Override public RealVar get() { return BNB.passVagueRate(vagueRate.get()); }
    @Override public String toString() { return "vagueRate"; }
    public PassVagueRate(Supplier<RealVar> vagueRate) { this.vagueRate = vagueRate; }
  }
 
	/**
	 * Iterates every target; each one receives r, alpha and beta priors and one count factor per
	 * experiment it appears in.
	 */
	private static Iterable<Index<Integer>> targetIndices(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rs, Plated<RealVar> alphas, Plated<RealVar> betas, Plated<RealVar> lambdas, Plated<Monitor>	visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { return data.targets.indices(); }

  private static RealVar rForTarget(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rs, Plated<RealVar> alphas, Plated<RealVar> betas, Plated<RealVar> lambdas, Plated<Monitor>	visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { return rs.get(target); }
	
	private static RealVar passVagueRateForR(RealVar vagueRate) { return vagueRate; }
	/**
	 * Same pass-through as PassVagueRate, used as the rate of each target's r prior.
	 */
	public static class PassVagueRateForR implements Supplier<RealVar> {
    private final Supplier<RealVar> vagueRate;
    @Override public RealVar get() { return BNB.passVagueRateForR(vagueRate.get()); }
    @Override public String toString() { return "vagueRate"; }
    public PassVagueRateForR(Supplier<RealVar> vagueRate) { this.vagueRate = vagueRate; }
  }
	
  private static RealVar alphaForTarget(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rs, Plated<RealVar> alphas, Plated<RealVar> betas, Plated<RealVar> lambdas, Plated<Monitor>	visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { return alphas.get(target); }
	
	private static RealVar passVagueRateForAlpha(RealVar vagueRate) { return vagueRate; }
	/**
	 * Same pass-through, used as the rate of each target's alpha prior.
	 */
	public static class PassVagueRateForAlpha implements Supplier<RealVar> {
    private final Supplier<RealVar> vagueRate;
    @Override public RealVar get() { return BNB.passVagueRateForAlpha(vagueRate.get()); }
    @Override public String toString() { return "vagueRate"; }
    public PassVagueRateForAlpha(Supplier<RealVar> vagueRate) { this.vagueRate = vagueRate; }
  }
  
  private static RealVar betaForTarget(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rs, Plated<RealVar> alphas, Plated<RealVar> betas, Plated<RealVar> lambdas, Plated<Monitor>	visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { return betas.get(target); }
	
	private static RealVar passVagueRateForBeta(RealVar vagueRate) { return vagueRate; }
	/**
	 * Same pass-through, used as the rate of each target's beta prior.
	 */
	public static class PassVagueRateForBeta implements Supplier<RealVar> {
    private final Supplier<RealVar> vagueRate;
    @Override public RealVar get() { return BNB.passVagueRateForBeta(vagueRate.get()); }
    @Override public String toString() { return "vagueRate"; }
    public PassVagueRateForBeta(Supplier<RealVar> vagueRate) { this.vagueRate = vagueRate; }
  }
	
	/**
	 * Only the experiments the data lists for this target, unlike experimentIndices, which walks
	 * them all.
	 */
	private static Iterable<Index<String>> experimentIndicesForTarget(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rs, Plated<RealVar> alphas, Plated<RealVar> betas, Plated<RealVar> lambdas, Plated<Monitor>	visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { return data.experiments.indices(target); }
	
	/**
	 * Ignores the target, so every target observed in one experiment shares that experiment's
	 * lambda.
	 */
	private static RealVar lambdaForExperimentAndTarget(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rs, Plated<RealVar> alphas, Plated<RealVar> betas, Plated<RealVar> lambdas, Plated<Monitor>	visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { return lambdas.get(experiment); }
	
	/**
	 * Ignores the experiment, so the same initial count scales lambda in every experiment for this
	 * target.
	 */
	private static IntVar initialPopCountForTarget(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rs, Plated<RealVar> alphas, Plated<RealVar> betas, Plated<RealVar> lambdas, Plated<Monitor>	visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { return initialPopCounts.get(target); }
	
  /**
   * Builds the count distribution for one target and experiment pair and hooks the monitors onto
   * it; the returned supplier feeds both DistGet and registerMonitors.
   */
  private static Supplier<IntDistribution> distributionForTarget(
  		Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, 
  		Plated<RealVar> rs, Plated<RealVar> alphas, Plated<RealVar> betas, Plated<RealVar> lambdas, 
  		Plated<Monitor>	visibleCloneNumbers, Plated<Monitor> truncatedMeans, 
  		Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, 
  		Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate)
  { 
		// r, alpha and beta depend only on the target, so repeated calls for different experiments
		// of one target build distributions from the same three variables.
		RealVar r = rs.get(target);
  	RealVar alpha = alphas.get(target);
  	RealVar beta = betas.get(target);
  	
  	// DistributionSummary.bnb returns a supplier; the distribution is produced when get() is
  	// called.
  	Supplier<IntDistribution> result = DistributionSummary.bnb(r, alpha, beta);
    
  	// Called once per target and experiment pair, with this experiment's lambda, the shared
  	// distribution supplier, and null as the last argument.
  	DistributionSummary.registerMonitors(visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, target, experiment, result, initialPopCounts, lambdas.get(experiment), null);
  	
  	return result;
	}
  
	/**
	 * Looks up by (target, experiment) in that order; that histogram is the observed data for one
	 * count factor.
	 */
	private static CountFrequencies histogramForTarget(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rs, Plated<RealVar> alphas, Plated<RealVar> betas, Plated<RealVar> lambdas, Plated<Monitor>	visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) { return data.histograms.get(target, experiment); }

	/**
	 * Returns dist.get(); lambda and initialPopCount are passed but not read here.
	 */
	private static IntDistribution distGet(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist)  { return dist.get(); }
  
	/**
	 * Distribution supplier handed to CensoredExchangeableCounts; it defers to the supplier from
	 * distributionForTarget on each get(). toString gives "dist.get".
	 */
	public static class DistGet implements Supplier<IntDistribution> {
    private final RealVar       							lambda;
    private final IntVar       								initialPopCount;
    private final Supplier<IntDistribution>  		dist;
    @Override public IntDistribution  						get()        { return BNB.distGet(lambda, initialPopCount, dist); }
    @Override public String             toString() { return "dist.get"; }
    public DistGet(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) { this.lambda = lambda; this.initialPopCount = initialPopCount; this.dist = dist; }
  }
	
  /**
   * Reads both variables at call time and returns a new constant. Example: lambda 0.5 and
   * initialPopCount 200 give RealConstant(100.0); if either changes, the next get() reflects it.
   */
  private static RealVar scaledLambda(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist)  { return new RealConstant(lambda.doubleValue()*initialPopCount.intValue()); }
  
  /**
   * Second parameter supplier for CensoredExchangeableCounts; it recomputes lambda times initial
   * count on every get(). toString labels it "lambda * initialPopCount".
   */
  public static class ScaledLambda implements Supplier<RealVar> {
    private final RealVar     lambda;
    private final IntVar      initialPopCount;
    private final Supplier<IntDistribution> dist;
    @Override public RealVar  get()        { return BNB.scaledLambda(lambda, initialPopCount, dist); }
    @Override public String   toString()    { return "lambda * initialPopCount"; }
    public ScaledLambda(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) { this.lambda = lambda; this.initialPopCount = initialPopCount; this.dist = dist; }
  }
  
  /**
   * Fallback when no vagueRate was given; returns the constant 0.01 whatever the other arguments
   * are.
   */
  private static RealVar defaultVagueRate(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> rs, Plated<RealVar> alphas, Plated<RealVar> betas, Plated<RealVar> lambdas, Plated<Monitor>	visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans) { return new RealConstant(0.01); }
  
	public BNB(
			@DeboxedName("rs") 																Plated<RealVar> rs,
			@DeboxedName("alphas") 															Plated<RealVar> alphas,
			@DeboxedName("betas") 															Plated<RealVar> betas,
			@DeboxedName("lambdas") 														Plated<RealVar> lambdas,
			@DeboxedName("visibleCloneNumbers")  												Plated<Monitor> visibleCloneNumbers,
			@DeboxedName("truncatedMeans")  												Plated<Monitor> truncatedMeans,
			@DeboxedName("truncatedSqMeans")  												Plated<Monitor> truncatedSqMeans,
			@DeboxedName("winsorizedMeans")												 	Plated<Monitor>	 winsorizedMeans,
			
			@DeboxedName("conditionalWinsorizedMeans")  									Plated<Monitor>	conditionalWinsorizedMeans,
			
		  @Param @DeboxedName("data") 																								Supplier<HumiData> data,
		  @Param @DeboxedName("initialPopCounts") 																						Supplier<Plated<IntVar>> initialPopCounts,
      @Param @DeboxedName("vagueRate") 																								Supplier<RealVar> vagueRate
	)
	{ 
		this.data = data;
		this.initialPopCounts = initialPopCounts;
		this.rs = rs;
		this.alphas = alphas;
		this.betas = betas;
    this.lambdas = lambdas;
    this.visibleCloneNumbers = visibleCloneNumbers;
    this.truncatedMeans = truncatedMeans;
    this.truncatedSqMeans = truncatedSqMeans;
    this.winsorizedMeans = winsorizedMeans;
    this.conditionalWinsorizedMeans = conditionalWinsorizedMeans;
    this.vagueRate = vagueRate;
  }
  
  /**
   * Rebuilds the whole list on each call: first one lambda prior per experiment, then for each
   * target three priors and one count factor per experiment of that target.
   */
  public Collection<ModelComponent> components() {
    ArrayList<ModelComponent> components = new ArrayList<>();
    
    // data.get() and vagueRate.get() are called afresh for every helper call; with
    // ConstantSupplier they return the same objects each time.
    for (Index<String> experiment : experimentIndices(data.get(), initialPopCounts.get(), rs, alphas, betas, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) {
    	// Exponential gets the variable and a rate supplier that reads vagueRate lazily rather
    	// than a fixed number.
    	components.add(new Exponential(lambdaForExperiment(experiment, data.get(), initialPopCounts.get(), rs, alphas, betas, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new PassVagueRate(vagueRate)));
    }
    	// Per target hyperparameters
    for (Index<Integer> target : targetIndices(data.get(), initialPopCounts.get(), rs, alphas, betas, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) {
    	// The r, alpha and beta priors use separate supplier classes but resolve to the same
    	// vagueRate.
    	components.add(new Exponential(rForTarget(target, data.get(), initialPopCounts.get(), rs, alphas, betas, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new PassVagueRateForR(vagueRate)));
    	components.add(new Exponential(alphaForTarget(target, data.get(), initialPopCounts.get(), rs, alphas, betas, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new PassVagueRateForAlpha(vagueRate)));
    	components.add(new Exponential(betaForTarget(target, data.get(), initialPopCounts.get(), rs, alphas, betas, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new PassVagueRateForBeta(vagueRate)));
      // Example: a target listed under experiments E1 and E2 gets two count factors here, both
      // using its r, alpha and beta, but with E1's and E2's lambdas respectively.
      for (Index<String> experiment : experimentIndicesForTarget(target, data.get(), initialPopCounts.get(), rs, alphas, betas, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) { 
      	// lambda and initialPopCount are computed once and reused by both DistGet and
      	// ScaledLambda, so the two suppliers refer to the same variables.
      	RealVar lambda = lambdaForExperimentAndTarget(experiment, target, data.get(), initialPopCounts.get(), rs, alphas, betas, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
        IntVar initialPopCount = initialPopCountForTarget(experiment, target, data.get(), initialPopCounts.get(), rs, alphas, betas, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
        // Builds the distribution supplier and registers monitors as a side effect, so each pair
        // visited here adds one registration.
        Supplier<IntDistribution> dist = distributionForTarget(experiment, target, data.get(), initialPopCounts.get(), rs, alphas, betas, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
        // Combines the observed histogram with the distribution supplier and the scaled-lambda
        // supplier into one factor per target and experiment pair.
        components.add(new CensoredExchangeableCounts(histogramForTarget(experiment, target, data.get(), initialPopCounts.get(), rs, alphas, betas, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new DistGet(lambda, initialPopCount, dist), new ScaledLambda(lambda, initialPopCount, dist))); }
    }
   
    // The list is new for each call and holds no shared state with earlier calls.
    return components;
  }
}
