/*
 * Declares a Blang model whose realization is a plated collection of real-valued read counts,
 * parameterised by a global data source and by plates of chromosome names and integer positions.
 * Instances come from the Builder, from the command-line entry point, or from the static
 * distribution method. Each of these routes ends in the four-argument constructor. The model
 * contributes no components of its own.
 */
package brarorio;

import blang.core.ConstantSupplier;
import blang.core.DeboxedName;
import blang.core.Distribution;
import blang.core.DistributionAdaptor;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.ModelComponent;
import blang.core.Param;
import blang.core.RealVar;
import blang.core.UnivariateModel;
import blang.inits.Arg;
import blang.inits.DesignatedConstructor;
import blang.io.GlobalDataSource;
import blang.types.Plate;
import blang.types.Plated;

import ca.ubc.stat.blang.StaticJavaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Supplier;

public class Vertical implements Model, UnivariateModel<Plated<RealVar>> { 

	/**
	 * Parameters are held as suppliers, so each getter calls get() afresh; with the
	 * ConstantSupplier wrappers used here, that returns the value given at construction.
	 */
	@Param private final Supplier<GlobalDataSource> dataSupplier;
	public GlobalDataSource getData() { return dataSupplier.get(); } 
	
	@Param private final Supplier<Plate<String>> chromosomesSupplier;
	public Plate<String> getChromosomes() { return chromosomesSupplier.get(); } 
	
	@Param private final Supplier<Plate<Integer>> positionsSupplier;
	public Plate<Integer> getPositions() { return positionsSupplier.get(); } 
	
	/**
	 * The realization is held directly rather than through a supplier, and realization() returns
	 * this same object.
	 */
	private final Plated<RealVar> readCounts;
	public Plated<RealVar> getReadCounts() { return readCounts; }
	
	@DesignatedConstructor
	public static Builder builderFromCommandLine() {
		Builder result = new Builder();
		result.fromCommandLine = true;
		return result;
	}
	
	public static class Builder implements ModelBuilder {
		private boolean fromCommandLine = false;
		
		private boolean data_initialized = false;
		@Arg public GlobalDataSource data;
		public Builder setData(GlobalDataSource data) { this.data_initialized = true; this.data = data; return this; }
	
		private boolean chromosomes_initialized = false;
		@Arg public Plate<String> chromosomes;
		public Builder setChromosomes(Plate<String> chromosomes) { this.chromosomes_initialized = true; this.chromosomes = chromosomes; return this; }
	
		private boolean positions_initialized = false;
		@Arg public Plate<Integer> positions;
		public Builder setPositions(Plate<Integer> positions) { this.positions_initialized = true; this.positions = positions; return this; }
	
		private boolean readCounts_initialized = false;
		@Arg public Plated<RealVar> readCounts;
		public Builder setReadCounts(Plated<RealVar> readCounts) { this.readCounts_initialized = true; this.readCounts = readCounts; return this; }
	
		@Override
		public Vertical build() {
			// The checks run in the order data, chromosomes, positions, readCounts, and the first
			// unset one throws. For example, if only positions and readCounts are unset, the
			// message names positions.
			if (!fromCommandLine && !data_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing data");
			if (!fromCommandLine && !chromosomes_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing chromosomes");
			if (!fromCommandLine && !positions_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing positions");
			if (!fromCommandLine && !readCounts_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing readCounts");
			// On the command-line path any field left unset is passed on as null, wrapped in a
			// ConstantSupplier for the three parameters.
			return new Vertical(readCounts, new ConstantSupplier<>(data), new ConstantSupplier<>(chromosomes), new ConstantSupplier<>(positions));
		}
	}
	
	
	// entry point for running brarorio.Vertical from the command line
	public static void main(String[] args) { 
		StaticJavaUtils.callRunner(Builder.class,args);
	}
	
	public Vertical(@DeboxedName("readCounts") Plated<RealVar> readCounts, @Param @DeboxedName("data") Supplier<GlobalDataSource> data, @Param @DeboxedName("chromosomes") Supplier<Plate<String>> chromosomes, @Param @DeboxedName("positions") Supplier<Plate<Integer>> positions) {
		this.dataSupplier = data;
		this.chromosomesSupplier = chromosomes;
		this.positionsSupplier = positions;
		this.readCounts = readCounts;
	}
	
	/**
	 * A new empty list is returned on every call, so this model adds no factors or sub-models.
	 */
	@Override public Collection<ModelComponent> components() {
		ArrayList<ModelComponent> components = new ArrayList<>();
		return components;
	}
		
	// the following static method is used for the univariate shortcut
	
	@Override public Plated<RealVar> realization() { return readCounts; }
	
	/**
	 * Used for the univariate shortcut: the given realization becomes readCounts, and each
	 * parameter is wrapped in a ConstantSupplier before the model is adapted into a Distribution.
	 */
	public static Distribution<Plated<RealVar>> distribution(Plated<RealVar> realization, @Param GlobalDataSource data, @Param Plate<String> chromosomes, @Param Plate<Integer> positions) {
		UnivariateModel<Plated<RealVar>> model = new Vertical(realization, new ConstantSupplier<>(data), new ConstantSupplier<>(chromosomes), new ConstantSupplier<>(positions)); 
		return new DistributionAdaptor<>(model);
	}
}
