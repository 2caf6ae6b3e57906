/*
 * Builds a probabilistic model of integer copy numbers at positions grouped by chromosome, with a
 * normalized read count at each position. The Builder collects the data and the plates. Where
 * optional variables are missing, it uses a maximum copy number of 5 and new latent reals, then
 * calls the constructor. components() walks every chromosome and position and emits the factors:
 * uniform priors on sticky, epsilon and each sd, a gamma factor on each positive read count, a
 * discrete uniform on each copy number, and a log potential linking each copy number to the one at
 * the previous position key. Small static methods compute each factor's arguments, and nested
 * suppliers wrap them so the values are read from the current state whenever a factor asks.
 */
package brarorio;

import blang.core.BlangExtensions;
import blang.core.ConstantSupplier;
import blang.core.DeboxedName;
import blang.core.IntConstant;
import blang.core.IntVar;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.ModelComponent;
import blang.core.Param;
import blang.core.RealConstant;
import blang.core.RealVar;
import blang.distributions.ContinuousUniform;
import blang.distributions.DiscreteUniform;
import blang.distributions.GammaMeanParam;
import blang.distributions.LogPotential;
import blang.inits.Arg;
import blang.inits.DesignatedConstructor;
import blang.io.GlobalDataSource;
import blang.types.Index;
import blang.types.Plate;
import blang.types.Plated;

import ca.ubc.stat.blang.StaticJavaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * The four parameters are held behind suppliers and the five random variables are held directly.
 * No factor is stored; components() builds a new list on each call.
 */
public class CB implements Model {

  /* Define data members */
  @Param private final Supplier<GlobalDataSource> dataSupplier;
  /**
   * Reads through the supplier on every call; builder-made instances wrap a ConstantSupplier, so
   * the same object comes back each time.
   */
  public GlobalDataSource getData() { return dataSupplier.get(); }
  @Param private final Supplier<Integer> maxCopyNumberSupplier;
  public Integer getMaxCopyNumber() { return maxCopyNumberSupplier.get(); }
  @Param private final Supplier<Plate<String>> chromosomesSupplier;
  public Plate<String> getChromosomes() { return chromosomesSupplier.get(); }
  @Param private final Supplier<Plate<Integer>> positionsSupplier;
  public Plate<Integer> getPositions() { return positionsSupplier.get(); }
  /**
   * Its log scores whether a copy number stays the same between adjacent positions. Its prior
   * keeps it in [0.99, 1].
   */
  private final RealVar sticky;
  public RealVar getSticky() { return sticky; }
  /**
   * Serves as the read-count mean at positions whose copy number is 0. Its prior keeps it in [0,
   * 0.5].
   */
  private final RealVar epsilon;
  public RealVar getEpsilon() { return epsilon; }
  /**
   * Indexed by copy number in squaredSd, so it needs one entry for each value from 0 to
   * maxCopyNumber.
   */
  private final List<RealVar> sds;
  public List<RealVar> getSds() { return sds; }
  /**
   * Looked up by a position index and a chromosome index, in that argument order.
   */
  private final Plated<IntVar> copyNumbers;
  public Plated<IntVar> getCopyNumbers() { return copyNumbers; }
  /**
   * Only entries strictly above zero receive a gamma likelihood factor in components().
   */
  private final Plated<RealVar> normalizedReadCounts;
  public Plated<RealVar> getNormalizedReadCounts() { return normalizedReadCounts; }

  /**
   * Required fields each pair with an _is_initialized flag set by their setter. Optional fields
   * are wrapped in Optional, and null or empty both mean "use the default".
   */
  public static class Builder implements ModelBuilder {
    /**
     * Set to true only by builderFromCommandLine. When true, build() skips every missing-field
     * check.
     */
    private boolean fromCommandLine = false;
    
