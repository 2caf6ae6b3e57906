// Stand-in written for this project, not the outside inference library that the models import.
package ca.ubc.stat.blang;

import blang.core.Factor;
import blang.core.IntConstant;
import blang.core.IntVar;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.Param;
import blang.core.RealConstant;
import blang.core.RealVar;
import blang.inits.Arg;
import blang.inits.DesignatedConstructor;
import blang.io.GlobalDataSource;
import blang.types.Index;
import blang.types.Plate;
import blang.types.Plated;
import blang.types.StaticUtils;
import blang.types.internals.IntScalar;
import blang.types.internals.RealScalar;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.math3.random.MersenneTwister;
import org.apache.commons.math3.random.RandomGenerator;

/**
 * The runner every main calls: fills the Builder from the command line, builds the model, starts its latent
 * variables from their priors, samples them (slice sampling for reals, Metropolis-Hastings for ints with a step of 1,
 * then +1 while a fair coin says so, and a random sign) and writes DIR/samples/FIELD.csv for every non-@Param field
 * holding variables or monitors.
 */
public class StaticJavaUtils {

  public static void callRunner(Class<? extends ModelBuilder> builderClass, String[] args) {
    try {
      System.out.println(run(builderClass, args));
    } catch (Exception e) {
      System.err.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
      System.exit(1);
    }
  }

