/*
 * Defines a model of per-target count histograms across experiments, built from the
 * ModelComponents that components() returns. Each experiment lambda and each target mean gets an
 * Exponential prior whose rate is vagueRate. Each (target, experiment) pair gets a
 * CensoredExchangeableCounts on the observed histogram, with a count distribution taken from the
 * target's mean and an expected count of lambda times the target's initial population count. The
 * Builder checks that every field is set, fills in a default vagueRate, and wraps data,
 * initialPopCounts and vagueRate in constant suppliers before calling the constructor.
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

public class Poi implements Model {

	/**
	 * Read through get() on every use, so data, initialPopCounts and vagueRate are always accessed
	 * through their suppliers rather than held directly.
	 */
	@Param private final Supplier<HumiData> data;
	@Param private final Supplier<Plated<IntVar>> initialPopCounts;
	
	/**
	 * Target means, keyed by the Integer target index; each gets an Exponential prior and sets the
	 * count distribution of every experiment under that target.
	 */
	private final Plated<RealVar> means;
	
	/**
	 * Experiment rates, keyed by the String experiment index; one lambda is shared by every target
	 * that lists the experiment and only enters the expected count.
	 */
	private final Plated<RealVar> lambdas;
	
	/**
	 * Each of the five Monitor plates is handed to DistributionSummary.registerMonitors while
	 * components() runs; none is read elsewhere in this class.
	 */
	private final Plated<Monitor> visibleCloneNumbers;
	
	private final Plated<Monitor> truncatedMeans;

	private final Plated<Monitor> truncatedSqMeans;
	
	private final Plated<Monitor> winsorizedMeans;
	
	private final Plated<Monitor> conditionalWinsorizedMeans;
	
	@Param private final Supplier<RealVar> vagueRate;
	
	/**
	 * Each setter records an _initialized flag, and build() uses these flags to reject a builder
	 * left incomplete by code rather than filled from the command line.
	 */
	public static class Builder implements ModelBuilder { 
		/**
		 * Only builderFromCommandLine sets this flag to true, which turns off every missing-field
		 * check in build().
		 */
		private boolean fromCommandLine = false;
		@Arg public HumiData data; private boolean data_initialized = false; public Builder setData(HumiData data) { data_initialized = true; this.data = data; return this; }
		@Arg public Plated<IntVar> initialPopCounts; private boolean initialPopCounts_initialized = false; public Builder setInitialPopCounts(Plated<IntVar> initialPopCounts) { initialPopCounts_initialized = true; this.initialPopCounts = initialPopCounts; return this; }
		@Arg public Plated<RealVar> means; private boolean means_initialized = false; public Builder setMeans(Plated<RealVar> means) { means_initialized = true; this.means = means; return this; }
		@Arg public Plated<RealVar> lambdas; private boolean lambdas_initialized = false; public Builder setLambdas(Plated<RealVar> lambdas) { lambdas_initialized = true; this.lambdas = lambdas; return this; }
		@Arg public Plated<Monitor> visibleCloneNumbers; private boolean visibleCloneNumbers_initialized = false; public Builder setVisibleCloneNumbers(Plated<Monitor> visibleCloneNumbers) { visibleCloneNumbers_initialized = true; this.visibleCloneNumbers = visibleCloneNumbers; return this; }
		@Arg public Plated<Monitor> truncatedMeans; private boolean truncatedMeans_initialized = false; public Builder setTruncatedMeans(Plated<Monitor> truncatedMeans) { truncatedMeans_initialized = true; this.truncatedMeans = truncatedMeans; return this; }
		@Arg public Plated<Monitor> truncatedSqMeans; private boolean truncatedSqMeans_initialized = false; public Builder setTruncatedSqMeans(Plated<Monitor> truncatedSqMeans) { truncatedSqMeans_initialized = true; this.truncatedSqMeans = truncatedSqMeans; return this; }
		@Arg public Plated<Monitor> winsorizedMeans; private boolean winsorizedMeans_initialized = false; public Builder setWinsorizedMeans(Plated<Monitor> winsorizedMeans) { winsorizedMeans_initialized = true; this.winsorizedMeans = winsorizedMeans; return this; }
		@Arg public Plated<Monitor> conditionalWinsorizedMeans; private boolean conditionalWinsorizedMeans_initialized = false; public Builder setConditionalWinsorizedMeans(Plated<Monitor> conditionalWinsorizedMeans) { conditionalWinsorizedMeans_initialized = true; this.conditionalWinsorizedMeans = conditionalWinsorizedMeans; return this; }
	
		/**
		 * Left null unless set; build() treats both null and an empty Optional as absent and falls
		 * back to defaultVagueRate.
		 */
		@Arg public Optional<RealVar> vagueRate;
		public Builder setVagueRate(RealVar vagueRate) { this.vagueRate = Optional.of(vagueRate); return this; }
		
		@Override
		public Poi build() {
			// Nine checks run in field order, so the exception names only the first missing field,
			// e.g. "data" even if several are missing; vagueRate has no check because it has a
			// default.
			if (!fromCommandLine && !data_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing " + "data");
			
			if (!fromCommandLine && !initialPopCounts_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing " + "initialPopCounts");
			
			if (!fromCommandLine && !means_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing " + "means");
			
			if (!fromCommandLine && !lambdas_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing " + "lambdas");
			
			if (!fromCommandLine && !visibleCloneNumbers_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing " + "visibleCloneNumbers");
			
			if (!fromCommandLine && !truncatedMeans_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing " + "truncatedMeans");
			
			if (!fromCommandLine && !truncatedSqMeans_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing " + "truncatedSqMeans");

			if (!fromCommandLine && !winsorizedMeans_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing " + "winsorizedMeans");
			
			if (!fromCommandLine && !conditionalWinsorizedMeans_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing " + "conditionalWinsorizedMeans");
			
			// The default is computed only when no rate was supplied; the other fields are passed
			// along but defaultVagueRate does not use them.
			final RealVar vagueRate = this.vagueRate != null && this.vagueRate.isPresent() ? this.vagueRate.get() : defaultVagueRate(data, initialPopCounts, means, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans);
			
			// Argument order follows the constructor: the non-parameter plates first, then the
			// three values that are wrapped in ConstantSupplier to fit the @Param Supplier fields.
			return new Poi(means, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, new ConstantSupplier(data), new ConstantSupplier(initialPopCounts), new ConstantSupplier(vagueRate));
		}
	}
	
	/**
	 * Marked as the entry the command-line initializer uses; the returned builder skips the field
	 * checks in build(), so fields not filled by the parser reach the constructor as null.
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
	
	public Plated<RealVar> getMeans() {
		return means;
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
	 * Hands the Builder class and the raw arguments to the blang runner, which parses them into a
	 * Builder through builderFromCommandLine.
	 */
	public static void main(String[] args) {
		StaticJavaUtils.callRunner(Builder.class, args);		
	}
	
	/**
	 * The helpers below take the full list of model fields whether they use them or not; each one
	 * reads a single field and ignores the rest.
	 */
	private static Iterable<Index<String>> experimentIndices(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> means,
 Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
 Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
	return data.experiments.indices();}
	
	private static RealVar experimentLambda(Index<String> experiment, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> means,
 Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
 Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
	return lambdas.get(experiment);}
	
	/**
	 * Identity on vagueRate; lambdas and means share the same rate value through their two
	 * supplier classes.
	 */
	private static RealVar vagueRateOfLambda(RealVar vagueRate) {
	return vagueRate;}
	
	/**
	 * Defers vagueRate.get() until get() is called, so the Exponential sees the current rate value
	 * instead of one captured when components() ran.
	 */
	static public class LambdaRateSupplier implements Supplier<RealVar> {
		
		private final Supplier<RealVar> vagueRate;
		
		@Override
		public RealVar get() {
			return vagueRateOfLambda(vagueRate.get());
		}

		@Override
		public String toString() {
			return ("vagueRate");
		}
		
		public LambdaRateSupplier(Supplier<RealVar> vagueRate) {
			this.vagueRate = vagueRate;
		}
	}
	/**
	 * Every target index in the data; each yields one mean prior plus one likelihood per
	 * experiment listed under it.
	 */
	private static Iterable<Index<Integer>> targetIndices(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> means,
 Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
 Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
	return data.targets.indices();}
	
	private static RealVar targetMean(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> means,
 Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
 Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
	return means.get(target);}
	
	private static RealVar vagueRateOfMean(RealVar vagueRate) {
	return vagueRate;}
	
	static public class MeanRateSupplier implements Supplier<RealVar> {
		
		private final Supplier<RealVar> vagueRate;
		
		@Override
		public RealVar get() {
			return vagueRateOfMean(vagueRate.get());
		}

		@Override
		public String toString() {
			return ("vagueRate");
		}
		
		public MeanRateSupplier(Supplier<RealVar> vagueRate) {
			this.vagueRate = vagueRate;
		}
	}
	/**
	 * Only the experiments the data lists for this target, so pairs with no entry in the data
	 * produce no component.
	 */
	private static Iterable<Index<String>> experimentIndicesForTarget(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts,
 Plated<RealVar> means, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans,
 Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans,
 RealVar vagueRate) {
	return data.experiments.indices(target);}
	
	/**
	 * Ignores target: the lambda depends only on the experiment, so two targets measured in one
	 * experiment share the same lambda.
	 */
	private static RealVar targetExperimentLambda(Index<String> experiment, Index<Integer> target, HumiData data,
 Plated<IntVar> initialPopCounts, Plated<RealVar> means, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers,
 Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans,
 Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
	return lambdas.get(experiment);}
	
	/**
	 * Ignores experiment: every experiment under a target uses the same initial population count
	 * from initialPopCounts.
	 */
	private static IntVar initialPopCount(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts,
 Plated<RealVar> means, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans,
 Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans,
 RealVar vagueRate) {
	return initialPopCounts.get(target);}
	
	/**
	 * Builds the count distribution from the target's mean alone, then registers monitors for this
	 * pair; since components() calls this once per (target, experiment) pair, monitor registration
	 * happens once per pair each time components() runs.
	 */
	private static Supplier<IntDistribution> distribution(Index<String> experiment, Index<Integer> target, HumiData data,
 Plated<IntVar> initialPopCounts, Plated<RealVar> means, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers,
 Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans,
 Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
	RealVar mean = means.get(target);
	final Supplier<IntDistribution> result = DistributionSummary.poi(mean);
	// The experiment's lambda is passed so the monitors can use it, and the final argument is left
	// null.
	DistributionSummary.registerMonitors(visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, target, experiment, result, initialPopCounts, lambdas.get(experiment), null);
	return result;}
	
	/**
	 * Looks up the observed counts by (target, experiment); the likelihood component for the pair
	 * is built on this histogram.
	 */
	private static CountFrequencies histogram(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts,
 Plated<RealVar> means, Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans,
 Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans,
 RealVar vagueRate) {
	return data.histograms.get(target, experiment);}
	
	/**
	 * Returns dist.get() and leaves lambda and initialPopCount unused, so the count distribution
	 * depends only on the target mean and not on the experiment.
	 */
	private static IntDistribution countDistribution(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) {
	return dist.get();}
	
	/**
	 * Holds the pair's lambda, initial count and distribution supplier, and re-evaluates
	 * countDistribution on each get().
	 */
	static public class CountDistributionSupplier implements Supplier<IntDistribution> {
		
		private final RealVar lambda;
		
		private final IntVar initialPopCount;
		
		private final Supplier<IntDistribution> dist;
		
		@Override
		public IntDistribution get() {
			return countDistribution(lambda, initialPopCount, dist);
		}

		@Override
		public String toString() {
			return ("dist.get");
		}
		
		public CountDistributionSupplier(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) {
			this.lambda = lambda;
			this.initialPopCount = initialPopCount;
			this.dist = dist;
		}
	}
	/**
	 * Computed fresh on each call from the current values, e.g. lambda 0.5 and initialPopCount 200
	 * give a RealConstant of 100.0; dist is not used.
	 */
	private static RealVar expectedCount(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) {
	return new RealConstant(lambda.doubleValue() * initialPopCount.intValue());}
	
	// Used when no vagueRate is given to the builder
	private static RealVar defaultVagueRate(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> means,
 Plated<RealVar> lambdas, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans,
 Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans) {
	// A fixed rate of 0.01; under the usual rate form of the Exponential this gives lambdas and
	// means a prior mean of 1 / 0.01 = 100.
	return new RealConstant(1e-2);}
	
	/**
	 * Supplies the expected count to CensoredExchangeableCounts; its toString text matches the
	 * formula in expectedCount.
	 */
	static public class ExpectedCountSupplier implements Supplier<RealVar> {
		
		private final RealVar lambda;
		
		private final IntVar initialPopCount;
		
		private final Supplier<IntDistribution> dist;
		
		@Override
		public RealVar get() {
			return expectedCount(lambda, initialPopCount, dist);
		}

		@Override
		public String toString() {
			return ("lambda * initialPopCount");
		}
		
		public ExpectedCountSupplier(RealVar lambda, IntVar initialPopCount, Supplier<IntDistribution> dist) {
			this.lambda = lambda;
			this.initialPopCount = initialPopCount;
			this.dist = dist;
		}
	}
	/**
	 * Plates and monitors are stored as given; data, initialPopCounts and vagueRate must be
	 * suppliers, which the Builder provides by wrapping each in a ConstantSupplier.
	 */
	public Poi(
@DeboxedName("means") Plated<RealVar> means
,@DeboxedName("lambdas") Plated<RealVar> lambdas
,@DeboxedName("visibleCloneNumbers") Plated<Monitor> visibleCloneNumbers
,@DeboxedName("truncatedMeans") Plated<Monitor> truncatedMeans
,@DeboxedName("truncatedSqMeans") Plated<Monitor> truncatedSqMeans
,@DeboxedName("winsorizedMeans") Plated<Monitor> winsorizedMeans
,@DeboxedName("conditionalWinsorizedMeans") Plated<Monitor> conditionalWinsorizedMeans
,	@Param @DeboxedName("data") Supplier<HumiData> data
,	@Param @DeboxedName("initialPopCounts") Supplier<Plated<IntVar>> initialPopCounts
,	@Param @DeboxedName("vagueRate") Supplier<RealVar> vagueRate
) {
		this.data = data;
		this.initialPopCounts = initialPopCounts;
		this.means = means;
		this.lambdas = lambdas;
		this.visibleCloneNumbers = visibleCloneNumbers;
		this.truncatedMeans = truncatedMeans;
		this.truncatedSqMeans = truncatedSqMeans;
		this.winsorizedMeans = winsorizedMeans;
		this.conditionalWinsorizedMeans = conditionalWinsorizedMeans;
		this.vagueRate = vagueRate;
	}
	
	/**
	 * Builds a new list on each call: E experiment priors, T target priors, and one count
	 * likelihood per (target, experiment) pair. For example, 3 experiments and 2 targets with 3
	 * experiments each give 3 + 2 + 6 = 11 components.
	 */
	@Override
	public Collection<ModelComponent> components() {
		final ArrayList<ModelComponent> components = new ArrayList<>();
		for (Index<String> experiment : experimentIndices(data.get(), initialPopCounts.get(), means, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) {
			// The rate goes in as a LambdaRateSupplier around the vagueRate supplier itself, not
			// the value from vagueRate.get(), so the prior reads the rate at evaluation time.
			components.add(new Exponential(experimentLambda(experiment, data.get(), initialPopCounts.get(), means, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new LambdaRateSupplier(vagueRate)));
		}
		for (Index<Integer> target : targetIndices(data.get(), initialPopCounts.get(), means, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) {
			components.add(new Exponential(targetMean(target, data.get(), initialPopCounts.get(), means, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new MeanRateSupplier(vagueRate)));
			// Nested under the target loop so that each likelihood is built with both indices
			// available.
			for (Index<String> experiment : experimentIndicesForTarget(target, data.get(), initialPopCounts.get(), means, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) {
				RealVar lambda = targetExperimentLambda(experiment, target, data.get(), initialPopCounts.get(), means, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
				IntVar initialPopCount = initialPopCount(experiment, target, data.get(), initialPopCounts.get(), means, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
				// Calling distribution here also registers this pair's monitors, so the call must
				// stay inside the loop to register once per pair.
				Supplier<IntDistribution> dist = distribution(experiment, target, data.get(), initialPopCounts.get(), means, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
				// The count distribution and the expected-count supplier share the same lambda,
				// initialPopCount and dist objects built just above.
				components.add(new CensoredExchangeableCounts(
						histogram(experiment, target, data.get(), initialPopCounts.get(), means, lambdas, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()),
						new CountDistributionSupplier(lambda, initialPopCount, dist), new ExpectedCountSupplier(lambda, initialPopCount, dist)));
			}
		}
		return components;
	}
}
