/*
 * Defines a probabilistic model for count frequencies. The three positive reals mean,
 * overdispersion and nUMIMean each get an Exponential prior with a fixed rate. The frequencies are
 * then scored by CensoredExchangeableCounts, using a negative binomial built from mean and
 * overdispersion, together with nUMIMean. The Builder fills any unset argument with a default,
 * then passes all four to the constructor, and components() assembles the factor list from those
 * final fields. Small static helpers and Supplier classes hold each expression, and their toString
 * returns the expression's source text.
 */
package humi;

import blang.core.DeboxedName;
import blang.core.IntDistribution;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.ModelComponent;
import blang.core.RealConstant;
import blang.core.RealVar;
import blang.distributions.Exponential;
import blang.distributions.NegativeBinomialMeanParam;
import blang.inits.Arg;
import blang.inits.DesignatedConstructor;
import blang.types.StaticUtils;

import ca.ubc.stat.blang.StaticJavaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

public class SingleGuide implements Model {
  
  public static class Builder implements ModelBuilder {
    /**
     * Set to true only by builderFromCommandLine; build() itself does not branch on it.
     */
    private boolean fromCommandLine = false;
    
    /**
     * These Optionals are null until a setter or the command-line parser assigns them, which is
     * why build() checks for null before isPresent().
     */
    @Arg public Optional<CountFrequencies> frequencies;
    @Arg public Optional<RealVar> mean;
    @Arg public Optional<RealVar> overdispersion;
    @Arg public Optional<RealVar> nUMIMean;

    
    public Builder setFrequencies(CountFrequencies frequencies) {
      this.frequencies = Optional.of(frequencies);
      return this;
    }
    
    public Builder setMean(RealVar mean) {
      this.mean = Optional.of(mean);
      return this;
    }
    
    public Builder setOverdispersion(RealVar overdispersion) {
      this.overdispersion = Optional.of(overdispersion);
      return this;
    }
    
    public Builder setNUMIMean(RealVar nUMIMean) {
      this.nUMIMean = Optional.of(nUMIMean);
      return this;
    }
    
    public SingleGuide build() {
      // Defaults are resolved in declaration order, so each default helper can be handed the
      // already-resolved earlier values. For example, if only frequencies is set, mean,
      // overdispersion and nUMIMean each become a separate fresh latent real.
      CountFrequencies frequencies = ((this.frequencies != null) && this.frequencies.isPresent()) ? this.frequencies.get() : SingleGuide.defaultFrequencies();
      RealVar mean = ((this.mean != null) && this.mean.isPresent()) ? this.mean.get() : SingleGuide.defaultMean(frequencies);
      RealVar overdispersion = ((this.overdispersion != null) && this.overdispersion.isPresent()) ? this.overdispersion.get() : SingleGuide.defaultOverdispersion(frequencies, mean);
      RealVar nUMIMean = ((this.nUMIMean != null) && this.nUMIMean.isPresent()) ? this.nUMIMean.get() : SingleGuide.defaultNUMIMean(frequencies, mean, overdispersion);
      return new SingleGuide(frequencies, mean, overdispersion, nUMIMean);
    }
  }
  
  // Entry point used by the command-line initialization framework
  @DesignatedConstructor
  public static Builder builderFromCommandLine() {
    // Marks the builder so the framework knows it came from command-line parsing rather than
    // programmatic setters.
    Builder result = new Builder();
    result.fromCommandLine = true;
    return result;
  }
  
  public CountFrequencies getFrequencies() {
    return frequencies;
  }
  public RealVar getMean() {
    return mean;
  }
  public RealVar getOverdispersion() {
    return overdispersion;
  }
  public RealVar getNUMIMean() {
    return nUMIMean;
  }
  
  public static void main(String[] args) {
    // The runner parses args into the @Arg fields of a Builder and runs the resulting model.
    StaticJavaUtils.callRunner(Builder.class, args);
  }
  
  private final CountFrequencies frequencies;

  private final RealVar mean;

  private final RealVar overdispersion;

  private final RealVar nUMIMean;
  
  
/**
 * Returns mean unchanged; the other arguments only keep the same signature as the other select
 * helpers.
 */
private static RealVar selectMean(CountFrequencies frequencies, RealVar mean, RealVar overdispersion, RealVar nUMIMean) {
  return mean;
}

private static RealVar defaultMeanPrior() {
  // Used as the Exponential rate for mean, so the prior mean of mean is 1/0.1 = 10.
  return new RealConstant(0.1);
}

public static class DefaultMeanPriorSupplier implements Supplier<RealVar> {
  /**
   * Builds a new constant on each call; toString reports the same value as text.
   */
  @Override public RealVar get() {
    return defaultMeanPrior();
  }
  
  @Override public String toString() {
    return "0.1";
  }
}


private static RealVar selectOverdispersion(CountFrequencies frequencies, RealVar mean, RealVar overdispersion, RealVar nUMIMean) {
  return overdispersion;
}

private static RealVar defaultOverdispersionPrior() {
  // Rate 0.1 gives overdispersion a prior mean of 10.
  return new RealConstant(0.1);
}

public static class DefaultOverdispersionPriorSupplier implements Supplier<RealVar> {
  @Override public RealVar get() {
    return defaultOverdispersionPrior();
  }
  
