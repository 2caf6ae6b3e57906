/*
 * Defines a Blang probabilistic model over clone-count histograms. Each target gets parameters pi,
 * r1, alpha1, beta1, r2, alpha2 and beta2, which DistributionSummary.mixBnb combines into one
 * count distribution. Each experiment gets a shape and a rate. The nested Builder collects every
 * plate, either from its setters or by command-line injection, fills in a 0.01 constant vagueRate
 * when none is given, and calls the constructor. components() then lists the model: an Exponential
 * prior with vagueRate as its rate on each shape, rate, r and alpha/beta value, a Uniform(0, 0.5)
 * prior on each pi, and one MarginalizedGammaCensoredCounts factor per observed (target,
 * experiment) histogram.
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

import humi.CountFrequencies;
import humi.DistributionSummary;
import humi.HumiData;
import humi.MarginalizedGammaCensoredCounts;
import humi.Monitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

public class LocalLambdaMixBNB implements Model {
	
	/**
	 * The builder wraps both values in ConstantSupplier, so every get() returns the object given
	 * to the builder.
	 */
	@Param private final Supplier<HumiData> data;
	@Param private final Supplier<Plated<IntVar>> initialPopCounts;
	
	/**
	 * The first triple, read per target by targetR1, targetAlpha1 and targetBeta1, and passed
	 * together with the second triple and pi to mixBnb in mixtureDistribution.
	 */
	private final Plated<RealVar> r1s;
	private final Plated<RealVar> alpha1s;
	private final Plated<RealVar> beta1s;
	private final Plated<RealVar> r2s;
	private final Plated<RealVar> alpha2s;
	private final Plated<RealVar> beta2s;
	/**
	 * Per-target value whose prior is ContinuousUniform between 0.0 and 0.5, so legal values lie
	 * in [0, 0.5].
	 */
	private final Plated<RealVar> pis;
	
	/**
	 * Keyed by experiment, not by target: every target that lists an experiment reads the same
	 * shape and rate RealVar for it.
	 */
	private final Plated<RealVar> shapes;
	private final Plated<RealVar> rates;

	/**
	 * No prior in this class reads these plates; they are only handed to
	 * DistributionSummary.registerMonitors inside mixtureDistribution.
	 */
	private final Plated<Monitor> visibleCloneNumbers;
	private final Plated<Monitor> truncatedMeans, truncatedSqMeans;
	private final Plated<Monitor> winsorizedMeans, conditionalWinsorizedMeans;
	
	/**
	 * One value serves as the rate of all eight Exponential priors; when it is not supplied,
	 * defaultVagueRate sets it to the constant 0.01.
	 */
	@Param private final Supplier<RealVar> vagueRate;

	public static class Builder implements ModelBuilder {
		@Override
		public LocalLambdaMixBNB build() {
			// These checks apply only to setter-built builders and run in declaration order, so
			// only the first missing field is named. A public field assigned directly, without its
			// setter, still counts as missing here.
			if (!fromCommandLine && !data_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing data");
			}
			if (!fromCommandLine && !initialPopCounts_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing initialPopCounts");
			}
			if (!fromCommandLine && !r1s_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing r1s");
			}
			if (!fromCommandLine && !alpha1s_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing alpha1s");
			}
			if (!fromCommandLine && !beta1s_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing beta1s");
			}
			if (!fromCommandLine && !r2s_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing r2s");
			}
			if (!fromCommandLine && !alpha2s_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing alpha2s");
			}
			if (!fromCommandLine && !beta2s_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing beta2s");
			}
			if (!fromCommandLine && !pis_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing pis");
			}
			if (!fromCommandLine && !shapes_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing shapes");
			}
			if (!fromCommandLine && !rates_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing rates");
			}
			if (!fromCommandLine && !visibleCloneNumbers_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing visibleCloneNumbers");
			}
			if (!fromCommandLine && !truncatedMeans_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing truncatedMeans");
			}
			if (!fromCommandLine && !truncatedSqMeans_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing truncatedSqMeans");
			}
			if (!fromCommandLine && !winsorizedMeans_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing winsorizedMeans");
			}
			if (!fromCommandLine && !conditionalWinsorizedMeans_initialized) {
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing conditionalWinsorizedMeans");
			}
			// vagueRate is optional and falls back to its default value
			RealVar vagueRate;
			// The null test is needed because a setter-built builder leaves this Optional field
			// null until setVagueRate is called, while the command-line path can supply
			// Optional.empty().
			if (this.vagueRate != null && this.vagueRate.isPresent()) {
				vagueRate = this.vagueRate.get();
			} else {
				// Every plate is passed along, but defaultVagueRate reads none of them and always
				// returns RealConstant(0.01).
				vagueRate = defaultVagueRate(data, initialPopCounts, r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans);
			}
			// Arguments follow the constructor's order: the fourteen latent or monitor plates
			// first, then the three @Param values, each wrapped in a ConstantSupplier.
			return new LocalLambdaMixBNB(r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, new ConstantSupplier<>(data), new ConstantSupplier<>(initialPopCounts), new ConstantSupplier<>(vagueRate));
		}
		
		/**
		 * Set to true only by builderFromCommandLine; it disables every completeness check in
		 * build().
		 */
		private boolean fromCommandLine = false;
		
		@Arg public HumiData data;
		@Arg public Plated<IntVar> initialPopCounts;
		
		@Arg public Plated<RealVar> r1s;
		@Arg public Plated<RealVar> alpha1s;
		@Arg public Plated<RealVar> beta1s;
		
		@Arg public Plated<RealVar> r2s;
		@Arg public Plated<RealVar> alpha2s;
		@Arg public Plated<RealVar> beta2s;
		
		@Arg public Plated<RealVar> pis;
		
		@Arg public Plated<RealVar> shapes;
		@Arg public Plated<RealVar> rates;
		
		@Arg public Plated<Monitor> visibleCloneNumbers;
		@Arg public Plated<Monitor> truncatedMeans;
		@Arg public Plated<Monitor> truncatedSqMeans;
		@Arg public Plated<Monitor> winsorizedMeans;
		@Arg public Plated<Monitor> conditionalWinsorizedMeans;
		/**
		 * Optional because a default exists. Unlike the other fields it has no _initialized flag,
		 * since build() never rejects its absence.
		 */
		@Arg public Optional<RealVar> vagueRate;
		
		/**
		 * One flag per required field, set only by the matching setter. They are what build()
		 * consults when fromCommandLine is false.
		 */
		private boolean data_initialized = false;
		private boolean initialPopCounts_initialized = false;
		private boolean r1s_initialized = false;
		private boolean alpha1s_initialized = false;
		private boolean beta1s_initialized = false;
		private boolean r2s_initialized = false;
		private boolean alpha2s_initialized = false;
		private boolean beta2s_initialized = false;
		private boolean pis_initialized = false;
		private boolean shapes_initialized = false;
		private boolean rates_initialized = false;
		private boolean visibleCloneNumbers_initialized = false;
		private boolean truncatedMeans_initialized = false;
		private boolean truncatedSqMeans_initialized = false;
		private boolean winsorizedMeans_initialized = false;
		private boolean conditionalWinsorizedMeans_initialized = false;
		
		/**
		 * Each setter raises its flag, stores the value and returns this so calls can be chained
		 * before build().
		 */
		public Builder setData(HumiData data) {
			data_initialized = true;
			this.data = data;
			return this;
		}
		
		public Builder setInitialPopCounts(Plated<IntVar> initialPopCounts) {
			initialPopCounts_initialized = true;
			this.initialPopCounts = initialPopCounts;
			return this;
		}
		
		public Builder setR1s(Plated<RealVar> r1s) {
			r1s_initialized = true;
			this.r1s = r1s;
			return this;
		}
		
		public Builder setAlpha1s(Plated<RealVar> alpha1s) {
			alpha1s_initialized = true;
			this.alpha1s = alpha1s;
			return this;
		}
		
		public Builder setBeta1s(Plated<RealVar> beta1s) {
			beta1s_initialized = true;
			this.beta1s = beta1s;
			return this;
		}
		
		public Builder setR2s(Plated<RealVar> r2s) {
			r2s_initialized = true;
			this.r2s = r2s;
			return this;
		}
		
		public Builder setAlpha2s(Plated<RealVar> alpha2s) {
			alpha2s_initialized = true;
			this.alpha2s = alpha2s;
			return this;
		}
		
		public Builder setBeta2s(Plated<RealVar> beta2s) {
			beta2s_initialized = true;
			this.beta2s = beta2s;
			return this;
		}
		
		public Builder setPis(Plated<RealVar> pis) {
			pis_initialized = true;
			this.pis = pis;
			return this;
		}
		
		public Builder setShapes(Plated<RealVar> shapes) {
			shapes_initialized = true;
			this.shapes = shapes;
			return this;
		}
		
		public Builder setRates(Plated<RealVar> rates) {
			rates_initialized = true;
			this.rates = rates;
			return this;
		}
		
		public Builder setVisibleCloneNumbers(Plated<Monitor> visibleCloneNumbers) {
			visibleCloneNumbers_initialized = true;
			this.visibleCloneNumbers = visibleCloneNumbers;
			return this;
		}
		
		public Builder setTruncatedMeans(Plated<Monitor> truncatedMeans) {
			truncatedMeans_initialized = true;
			this.truncatedMeans = truncatedMeans;
			return this;
		}
		
		public Builder setTruncatedSqMeans(Plated<Monitor> truncatedSqMeans) {
			truncatedSqMeans_initialized = true;
			this.truncatedSqMeans = truncatedSqMeans;
			return this;
		}
		
		public Builder setWinsorizedMeans(Plated<Monitor> winsorizedMeans) {
			winsorizedMeans_initialized = true;
			this.winsorizedMeans = winsorizedMeans;
			return this;
		}
		
		public Builder setConditionalWinsorizedMeans(Plated<Monitor> conditionalWinsorizedMeans) {
			conditionalWinsorizedMeans_initialized = true;
			this.conditionalWinsorizedMeans = conditionalWinsorizedMeans;
			return this;
		}
		
		/**
		 * Optional.of throws NullPointerException for a null argument, so this setter cannot be
		 * used to clear the value.
		 */
		public Builder setVagueRate(RealVar vagueRate) {
			this.vagueRate = Optional.of(vagueRate);
			return this;
		}
	}
	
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
	
	public Plated<RealVar> getR1s() {
		return r1s;
	}
	
	public Plated<RealVar> getAlpha1s() {
		return alpha1s;
	}
	
	public Plated<RealVar> getBeta1s() {
		return beta1s;
	}
	
	
	public Plated<RealVar> getR2s() {
		return r2s;
	}
	
	public Plated<RealVar> getAlpha2s() {
		return alpha2s;
	}
	
	public Plated<RealVar> getBeta2s() {
		return beta2s;
	}
	
	
	public Plated<RealVar> getPis() {
		return pis;
	}
	
	public Plated<RealVar> getShapes() {
		return shapes;
	}

	public Plated<RealVar> getRates() {
		return rates;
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

	/**
	 * Returns whatever the vagueRate supplier yields: the builder's value or the 0.01 default.
	 */
	public RealVar getVagueRate() {
		return vagueRate.get();
	}
	
	/**
	 * Hands Builder.class and the raw arguments to StaticJavaUtils.callRunner, which drives
	 * construction from the command line.
	 */
	public static void main(String [] arguments) {
		StaticJavaUtils.callRunner(Builder.class, arguments);
	}
	
	public LocalLambdaMixBNB(
			@DeboxedName("r1s") Plated<RealVar> r1s,
			@DeboxedName("alpha1s") Plated<RealVar> alpha1s,
			@DeboxedName("beta1s") Plated<RealVar> beta1s,
			@DeboxedName("r2s") Plated<RealVar> r2s,
			@DeboxedName("alpha2s") Plated<RealVar> alpha2s,
			@DeboxedName("beta2s") Plated<RealVar> beta2s,
			@DeboxedName("pis") Plated<RealVar> pis,
			@DeboxedName("shapes") Plated<RealVar> shapes,
			@DeboxedName("rates") Plated<RealVar> rates,
			@DeboxedName("visibleCloneNumbers") Plated<Monitor> visibleCloneNumbers,
			@DeboxedName("truncatedMeans") Plated<Monitor> truncatedMeans,
			@DeboxedName("truncatedSqMeans") Plated<Monitor> truncatedSqMeans,
			@DeboxedName("winsorizedMeans") Plated<Monitor> winsorizedMeans,
			@DeboxedName("conditionalWinsorizedMeans") Plated<Monitor> conditionalWinsorizedMeans,
			@Param @DeboxedName("data") Supplier<HumiData> data, 
			@Param @DeboxedName("initialPopCounts") Supplier<Plated<IntVar>> initialPopCounts,
			@Param @DeboxedName("vagueRate") Supplier<RealVar> vagueRate
			) {
		this.data = data;
		this.initialPopCounts = initialPopCounts;
		this.r1s = r1s;
		this.alpha1s = alpha1s;
		this.beta1s = beta1s;
		this.r2s = r2s;
		this.alpha2s = alpha2s;
		this.beta2s = beta2s;
		this.pis = pis;
		this.shapes = shapes;
		this.rates = rates;
		this.visibleCloneNumbers = visibleCloneNumbers;
		this.truncatedMeans = truncatedMeans;
		this.truncatedSqMeans = truncatedSqMeans;
		this.winsorizedMeans = winsorizedMeans;
		this.conditionalWinsorizedMeans = conditionalWinsorizedMeans;
		this.vagueRate = vagueRate;
	}

	/**
	 * Builds the component list fresh on each call. First come 2 per experiment (shape, rate
	 * priors). Then, per target, 7 priors followed by one likelihood per experiment of that
	 * target. Example: 3 experiments and 2 targets that each list all 3 give 6 + 14 + 6 = 26
	 * components.
	 */
	@Override
	public Collection<ModelComponent> components() {
		ArrayList<ModelComponent> components = new ArrayList<>();
		
		// Iterates over every experiment in the data, whether or not a target references it. Each
		// one gets Exponential priors on its shape and rate, with the vagueRate supplier read
		// lazily.
		for (Index<String> experiment : experimentIndices(data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) {
			components.add(new Exponential(experimentShape(experiment, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new VagueRateForShapeSupplier(vagueRate)));
			components.add(new Exponential(experimentRate(experiment, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new VagueRateForRateSupplier(vagueRate)));
		}
		
		// For each target, pi gets Uniform(0, 0.5) and the six r/alpha/beta values get
		// Exponential(vagueRate) priors, in the order pi, r1, alpha1, beta1, r2, alpha2, beta2.
		for (Index<Integer> target : targetIndices(data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) {
			components.add(new ContinuousUniform(targetPi(target, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new ZeroConstantSupplier(), new HalfConstantSupplier()));
			components.add(new Exponential(targetR1(target, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new VagueRateForR1Supplier(vagueRate)));
			components.add(new Exponential(targetAlpha1(target, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new VagueRateForAlpha1Supplier(vagueRate)));
			components.add(new Exponential(targetBeta1(target, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new VagueRateForBeta1Supplier(vagueRate)));
			components.add(new Exponential(targetR2(target, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new VagueRateForR2Supplier(vagueRate)));
			components.add(new Exponential(targetAlpha2(target, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new VagueRateForAlpha2Supplier(vagueRate)));
			components.add(new Exponential(targetBeta2(target, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new VagueRateForBeta2Supplier(vagueRate)));

			// Only the experiments that data.experiments.indices(target) lists for this target
			// produce a likelihood factor, so a (target, experiment) pair absent there contributes
			// nothing.
			for (Index<String> experiment : experimentIndicesForTarget(target, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get())) {
				RealVar shape = experimentShapeForTarget(experiment, target, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
				RealVar rate = experimentRateForTarget(experiment, target, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
				// The initial population count is looked up by target alone, so all experiments of
				// one target share the same IntVar.
				IntVar initialPopCount = initialPopCountForTarget(experiment, target, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
				// Called once per (target, experiment) pair, so mixBnb and monitor registration
				// run once per pair even though the mixture parameters depend only on the target.
				// Example: 2 targets with 3 experiments each give 6 mixBnb calls.
				Supplier<IntDistribution> dist = mixtureDistribution(experiment, target, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get());
				
				// The four suppliers each capture the same shape, rate, count and distribution,
				// but each returns only its own value. Their toString names ("dist.get", "shape",
				// "rate", "initialPopCount") label the arguments.
				components.add(new MarginalizedGammaCensoredCounts(targetExperimentHistogram(experiment, target, data.get(), initialPopCounts.get(), r1s, alpha1s, beta1s, r2s, alpha2s, beta2s, pis, shapes, rates, visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, vagueRate.get()), new DistGetSupplier(shape, rate, initialPopCount, dist), new ShapeSupplier(shape, rate, initialPopCount, dist), new RateSupplier(shape, rate, initialPopCount, dist), new InitialPopCountSupplier(shape, rate, initialPopCount, dist)));
			}
		}
		return components;
	}
	
	/**
	 * All experiment indices in the data. Like the other static helpers, it takes the full
	 * argument list but reads only what it needs, here data.
	 */
	private static Iterable<Index<String>> experimentIndices(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return data.experiments.indices();
	}

	/**
	 * Returns the experiment's entry from shapes; the same lookup is repeated in
	 * experimentShapeForTarget.
	 */
	private static RealVar experimentShape(Index<String> experiment, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return shapes.get(experiment);
	}

	/**
	 * Identity; the prior on shapes uses vagueRate unchanged.
	 */
	private static RealVar vagueRateForShape(RealVar vagueRate) {
		return vagueRate;
	}

	/**
	 * Defers to the model's vagueRate supplier on each get(), so the prior always sees the current
	 * supplied value; toString gives the name "vagueRate".
	 */
	public static class VagueRateForShapeSupplier implements Supplier<RealVar> {
		private final Supplier<RealVar> vagueRate;
		@Override
		public RealVar get() {
			return vagueRateForShape(vagueRate.get());
		}
		@Override
		public String toString() {
			return "vagueRate";
		}
		public VagueRateForShapeSupplier(Supplier<RealVar> vagueRate) {
			this.vagueRate = vagueRate;
		}
	}

	/**
	 * Returns the experiment's entry from rates; experimentRateForTarget repeats this lookup.
	 */
	private static RealVar experimentRate(Index<String> experiment, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return rates.get(experiment);
	}

	/**
	 * Identity, so the prior on rates uses vagueRate unchanged.
	 */
	private static RealVar vagueRateForRate(RealVar vagueRate) {
		return vagueRate;
	}

	/**
	 * Same lazy pattern as VagueRateForShapeSupplier, used as the rate of the Exponential on each
	 * experiment rate.
	 */
	public static class VagueRateForRateSupplier implements Supplier<RealVar> {
		private final Supplier<RealVar> vagueRate;
		@Override
		public RealVar get() {
			return vagueRateForRate(vagueRate.get());
		}
		@Override
		public String toString() {
			return "vagueRate";
		}
		public VagueRateForRateSupplier(Supplier<RealVar> vagueRate) {
			this.vagueRate = vagueRate;
		}
	}

	/**
	 * All target indices in the data; each one yields seven priors in components().
	 */
	private static Iterable<Index<Integer>> targetIndices(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return data.targets.indices();
	}

	/**
	 * Reads the target's entry from pis, the variable given the Uniform(0, 0.5) prior.
	 */
	private static RealVar targetPi(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return pis.get(target);
	}

	/**
	 * Builds a new RealConstant on each call rather than sharing one instance.
	 */
	private static RealVar zeroConstant() {
		return new RealConstant(0.0);
	}

	/**
	 * Supplies the lower bound 0.0 of the pi prior; toString matches the value.
	 */
	public static class ZeroConstantSupplier implements Supplier<RealVar> {
		@Override
		public RealVar get() {
			return zeroConstant();
		}
		@Override
		public String toString() {
			return "0.0";
		}
	}

	/**
	 * Builds a new RealConstant on each call, giving the upper bound 0.5 of the pi prior.
	 */
	private static RealVar halfConstant() {
		return new RealConstant(0.5);
	}

	/**
	 * Supplies the upper bound 0.5 of the pi prior, with a matching toString.
	 */
	public static class HalfConstantSupplier implements Supplier<RealVar> {
		@Override
		public RealVar get() {
			return halfConstant();
		}
		@Override
		public String toString() {
			return "0.5";
		}
	}

	/**
	 * Reads the target's entry from r1s; the same RealVar is read again in mixtureDistribution.
	 */
	private static RealVar targetR1(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return r1s.get(target);
	}

	/**
	 * Identity, so the prior on r1 uses vagueRate directly.
	 */
	private static RealVar vagueRateForR1(RealVar vagueRate) {
		return vagueRate;
	}

	/**
	 * Reads the model's vagueRate supplier on each get() to give the Exponential rate for r1.
	 */
	public static class VagueRateForR1Supplier implements Supplier<RealVar> {
		private final Supplier<RealVar> vagueRate;
		@Override
		public RealVar get() {
			return vagueRateForR1(vagueRate.get());
		}
		@Override
		public String toString() {
			return "vagueRate";
		}
		public VagueRateForR1Supplier(Supplier<RealVar> vagueRate) {
			this.vagueRate = vagueRate;
		}
	}

	/**
	 * Reads the target's entry from alpha1s.
	 */
	private static RealVar targetAlpha1(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return alpha1s.get(target);
	}

	/**
	 * Identity, so the prior on alpha1 uses vagueRate directly.
	 */
	private static RealVar vagueRateForAlpha1(RealVar vagueRate) {
		return vagueRate;
	}

	/**
	 * Lazy vagueRate supplier for the alpha1 prior, same pattern as the other vagueRate suppliers.
	 */
	public static class VagueRateForAlpha1Supplier implements Supplier<RealVar> {
		private final Supplier<RealVar> vagueRate;
		@Override
		public RealVar get() {
			return vagueRateForAlpha1(vagueRate.get());
		}
		@Override
		public String toString() {
			return "vagueRate";
		}
		public VagueRateForAlpha1Supplier(Supplier<RealVar> vagueRate) {
			this.vagueRate = vagueRate;
		}
	}

	/**
	 * Reads the target's entry from beta1s.
	 */
	private static RealVar targetBeta1(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return beta1s.get(target);
	}

	/**
	 * Identity, so the prior on beta1 uses vagueRate directly.
	 */
	private static RealVar vagueRateForBeta1(RealVar vagueRate) {
		return vagueRate;
	}

	/**
	 * Lazy vagueRate supplier for the beta1 prior.
	 */
	public static class VagueRateForBeta1Supplier implements Supplier<RealVar> {
		private final Supplier<RealVar> vagueRate;
		@Override
		public RealVar get() {
			return vagueRateForBeta1(vagueRate.get());
		}
		@Override
		public String toString() {
			return "vagueRate";
		}
		public VagueRateForBeta1Supplier(Supplier<RealVar> vagueRate) {
			this.vagueRate = vagueRate;
		}
	}

	/**
	 * Reads the target's entry from r2s.
	 */
	private static RealVar targetR2(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return r2s.get(target);
	}

	/**
	 * Identity, so the prior on r2 uses vagueRate directly.
	 */
	private static RealVar vagueRateForR2(RealVar vagueRate) {
		return vagueRate;
	}

	/**
	 * Lazy vagueRate supplier for the r2 prior.
	 */
	public static class VagueRateForR2Supplier implements Supplier<RealVar> {
		private final Supplier<RealVar> vagueRate;
		@Override
		public RealVar get() {
			return vagueRateForR2(vagueRate.get());
		}
		@Override
		public String toString() {
			return "vagueRate";
		}
		public VagueRateForR2Supplier(Supplier<RealVar> vagueRate) {
			this.vagueRate = vagueRate;
		}
	}

	/**
	 * Reads the target's entry from alpha2s.
	 */
	private static RealVar targetAlpha2(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return alpha2s.get(target);
	}

	/**
	 * Identity, so the prior on alpha2 uses vagueRate directly.
	 */
	private static RealVar vagueRateForAlpha2(RealVar vagueRate) {
		return vagueRate;
	}

	/**
	 * Lazy vagueRate supplier for the alpha2 prior.
	 */
	public static class VagueRateForAlpha2Supplier implements Supplier<RealVar> {
		private final Supplier<RealVar> vagueRate;
		@Override
		public RealVar get() {
			return vagueRateForAlpha2(vagueRate.get());
		}
		@Override
		public String toString() {
			return "vagueRate";
		}
		public VagueRateForAlpha2Supplier(Supplier<RealVar> vagueRate) {
			this.vagueRate = vagueRate;
		}
	}

	/**
	 * Reads the target's entry from beta2s.
	 */
	private static RealVar targetBeta2(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return beta2s.get(target);
	}

	/**
	 * Identity, so the prior on beta2 uses vagueRate directly.
	 */
	private static RealVar vagueRateForBeta2(RealVar vagueRate) {
		return vagueRate;
	}

	/**
	 * Lazy vagueRate supplier for the beta2 prior.
	 */
	public static class VagueRateForBeta2Supplier implements Supplier<RealVar> {
		private final Supplier<RealVar> vagueRate;
		@Override
		public RealVar get() {
			return vagueRateForBeta2(vagueRate.get());
		}
		@Override
		public String toString() {
			return "vagueRate";
		}
		public VagueRateForBeta2Supplier(Supplier<RealVar> vagueRate) {
			this.vagueRate = vagueRate;
		}
	}

	/**
	 * Only the experiments recorded for this target; the set may be smaller than
	 * data.experiments.indices().
	 */
	private static Iterable<Index<String>> experimentIndicesForTarget(Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return data.experiments.indices(target);
	}

	/**
	 * The target argument is ignored, so every target that lists this experiment reads the same
	 * shape variable.
	 */
	private static RealVar experimentShapeForTarget(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return shapes.get(experiment);
	}

	/**
	 * Like experimentShapeForTarget, it ignores the target and shares one rate per experiment.
	 */
	private static RealVar experimentRateForTarget(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return rates.get(experiment);
	}

	/**
	 * The experiment argument is ignored, so the count depends on the target alone.
	 */
	private static IntVar initialPopCountForTarget(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return initialPopCounts.get(target);
	}

	/**
	 * Reads the seven per-target parameters and has mixBnb build a distribution supplier. As a
	 * side effect it registers the pair's monitors against that supplier, so these plates are
	 * filled only when components() runs.
	 */
	private static Supplier<IntDistribution> mixtureDistribution(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		RealVar pi = pis.get(target);
		RealVar r1 = r1s.get(target);
		RealVar alpha1 = alpha1s.get(target);
		RealVar beta1 = beta1s.get(target);
		RealVar r2 = r2s.get(target);
		RealVar alpha2 = alpha2s.get(target);
		RealVar beta2 = beta2s.get(target);
		Supplier<IntDistribution> result = DistributionSummary.mixBnb(pi, r1, alpha1, beta1, r2, alpha2, beta2);
		// Receives the experiment's own shape and rate, so the monitors for a pair can depend on
		// both its target's mixture and its experiment.
		DistributionSummary.registerMonitors(visibleCloneNumbers, truncatedMeans, truncatedSqMeans, winsorizedMeans, conditionalWinsorizedMeans, target, experiment, result, initialPopCounts, shapes.get(experiment), rates.get(experiment));
		return result;
	}

	/**
	 * Histogram of the observed counts for this target and experiment, the data scored by the
	 * likelihood factor.
	 */
	private static CountFrequencies targetExperimentHistogram(Index<String> experiment, Index<Integer> target, HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans, RealVar vagueRate) {
		return data.histograms.get(target, experiment);
	}

	/**
	 * Evaluates the mixture supplier on each call; shape, rate and initialPopCount are accepted
	 * but unused.
	 */
	private static IntDistribution distGet(RealVar shape, RealVar rate, IntVar initialPopCount, Supplier<IntDistribution> dist) {
		return dist.get();
	}

	/**
	 * Holds the same four values as the other pair suppliers; get() delegates to distGet, so the
	 * distribution reflects the parameters' values at call time.
	 */
	public static class DistGetSupplier implements Supplier<IntDistribution> {
		private final RealVar shape;
		private final RealVar rate;
		private final IntVar initialPopCount;
		private final Supplier<IntDistribution> dist;
		@Override
		public IntDistribution get() {
			return distGet(shape, rate, initialPopCount, dist);
		}
		@Override
		public String toString() {
			return "dist.get";
		}
		public DistGetSupplier(RealVar shape, RealVar rate, IntVar initialPopCount, Supplier<IntDistribution> dist) {
			this.shape = shape;
			this.rate = rate;
			this.initialPopCount = initialPopCount;
			this.dist = dist;
		}
	}

	/**
	 * Returns the captured shape unchanged and ignores the other arguments.
	 */
	private static RealVar shapeSupplied(RealVar shape, RealVar rate, IntVar initialPopCount, Supplier<IntDistribution> dist) {
		return shape;
	}

	/**
	 * Gives the likelihood the experiment's shape; the other three captured fields are unused.
	 */
	public static class ShapeSupplier implements Supplier<RealVar> {
		private final RealVar shape;
		private final RealVar rate;
		private final IntVar initialPopCount;
		private final Supplier<IntDistribution> dist;
		@Override
		public RealVar get() {
			return shapeSupplied(shape, rate, initialPopCount, dist);
		}
		@Override
		public String toString() {
			return "shape";
		}
		public ShapeSupplier(RealVar shape, RealVar rate, IntVar initialPopCount, Supplier<IntDistribution> dist) {
			this.shape = shape;
			this.rate = rate;
			this.initialPopCount = initialPopCount;
			this.dist = dist;
		}
	}

	/**
	 * Returns the captured rate unchanged and ignores the other arguments.
	 */
	private static RealVar rateSupplied(RealVar shape, RealVar rate, IntVar initialPopCount, Supplier<IntDistribution> dist) {
		return rate;
	}

	/**
	 * Gives the likelihood the experiment's rate; the other three captured fields are unused.
	 */
	public static class RateSupplier implements Supplier<RealVar> {
		private final RealVar shape;
		private final RealVar rate;
		private final IntVar initialPopCount;
		private final Supplier<IntDistribution> dist;
		@Override
		public RealVar get() {
			return rateSupplied(shape, rate, initialPopCount, dist);
		}
		@Override
		public String toString() {
			return "rate";
		}
		public RateSupplier(RealVar shape, RealVar rate, IntVar initialPopCount, Supplier<IntDistribution> dist) {
			this.shape = shape;
			this.rate = rate;
			this.initialPopCount = initialPopCount;
			this.dist = dist;
		}
	}

	/**
	 * Returns the captured count unchanged and ignores the other arguments.
	 */
	private static IntVar initialPopCountSupplied(RealVar shape, RealVar rate, IntVar initialPopCount, Supplier<IntDistribution> dist) {
		return initialPopCount;
	}

	/**
	 * Gives the likelihood the target's initial population count; the other three captured fields
	 * are unused.
	 */
	public static class InitialPopCountSupplier implements Supplier<IntVar> {
		private final RealVar shape;
		private final RealVar rate;
		private final IntVar initialPopCount;
		private final Supplier<IntDistribution> dist;
		@Override
		public IntVar get() {
			return initialPopCountSupplied(shape, rate, initialPopCount, dist);
		}
		@Override
		public String toString() {
			return "initialPopCount";
		}
		public InitialPopCountSupplier(RealVar shape, RealVar rate, IntVar initialPopCount, Supplier<IntDistribution> dist) {
			this.shape = shape;
			this.rate = rate;
			this.initialPopCount = initialPopCount;
			this.dist = dist;
		}
	}

	/**
	 * Default used by Builder.build when vagueRate is absent: every argument is ignored and a new
	 * RealConstant(0.01) is returned on each call.
	 */
	private static RealVar defaultVagueRate(HumiData data, Plated<IntVar> initialPopCounts, Plated<RealVar> r1s, Plated<RealVar> alpha1s, Plated<RealVar> beta1s, Plated<RealVar> r2s, Plated<RealVar> alpha2s, Plated<RealVar> beta2s, Plated<RealVar> pis, Plated<RealVar> shapes, Plated<RealVar> rates, Plated<Monitor> visibleCloneNumbers, Plated<Monitor> truncatedMeans, Plated<Monitor> truncatedSqMeans, Plated<Monitor> winsorizedMeans, Plated<Monitor> conditionalWinsorizedMeans) {
		return new RealConstant(0.01);
	}

}