    /**
     * Required. build() fails first on this flag, before any default is computed.
     */
    @Arg public GlobalDataSource data; private boolean data_is_initialized = false; public Builder setData(GlobalDataSource data) { this.data_is_initialized = true; this.data = data; return this; }
    /**
     * When absent, build() uses defaultMaxCopyNumber, which returns 5.
     */
    @Arg public Optional<Integer> maxCopyNumber; public Builder setMaxCopyNumber(Integer maxCopyNumber) { this.maxCopyNumber = Optional.of(maxCopyNumber); return this; }
    @Arg public Plate<String> chromosomes; private boolean chromosomes_is_initialized = false; public Builder setChromosomes(Plate<String> chromosomes) { this.chromosomes_is_initialized = true; this.chromosomes = chromosomes; return this; }
    /**
     * Required. prevCopyNumber makes new indices on this plate, so it must hold every key from 0
     * up to the largest position used for each chromosome.
     */
    @Arg public Plate<Integer> positions; private boolean positions_is_initialized = false; public Builder setPositions(Plate<Integer> positions) { this.positions_is_initialized = true; this.positions = positions; return this; 
    }
    /**
     * When absent, build() creates a new latent real that is then sampled under the [0.99, 1]
     * prior.
     */
    @Arg public Optional<RealVar> sticky; public Builder setSticky(RealVar sticky) { this.sticky = Optional.of(sticky); return this; }
    @Arg public Optional<RealVar> epsilon; public Builder setEpsilon(RealVar epsilon) { this.epsilon = Optional.of(epsilon); return this; }
    /**
     * If supplied, the list must have at least maxCopyNumber + 1 entries, or squaredSd rejects the
     * larger copy numbers.
     */
    @Arg public Optional<List<RealVar>> sds; public Builder setSds(List<RealVar> sds) { this.sds = Optional.of(sds); return this; }
    /**
     * Required. It needs an entry for every position and chromosome index that components()
     * visits.
     */
    @Arg public Plated<IntVar> copyNumbers; private boolean copyNumbers_is_initialized = false; public Builder setCopyNumbers(Plated<IntVar> copyNumbers) { this.copyNumbers_is_initialized = true; this.copyNumbers = copyNumbers; return this; 
    }
    @Arg public Plated<RealVar> normalizedReadCounts; private boolean normalizedReadCounts_is_initialized = false; public Builder setNormalizedReadCounts(Plated<RealVar> normalizedReadCounts) { this.normalizedReadCounts_is_initialized = true; this.normalizedReadCounts = normalizedReadCounts; return this; 
    }

    /**
     * Resolves values in dependency order and wraps the four parameters in ConstantSupplier so the
     * model sees fixed values.
     */
    @Override
    public CB build() {
      /* Validate inputs */
      if (! fromCommandLine) {
        if (! data_is_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing data");
      }
      // Resolved before the sds because latentSds sizes its list from this value. With the default
      // 5, six sd variables are created.
      final Integer maxCopyNumberArg = maxCopyNumber == null || !maxCopyNumber.isPresent() ? defaultMaxCopyNumber(data) : maxCopyNumber.get();
      if (! fromCommandLine) {
        if (! chromosomes_is_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing chromosomes");
      }
      if (! fromCommandLine) {
        if (! positions_is_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing positions");
      }
      // Each latent default receives the values resolved so far, which is why sticky, epsilon and
      // sds are resolved in this order.
      final RealVar stickyArg = sticky == null || !sticky.isPresent() ? latentSticky(data, maxCopyNumberArg, chromosomes, positions) : sticky.get();
      final RealVar epsilonArg = epsilon == null || !epsilon.isPresent() ? latentEpsilon(data, maxCopyNumberArg, chromosomes, positions, stickyArg) : epsilon.get();
      final List<RealVar> sdsArg = sds == null || !sds.isPresent() ? latentSds(data, maxCopyNumberArg, chromosomes, positions, stickyArg, epsilonArg) : sds.get();
      if (! fromCommandLine) {
        if (! copyNumbers_is_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing copyNumbers");
      }
      if (! fromCommandLine) {
        if (! normalizedReadCounts_is_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing normalizedReadCounts");
      }

      /* Build the object */
      return new CB(
        stickyArg,
        epsilonArg,
        sdsArg,
        copyNumbers,
        normalizedReadCounts,
        new ConstantSupplier<>(data),
        new ConstantSupplier<>(maxCopyNumberArg),
        new ConstantSupplier<>(chromosomes),
        new ConstantSupplier<>(positions)
      );
    }
  }

  /**
   * Used as the entry point for command-line construction. It marks the builder so build() trusts
   * the fields as they stand instead of checking their flags.
   */
  @DesignatedConstructor
  public static Builder builderFromCommandLine() {
    final Builder builder = new Builder();
    builder.fromCommandLine = true;
    return builder;
  }

  /**
   * Passes the Builder class and the raw arguments to StaticJavaUtils.callRunner, which drives
   * construction from the command line.
   */
  public static void main(String[] args) {
    StaticJavaUtils.callRunner(Builder.class, args);
  }

  /**
   * Passes sticky through unchanged so components() can give it its uniform prior.
   */
  private static RealVar stickyRef(final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon, final List<RealVar> sds, final Plated<IntVar> copyNumbers, final Plated<RealVar> normalizedReadCounts) {
    return sticky;
  }
  
  /**
   * Lower end of the sticky prior. Together with stickyUpperBound it confines sticky to [0.99,
   * 1.0].
   */
  private static RealVar stickyLowerBound() {
    return new RealConstant(0.99);
  }
  
  /**
   * Creates a new constant on each get(). toString returns the bound as text.
   */
  public static class StickyLowerBoundSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return stickyLowerBound();
    }    
    @Override
    public String toString() {
      return "0.99";
    }
  }
  
  /**
   * Upper end of the sticky prior. At exactly 1.0, transitionLogPotential gives log(0) for any
   * change in copy number.
   */
  private static RealVar stickyUpperBound() {
    return new RealConstant(1.0);
  }
  
  public static class StickyUpperBoundSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return stickyUpperBound();
    }    
    @Override
    public String toString() {
      return "1.0";
    }
  }
  