  @Override public String toString() {
    return "0.1";
  }
}


private static RealVar selectNUMIMean(CountFrequencies frequencies, RealVar mean, RealVar overdispersion, RealVar nUMIMean) {
  return nUMIMean;
}

private static RealVar defaultNUMIMeanPrior() {
  // Rate 1.0 gives nUMIMean a prior mean of 1.
  return new RealConstant(1.0);
}

public static class DefaultNUMIMeanPriorSupplier implements Supplier<RealVar> {
  @Override public RealVar get() {
    return defaultNUMIMeanPrior();
  }
  
  @Override public String toString() {
    return "1";
  }
}


private static CountFrequencies selectFrequencies(CountFrequencies frequencies, RealVar mean, RealVar overdispersion, RealVar nUMIMean) {
  return frequencies;
}


/**
 * nUMIMean is accepted but not passed on; only mean and overdispersion parameterize the negative
 * binomial.
 */
private static IntDistribution countDistribution(RealVar nUMIMean, RealVar mean, RealVar overdispersion) {
  return NegativeBinomialMeanParam.distribution(mean, overdispersion);
}

/**
 * Holds the variable references, not their values, and builds a new distribution on every get().
 */
public static class CountDistributionSupplier implements Supplier<IntDistribution> {
  private final RealVar nUMIMean;
  private final RealVar mean;
  private final RealVar overdispersion;
  
  @Override public IntDistribution get() {
    return countDistribution(nUMIMean, mean, overdispersion);
  }
  
  @Override public String toString() {
    return "NegativeBinomialMeanParam::distribution(mean, overdispersion)";
  }
  
  public CountDistributionSupplier(RealVar nUMIMean, RealVar mean, RealVar overdispersion) {
    this.nUMIMean = nUMIMean;
    this.mean = mean;
    this.overdispersion = overdispersion;
  }
}

/**
 * Returns the nUMIMean variable itself, so consumers see its current value rather than a snapshot.
 */
private static RealVar nUMIMeanValue(RealVar nUMIMean, RealVar mean, RealVar overdispersion) {
  return nUMIMean;
}

public static class NUMIMeanSupplier implements Supplier<RealVar> {
  private final RealVar nUMIMean;
  private final RealVar mean;
  private final RealVar overdispersion;
  
  @Override public RealVar get() {
    return nUMIMeanValue(nUMIMean, mean, overdispersion);
  }
  
  @Override public String toString() {
    return "nUMIMean";
  }
  
  public NUMIMeanSupplier(RealVar nUMIMean, RealVar mean, RealVar overdispersion) {
    this.nUMIMean = nUMIMean;
    this.mean = mean;
    this.overdispersion = overdispersion;
  }
}


private static CountFrequencies defaultFrequencies() {
  // Used when no frequencies are supplied.
  return new SimpleCountFrequencies();
}

private static RealVar defaultMean(CountFrequencies frequencies) {
  // A fresh unobserved real that inference will sample; the frequencies argument is not used.
  return StaticUtils.latentReal();
}

private static RealVar defaultOverdispersion(CountFrequencies frequencies, RealVar mean) {
  return StaticUtils.latentReal();
}

private static RealVar defaultNUMIMean(CountFrequencies frequencies, RealVar mean, RealVar overdispersion) {
  return StaticUtils.latentReal();
}


  
  /**
   * The DeboxedName annotations attach each parameter's name for the framework.
   */
  public  
  SingleGuide(@DeboxedName("frequencies") CountFrequencies frequencies, @DeboxedName("mean") RealVar mean, @DeboxedName("overdispersion") RealVar overdispersion, @DeboxedName("nUMIMean") RealVar nUMIMean) {
    this.frequencies = frequencies;
    this.mean = mean;
    this.overdispersion = overdispersion;
    this.nUMIMean = nUMIMean;
  }
  
  public Collection<ModelComponent> components() {
    // A new list and new components are built on each call, all sharing the same four field
    // objects.
    ArrayList<ModelComponent> components = new ArrayList<>();
    // Each Exponential takes the variable it scores and a supplier for its rate.
    components.add(new Exponential( selectMean(frequencies, mean, overdispersion, nUMIMean), new DefaultMeanPriorSupplier()));
    components.add(new Exponential( selectOverdispersion(frequencies, mean, overdispersion, nUMIMean), new DefaultOverdispersionPriorSupplier()));
    components.add(new Exponential( selectNUMIMean(frequencies, mean, overdispersion, nUMIMean), new DefaultNUMIMeanPriorSupplier()));
    // Supplies the count distribution and nUMIMean lazily, so the likelihood reflects whatever
    // values mean, overdispersion and nUMIMean currently hold during sampling.
    components.add( new CensoredExchangeableCounts(selectFrequencies(frequencies, mean, overdispersion, nUMIMean), new CountDistributionSupplier(nUMIMean, mean, overdispersion), new NUMIMeanSupplier(nUMIMean, mean, overdispersion)) );
    return components;
  }
}