  private static Path run(Class<? extends ModelBuilder> builderClass, String[] args) throws Exception {
    Map<String, List<String>> options = new LinkedHashMap<>();
    List<String> current = null;
    for (String arg : args) {
      if (arg.startsWith("--")) options.put(arg.substring(2), current = new ArrayList<>());
      else if (current == null) throw new IllegalArgumentException("Unexpected argument '" + arg + "'");
      else current.add(arg);
    }
    // The scan count comes from --nScans here, whereas Blang's runner reads it from
    // --engine.nScans.
    int nScans = (Integer) parse(Integer.class, runnerOption(options, "nScans", "1000"), "option --nScans");
    int seed = (Integer) parse(Integer.class, runnerOption(options, "seed", "1"), "option --seed");
    // Samples go to one fixed samples folder under --output, whereas Blang's runner makes a new
    // folder for each run under results/all.
    Path samples = Paths.get(runnerOption(options, "output", "results"), "samples");

    GlobalDataSource data = new GlobalDataSource();
    List<Plate<?>> plates = new ArrayList<>();
    ModelBuilder builder = (ModelBuilder) ((Method) designated(builderClass.getDeclaringClass(), builderClass)).invoke(null);
    fill(builder, "model.", options, data, plates);
    if (!options.isEmpty()) throw new IllegalArgumentException("Unknown option --" + options.keySet().iterator().next());

    Model model = builder.build();
    List<Factor> factors = Model.factors(model);
    RandomGenerator random = new MersenneTwister(seed);
    for (Factor factor : factors) factor.generate(random);
    if (score(factors) == Double.NEGATIVE_INFINITY) throw new IllegalStateException("The starting point of the sampler has log density -Infinity");
    Map<Object, List<Factor>> reached = new LinkedHashMap<>();
    for (Factor factor : factors) {
      Set<Object> variables = new LinkedHashSet<>();
      reach(factor, Collections.newSetFromMap(new IdentityHashMap<>()), variables);
      for (Object variable : variables) reached.computeIfAbsent(variable, v -> new ArrayList<>()).add(factor);
    }

    Files.createDirectories(samples);
    Map<PrintWriter, Object> outputs = new LinkedHashMap<>();
    for (Field field : model.getClass().getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Param.class)) continue;
      field.setAccessible(true);
      Object value = field.get(model);
      if (value instanceof Plated && ((Plated<?>) value).entries().isEmpty() && data.hasColumn(((Plated<?>) value).name))
        for (Map<String, String> row : data.rows())
          ((Plated<?>) value).get(plates.stream().filter(p -> data.hasColumn(p.name)).map(p -> p.index(row)).toArray(Index<?>[]::new));
      List<String> header = header(value);
      if (header == null) continue;
      PrintWriter out = new PrintWriter(Files.newBufferedWriter(samples.resolve(field.getName() + ".csv")));
      header.addAll(List.of("sample", "value"));
      out.println(String.join(",", header));
      outputs.put(out, value);
    }
    // Each scan updates every variable once on a single chain, whereas Blang's default engine runs
    // parallel tempering over several chains.
    for (int scan = 0; scan < nScans; scan++) {
      for (Map.Entry<Object, List<Factor>> entry : reached.entrySet()) {
        // Ints are moved by Metropolis-Hastings here, whereas Blang slice-samples them as well.
        if (entry.getKey() instanceof RealScalar) slice((RealScalar) entry.getKey(), entry.getValue(), random);
        else metropolis((IntScalar) entry.getKey(), entry.getValue(), random);
      }
      for (Map.Entry<PrintWriter, Object> output : outputs.entrySet()) write(output.getKey(), output.getValue(), scan);
    }
    for (PrintWriter out : outputs.keySet()) {
      out.close();
      if (out.checkError()) throw new IOException("Cannot write the samples in " + samples);
    }
    return samples;
  }

  /** Reads a value of the type from a String: RealVar and IntVar give constants; other types use their designated maker. */
  public static Object parse(Class<?> type, String text, String where) {
    try {
      if (type == RealVar.class) return new RealConstant(Double.parseDouble(text));
      if (type == IntVar.class) return new IntConstant(Integer.parseInt(text.trim()));
      if (type == Integer.class) return Integer.valueOf(text.trim());
      Executable maker = designated(type, String.class);
      return maker instanceof Method ? ((Method) maker).invoke(null, text) : ((Constructor<?>) maker).newInstance(text);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Malformed value '" + text + "' in " + where);
    } catch (InvocationTargetException e) {
      throw new IllegalArgumentException("Malformed value '" + text + "' in " + where + ": " + e.getCause().getMessage());
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot read a " + type.getSimpleName() + " in " + where + ": " + e);
    }
  }

  private static String runnerOption(Map<String, List<String>> options, String name, String fallback) {
    List<String> values = options.remove(name);
    if (values == null) return fallback;
    if (values.size() != 1) throw new IllegalArgumentException("Option --" + name + " takes one value");
    return values.get(0);
  }

  /** The static method or constructor of the type marked @DesignatedConstructor, taking one String or returning the builder. */
  private static Executable designated(Class<?> type, Class<?> argumentOrResult) throws NoSuchMethodException {
    for (Method method : type.getDeclaredMethods()) {
      if (!method.isAnnotationPresent(DesignatedConstructor.class) || !Modifier.isStatic(method.getModifiers())) continue;
      if (method.getReturnType() == argumentOrResult || List.of(method.getParameterTypes()).equals(List.of(argumentOrResult))) return method;
    }
    for (Constructor<?> constructor : type.getConstructors())
      if (constructor.isAnnotationPresent(DesignatedConstructor.class) && List.of(constructor.getParameterTypes()).equals(List.of(argumentOrResult))) return constructor;
    throw new NoSuchMethodException("no @DesignatedConstructor in " + type.getName());
  }

  private static void fill(Object target, String prefix, Map<String, List<String>> options, GlobalDataSource data, List<Plate<?>> plates) throws Exception {
    for (Field field : target.getClass().getFields()) {
      if (!field.isAnnotationPresent(Arg.class)) continue;
      String key = prefix + field.getName();
      Class<?> type = field.getType();
      Object value;
      if (type == Plate.class) plates.add((Plate<?>) (value = new Plate<>(field.getName(), typeArgument(field.getGenericType()), data)));
      else if (type == Plated.class) value = new Plated<>(field.getName(), typeArgument(field.getGenericType()), data);
      else if (type == Optional.class) value = options.containsKey(key) ? Optional.of(option(((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0], options.remove(key), key, data)) : Optional.empty();
      else if (List.of(type.getFields()).stream().anyMatch(f -> f.isAnnotationPresent(Arg.class))) fill(value = type.getConstructor().newInstance(), key + ".", options, data, plates);
      else if (!options.containsKey(key)) throw new IllegalArgumentException("Missing required option --" + key);
      else value = option(field.getGenericType(), options.remove(key), key, data);
      field.set(target, value);
    }
  }

  private static Object option(Type type, List<String> values, String key, GlobalDataSource data) {
    if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class) {
      List<Object> result = new ArrayList<>();
      for (String value : values) result.add(parse(typeArgument(type), value, "option --" + key));
      return result;
    }
    if (values.size() != 1) throw new IllegalArgumentException("Option --" + key + " takes one value");
    if (type != GlobalDataSource.class) return parse((Class<?>) type, values.get(0), "option --" + key);
    data.read(values.get(0));
    return data;
  }

  @SuppressWarnings("unchecked")
  private static <K> Class<K> typeArgument(Type type) {
    return (Class<K>) ((ParameterizedType) type).getActualTypeArguments()[0];
  }

  private static double score(List<Factor> factors) {
    double sum = 0.0;
    for (Factor factor : factors) {
      try {
        sum += factor.logDensity();
      } catch (StaticUtils.InvalidParameter e) {
        return Double.NEGATIVE_INFINITY;
      }
    }
    return Double.isNaN(sum) ? Double.NEGATIVE_INFINITY : sum;
  }

  /** Collects the latent variables reachable from the object through its fields, suppliers, lists and captured values. */
  private static void reach(Object object, Set<Object> seen, Set<Object> variables) throws IllegalAccessException {
    if (object == null || !seen.add(object)) return;
    if (object instanceof RealScalar || object instanceof IntScalar) variables.add(object);
    else if (object instanceof Iterable) for (Object element : (Iterable<?>) object) reach(element, seen, variables);
    else if (object instanceof Map) reach(((Map<?, ?>) object).values(), seen, variables);
    else if (object instanceof Object[]) reach(List.of((Object[]) object), seen, variables);
    else if (!object.getClass().getName().startsWith("java."))
      for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
        for (Field field : type.getDeclaredFields()) {
          if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
          field.setAccessible(true);
          reach(field.get(object), seen, variables);
        }
  }

  private static double scoreAt(RealScalar variable, double value, List<Factor> factors) {
    variable.set(value);
    return score(factors);
  }

  /** Slice sampling with width 1: stepping out, then shrinking. */
  private static void slice(RealScalar variable, List<Factor> factors, RandomGenerator random) {
    double start = variable.doubleValue();
    double level = score(factors) + Math.log(random.nextDouble());
    double left = start - random.nextDouble(), right = left + 1.0;
    for (int i = 0; i < 100 && scoreAt(variable, left, factors) > level; i++) left -= 1.0;
    for (int i = 0; i < 100 && scoreAt(variable, right, factors) > level; i++) right += 1.0;
    while (true) {
      double proposal = left + random.nextDouble() * (right - left);
      if (scoreAt(variable, proposal, factors) > level) return;
      if (proposal < start) left = proposal;
      else right = proposal;
    }
  }

  private static void metropolis(IntScalar variable, List<Factor> factors, RandomGenerator random) {
    int start = variable.intValue();
    double before = score(factors);
    int step = 1;
    while (random.nextBoolean()) step++;
    variable.set(start + (random.nextBoolean() ? step : -step));
    if (!(Math.log(random.nextDouble()) < score(factors) - before)) variable.set(start);
  }

  /** The index columns of a field holding variables or monitors, or null for any other field. */
  private static List<String> header(Object value) {
    if (value instanceof RealVar || value instanceof IntVar) return new ArrayList<>();
    if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).stream().allMatch(v -> v instanceof RealVar || v instanceof IntVar))
      return new ArrayList<>(List.of("index_0"));
    if (!(value instanceof Plated) || ((Plated<?>) value).entries().isEmpty()) return null;
    Plated<?> plated = (Plated<?>) value;
    if (!RealVar.class.isAssignableFrom(plated.type) && !IntVar.class.isAssignableFrom(plated.type)) return null;
    List<String> header = new ArrayList<>();
    for (Index<?> index : plated.entries().keySet().iterator().next()) header.add(index.plate.name);
    return header;
  }

  private static void write(PrintWriter out, Object value, int scan) {
    if (value instanceof List) {
      List<?> list = (List<?>) value;
      for (int i = 0; i < list.size(); i++) out.println(i + "," + scan + "," + format(list.get(i)));
    } else if (value instanceof Plated) {
      for (Map.Entry<? extends List<Index<?>>, ?> entry : ((Plated<?>) value).entries().entrySet()) {
        StringBuilder line = new StringBuilder();
        for (Index<?> index : entry.getKey()) line.append(index.key).append(',');
        out.println(line.append(scan).append(',').append(format(entry.getValue())));
      }
    } else out.println(scan + "," + format(value));
  }

  private static String format(Object variable) {
    return variable instanceof IntVar ? Integer.toString(((IntVar) variable).intValue()) : Double.toString(((RealVar) variable).doubleValue());
  }
}