  /**
   * Passes epsilon through unchanged for its uniform prior.
   */
  private static RealVar epsilonRef(final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon, final List<RealVar> sds, final Plated<IntVar> copyNumbers, final Plated<RealVar> normalizedReadCounts) {
    return epsilon;
  }
  
  /**
   * Lower end of the epsilon prior. At 0, a zero copy number gets a gamma mean of 0.
   */
  private static RealVar epsilonLowerBound() {
    return new RealConstant(0.0);
  }
  
  public static class EpsilonLowerBoundSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return epsilonLowerBound();
    }    
    @Override
    public String toString() {
      return "0.0";
    }
  }
  
  /**
   * Caps epsilon at 0.5, which keeps the mean for copy number 0 below the mean of 1.0 for copy
   * number 1.
   */
  private static RealVar epsilonUpperBound() {
    return new RealConstant(0.5);
  }
  
  public static class EpsilonUpperBoundSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return epsilonUpperBound();
    }    
    @Override
    public String toString() {
      return "0.5";
    }
  }
  
  /**
   * Returns the sds list itself, so components() adds one prior for each element in list order.
   */
  private static Iterable<RealVar> sdList(final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon, final List<RealVar> sds, final Plated<IntVar> copyNumbers, final Plated<RealVar> normalizedReadCounts) {
    return sds;
  }
  
  private static RealVar sdRef(final RealVar sd, final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon, final List<RealVar> sds, final Plated<IntVar> copyNumbers, final Plated<RealVar> normalizedReadCounts) {
    return sd;
  }
  
  /**
   * Always 0.1, whatever maxCopyNumber is.
   */
  private static RealVar sdLowerBound(final Integer maxCopyNumber) {
    return new RealConstant(0.1);
  }
  
  /**
   * Holds the shared maxCopyNumber supplier and reads it on every get().
   */
  public static class SdLowerBoundSupplier implements Supplier<RealVar> {
    private final Supplier<Integer> maxCopyNumberSupplier;
    @Override
    public RealVar get() {
      return sdLowerBound(maxCopyNumberSupplier.get());
    }    
    @Override
    public String toString() {
      return "0.1";
    }
    public SdLowerBoundSupplier(final Supplier<Integer> maxCopyNumberSupplier) {
      this.maxCopyNumberSupplier = maxCopyNumberSupplier;
    }
  }
  
  /**
   * Converts maxCopyNumber to a real. With the default 5, each sd has a uniform prior on [0.1,
   * 5.0].
   */
  private static RealVar sdUpperBound(final Integer maxCopyNumber) {
    return new RealConstant(maxCopyNumber);
  }
  
  /**
   * Its toString returns the parameter name rather than a number, because the bound depends on
   * maxCopyNumber.
   */
  public static class SdUpperBoundSupplier implements Supplier<RealVar> {
    private final Supplier<Integer> maxCopyNumberSupplier;
    @Override
    public RealVar get() {
      return sdUpperBound(maxCopyNumberSupplier.get());
    }    
    @Override
    public String toString() {
      return "maxCopyNumber";
    }
    public SdUpperBoundSupplier(final Supplier<Integer> maxCopyNumberSupplier) {
      this.maxCopyNumberSupplier = maxCopyNumberSupplier;
    }
  }
  
  /**
   * Chromosome indices drive the outer loop in components().
   */
  private static Iterable<Index<String>> chromosomeIndices(final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon, final List<RealVar> sds, final Plated<IntVar> copyNumbers, final Plated<RealVar> normalizedReadCounts) {
    return chromosomes.indices();
  }
  
  /**
   * Positions are looked up per chromosome, so each chromosome can carry its own set of position
   * indices.
   */
  private static Iterable<Index<Integer>> positionIndices(final Index<String> chr, final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon, final List<RealVar> sds, final Plated<IntVar> copyNumbers, final Plated<RealVar> normalizedReadCounts) {
    return positions.indices(chr);
  }
  
  /**
   * Only counts strictly above zero qualify. At zero or negative counts no gamma factor is added,
   * and the copy number there is shaped only by its prior and its transitions.
   */
  private static Boolean hasReadCount(final Index<Integer> pos, final Index<String> chr, final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon, final List<RealVar> sds, final Plated<IntVar> copyNumbers, final Plated<RealVar> normalizedReadCounts) {
    return normalizedReadCounts.get(pos, chr).doubleValue() > 0;
  }
  
  /**
   * The copy number is fetched with the position index first and the chromosome index second,
   * matching the Plated lookup order.
   */
  private static IntVar copyNumberAt(final Index<Integer> pos, final Index<String> chr, final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon, final List<RealVar> sds, final Plated<IntVar> copyNumbers, final Plated<RealVar> normalizedReadCounts) {
    return copyNumbers.get(pos, chr);
  }
  
  private static RealVar readCountAt(final Index<Integer> pos, final Index<String> chr, final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon, final List<RealVar> sds, final Plated<IntVar> copyNumbers, final Plated<RealVar> normalizedReadCounts) {
    return normalizedReadCounts.get(pos, chr);
  }
  
  /**
   * Computes the gamma mean for one position. With copy number 0 and epsilon 0.2 the mean is 0.2,
   * and with copy number 3 it is 3.0.
   */
  private static RealVar expectedCopyMean(final IntVar copyNumber, final List<RealVar> sds, final RealVar epsilon) {
    double value  = 0;
    // Compares the variable's value against 0. Only this case uses epsilon, which keeps the mean
    // off exactly zero unless epsilon itself is 0.
    if(BlangExtensions.operator_equals(copyNumber, Integer.valueOf(0))) {
      value = epsilon.doubleValue();
    } else {
      value = copyNumber.intValue();
    }
    return new RealConstant(value);
  }
  
  /**
   * Holds the variables themselves rather than their current values, so each get() recomputes the
   * mean from the present sampled state.
   */
  public static class ExpectedCopyMeanSupplier implements Supplier<RealVar> {
    private final IntVar copyNumber;
    private final List<RealVar> sds;
    private final RealVar epsilon;
    @Override
    public RealVar get() {
      return expectedCopyMean(copyNumber, sds, epsilon);
    }    
    @Override
    public String toString() {
      return "if (copyNumber == 0) epsilon.doubleValue else (copyNumber.intValue as double)";
    }
    public ExpectedCopyMeanSupplier(final IntVar copyNumber, final List<RealVar> sds, final RealVar epsilon) {
      this.copyNumber = copyNumber;
      this.sds = sds;
      this.epsilon = epsilon;
    }
  }
  
  /**
   * Picks the sd whose list position equals the copy number and squares it. For example, copy
   * number 2 with sds[2] = 0.5 gives 0.25.
   */
  private static RealVar squaredSd(final IntVar copyNumber, final List<RealVar> sds, final RealVar epsilon) {
    double value  = 0;
    // Sends negative copy numbers, and any at or beyond the list size, to invalidParameter before
    // they reach sds.get. With the default six sds, copy numbers 0 through 5 pass.
    if (copyNumber.intValue() < 0 || copyNumber.intValue() >= sds.size()) blang.types.StaticUtils.invalidParameter();
    final RealVar sd = sds.get(copyNumber.intValue());
    value = (sd.doubleValue() * sd.doubleValue());
    return new RealConstant(value);
  }
  
  /**
   * Like ExpectedCopyMeanSupplier, it recomputes from live variables on each get(). It gives the
   * gamma factor its second parameter.
   */
  public static class SquaredSdSupplier implements Supplier<RealVar> {
    private final IntVar copyNumber;
    private final List<RealVar> sds;
    private final RealVar epsilon;
    @Override
    public RealVar get() {
      return squaredSd(copyNumber, sds, epsilon);
    }    
    @Override
    public String toString() {
      return "{if (copyNumber < 0 ||copyNumber >= sds.size) invalidParameter; val sd = sds.get(copyNumber); sd*sd}";
    }
    public SquaredSdSupplier(final IntVar copyNumber, final List<RealVar> sds, final RealVar epsilon) {
      this.copyNumber = copyNumber;
      this.sds = sds;
      this.epsilon = epsilon;
    }
  }
  
  /**
   * Same lookup as copyNumberAt, made again for the discrete uniform prior.
   */
  private static IntVar copyNumberValue(final Index<Integer> pos, final Index<String> chr, final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon, final List<RealVar> sds, final Plated<IntVar> copyNumbers, final Plated<RealVar> normalizedReadCounts) {
    return copyNumbers.get(pos, chr);
  }
  
  /**
   * Lower bound 0 for every copy number, whatever maxCopyNumber is.
   */
  private static IntVar minCopyNumber(final Integer maxCopyNumber) {
    return new IntConstant(0);
  }
  
  public static class MinCopyNumberSupplier implements Supplier<IntVar> {
    private final Supplier<Integer> maxCopyNumberSupplier;
    @Override
    public IntVar get() {
      return minCopyNumber(maxCopyNumberSupplier.get());
    }    
    @Override
    public String toString() {
      return "0";
    }
    public MinCopyNumberSupplier(final Supplier<Integer> maxCopyNumberSupplier) {
      this.maxCopyNumberSupplier = maxCopyNumberSupplier;
    }
  }
  
  /**
   * Adds one because the DiscreteUniform upper bound is exclusive. With 5 this gives 6, allowing
   * copy numbers 0 through 5, which matches the six sds.
   */
  private static IntVar maxCopyNumberPlusOne(final Integer maxCopyNumber) {
    return new IntConstant(maxCopyNumber + 1);
  }
  
  public static class MaxCopyNumberPlusOneSupplier implements Supplier<IntVar> {
    private final Supplier<Integer> maxCopyNumberSupplier;
    @Override
    public IntVar get() {
      return maxCopyNumberPlusOne(maxCopyNumberSupplier.get());
    }    
    @Override
    public String toString() {
      return "maxCopyNumber + 1";
    }
    public MaxCopyNumberPlusOneSupplier(final Supplier<Integer> maxCopyNumberSupplier) {
      this.maxCopyNumberSupplier = maxCopyNumberSupplier;
    }
  }
  
  /**
   * Key 0 is treated as the first position of each chromosome and gets no transition factor. Every
   * other key is linked to key minus one.
   */
  private static Boolean isNotFirstPosition(final Index<Integer> pos, final Index<String> chr, final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon, final List<RealVar> sds, final Plated<IntVar> copyNumbers, final Plated<RealVar> normalizedReadCounts) {
    return pos.key != 0;
  }
  
  /**
   * Fetches the copy number at the current position for the transition factor.
   */
  private static IntVar curCopyNumber(final Index<Integer> pos, final Index<String> chr, final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon, final List<RealVar> sds, final Plated<IntVar> copyNumbers, final Plated<RealVar> normalizedReadCounts) {
    return copyNumbers.get(pos, chr);
  }
  
  /**
   * Builds a new index on the positions plate with key minus one under the same chromosome. For
   * key 7 it reads key 6, so that key must exist in copyNumbers.
   */
  private static IntVar prevCopyNumber(final Index<Integer> pos, final Index<String> chr, final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon, final List<RealVar> sds, final Plated<IntVar> copyNumbers, final Plated<RealVar> normalizedReadCounts) {
    final Index<Integer> index = new Index<Integer>(positions, pos.key - 1);
    return copyNumbers.get(index, chr);
  }
  
  /**
   * Scores one step of the chain. With sticky 0.99, an unchanged copy number scores log(0.99) ≈
   * -0.01005 and any change scores log(0.01) ≈ -4.605, whatever the size of the jump.
   */
  private static RealVar transitionLogPotential(final IntVar cur, final RealVar sticky, final IntVar prev) {
    double value  = 0;
    // Returning negative infinity here gives zero weight to a sticky outside [0, 1], where
    // Math.log would otherwise yield NaN for a negative argument.
    if(sticky.doubleValue() < 0 || sticky.doubleValue() > 1) {
      value = blang.types.StaticUtils.NEGATIVE_INFINITY();
    } else {
      double logValue  = 0;
      if(BlangExtensions.operator_equals(cur, prev)) {
        logValue = Math.log(sticky.doubleValue());
      } else {
        // At sticky 1.0 this is log(0), which is negative infinity, so any change between adjacent
        // positions has zero weight.
        logValue = Math.log(1.0 - sticky.doubleValue());
      }
      value = logValue;
    }
    return new RealConstant(value);
  }
  
  /**
   * Keeps references to cur, prev and sticky so the log potential is re-evaluated against their
   * current values each time it is read.
   */
  public static class TransitionLogPotentialSupplier implements Supplier<RealVar> {
    private final IntVar cur;
    private final RealVar sticky;
    private final IntVar prev;
    @Override
    public RealVar get() {
      return transitionLogPotential(cur, sticky, prev);
    }    
    @Override
    public String toString() {
      return "if (sticky < 0 || sticky > 1) NEGATIVE_INFINITY else if (cur == prev) log(sticky) else log(1.0 - sticky)";
    }
    public TransitionLogPotentialSupplier(final IntVar cur, final RealVar sticky, final IntVar prev) {
      this.cur = cur;
      this.sticky = sticky;
      this.prev = prev;
    }
  }
  
  /**
   * Returns 5 whatever the data source holds.
   */
  private static Integer defaultMaxCopyNumber(final GlobalDataSource data) {
    return 5;
  }
  
  /**
   * Gives a new latent real when no sticky is supplied. The data and plates are passed in but not
   * read.
   */
  private static RealVar latentSticky(final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions) {
    return blang.types.StaticUtils.latentReal();
  }
  
  private static RealVar latentEpsilon(final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky) {
    return blang.types.StaticUtils.latentReal();
  }
  
  /**
   * Creates maxCopyNumber + 1 latent reals so every copy number from 0 to maxCopyNumber has its
   * own sd. The default gives six.
   */
  private static List<RealVar> latentSds(final GlobalDataSource data, final Integer maxCopyNumber, final Plate<String> chromosomes, final Plate<Integer> positions, final RealVar sticky, final RealVar epsilon) {
    return blang.types.StaticUtils.latentRealList(maxCopyNumber + 1);
  }
  
  
  /* Default (and single) constructor */
  public CB(final @DeboxedName("sticky") RealVar sticky, final @DeboxedName("epsilon") RealVar epsilon, final @DeboxedName("sds") List<RealVar> sds, final @DeboxedName("copyNumbers") Plated<IntVar> copyNumbers, final @DeboxedName("normalizedReadCounts") Plated<RealVar> normalizedReadCounts, final @Param @DeboxedName("data") Supplier<GlobalDataSource> dataSupplier, final @Param @DeboxedName("maxCopyNumber") Supplier<Integer> maxCopyNumberSupplier, final @Param @DeboxedName("chromosomes") Supplier<Plate<String>> chromosomesSupplier, final @Param @DeboxedName("positions") Supplier<Plate<Integer>> positionsSupplier) {
    // Stores the arguments as given with no checks, so a direct call skips the builder's
    // validation and defaults.
    this.dataSupplier = dataSupplier;
    this.maxCopyNumberSupplier = maxCopyNumberSupplier;
    this.chromosomesSupplier = chromosomesSupplier;
    this.positionsSupplier = positionsSupplier;
    this.sticky = sticky;
    this.epsilon = epsilon;
    this.sds = sds;
    this.copyNumbers = copyNumbers;
    this.normalizedReadCounts = normalizedReadCounts;
  }

  /**
   * Adds the global priors first, then the per-position factors. Each supplier is read again for
   * every helper call, which is cheap because the builder wraps fixed values.
   */
  public Collection<ModelComponent> components() {
    ArrayList<ModelComponent> components = new ArrayList<ModelComponent>();
    // One uniform prior for sticky, with bounds supplied lazily from the constant suppliers.
    components.add(new ContinuousUniform(stickyRef(dataSupplier.get(), maxCopyNumberSupplier.get(), chromosomesSupplier.get(), positionsSupplier.get(), sticky, epsilon, sds, copyNumbers, normalizedReadCounts), new StickyLowerBoundSupplier(), new StickyUpperBoundSupplier()));
    components.add(new ContinuousUniform(epsilonRef(dataSupplier.get(), maxCopyNumberSupplier.get(), chromosomesSupplier.get(), positionsSupplier.get(), sticky, epsilon, sds, copyNumbers, normalizedReadCounts), new EpsilonLowerBoundSupplier(), new EpsilonUpperBoundSupplier()));
    // Each sd gets its own uniform on [0.1, maxCopyNumber]. All of them share the one
    // maxCopyNumber supplier.
    for (RealVar sd : sdList(dataSupplier.get(), maxCopyNumberSupplier.get(), chromosomesSupplier.get(), positionsSupplier.get(), sticky, epsilon, sds, copyNumbers, normalizedReadCounts)) {
      components.add(new ContinuousUniform(sdRef(sd, dataSupplier.get(), maxCopyNumberSupplier.get(), chromosomesSupplier.get(), positionsSupplier.get(), sticky, epsilon, sds, copyNumbers, normalizedReadCounts), new SdLowerBoundSupplier(maxCopyNumberSupplier), new SdUpperBoundSupplier(maxCopyNumberSupplier)));
    }
    // Visits every chromosome, then every position of that chromosome. Each visit may add up to
    // three factors.
    for (Index<String> chr : chromosomeIndices(dataSupplier.get(), maxCopyNumberSupplier.get(), chromosomesSupplier.get(), positionsSupplier.get(), sticky, epsilon, sds, copyNumbers, normalizedReadCounts)) {
      for (Index<Integer> pos : positionIndices(chr, dataSupplier.get(), maxCopyNumberSupplier.get(), chromosomesSupplier.get(), positionsSupplier.get(), sticky, epsilon, sds, copyNumbers, normalizedReadCounts)) {
        // The gamma likelihood is skipped where the read count is not positive.
        if (hasReadCount(pos, chr, dataSupplier.get(), maxCopyNumberSupplier.get(), chromosomesSupplier.get(), positionsSupplier.get(), sticky, epsilon, sds, copyNumbers, normalizedReadCounts)) {
          final IntVar copyNumber = copyNumberAt(pos, chr, dataSupplier.get(), maxCopyNumberSupplier.get(), chromosomesSupplier.get(), positionsSupplier.get(), sticky, epsilon, sds, copyNumbers, normalizedReadCounts);
          // The read count is the observed value. Its mean and second parameter both follow this
          // position's copy number through the two suppliers.
          components.add(new GammaMeanParam(readCountAt(pos, chr, dataSupplier.get(), maxCopyNumberSupplier.get(), chromosomesSupplier.get(), positionsSupplier.get(), sticky, epsilon, sds, copyNumbers, normalizedReadCounts), new ExpectedCopyMeanSupplier(copyNumber, sds, epsilon), new SquaredSdSupplier(copyNumber, sds, epsilon)));
        }
        // Added at every position, with or without a positive read count, so each copy number
        // keeps a prior over 0 to maxCopyNumber.
        components.add(new DiscreteUniform(copyNumberValue(pos, chr, dataSupplier.get(), maxCopyNumberSupplier.get(), chromosomesSupplier.get(), positionsSupplier.get(), sticky, epsilon, sds, copyNumbers, normalizedReadCounts), new MinCopyNumberSupplier(maxCopyNumberSupplier), new MaxCopyNumberPlusOneSupplier(maxCopyNumberSupplier)));
        // Positions other than key 0 receive a transition factor.
        if (isNotFirstPosition(pos, chr, dataSupplier.get(), maxCopyNumberSupplier.get(), chromosomesSupplier.get(), positionsSupplier.get(), sticky, epsilon, sds, copyNumbers, normalizedReadCounts)) {
          final IntVar cur = curCopyNumber(pos, chr, dataSupplier.get(), maxCopyNumberSupplier.get(), chromosomesSupplier.get(), positionsSupplier.get(), sticky, epsilon, sds, copyNumbers, normalizedReadCounts);
          final IntVar prev = prevCopyNumber(pos, chr, dataSupplier.get(), maxCopyNumberSupplier.get(), chromosomesSupplier.get(), positionsSupplier.get(), sticky, epsilon, sds, copyNumbers, normalizedReadCounts);
          // LogPotential adds the supplier's value directly as a log weight rather than as a
          // distribution over a variable.
          components.add(new LogPotential(new TransitionLogPotentialSupplier(cur, sticky, prev)));
        }
      }
    }
    return components;
  }
}
