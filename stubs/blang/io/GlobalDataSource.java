// Stand-in written for this project, not the outside inference library that the models import.
package blang.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The run's CSV data file, with a header row; NA marks a missing value. Every Plate and Plated of a run reads it. */
public class GlobalDataSource {
  private final List<String> columns = new ArrayList<>();
  private final List<Map<String, String>> rows = new ArrayList<>();

  public void read(String path) {
    List<String> lines;
    try {
      lines = Files.readAllLines(Paths.get(path));
    } catch (IOException | RuntimeException e) {
      throw new IllegalArgumentException("Cannot read data file '" + path + "': " + e);
    }
    if (lines.isEmpty()) throw new IllegalArgumentException("Data file '" + path + "' has no header row");
    for (String name : lines.get(0).split(",")) columns.add(name.trim());
    for (String line : lines.subList(1, lines.size())) {
      if (line.isBlank()) continue;
      String[] cells = line.split(",", -1);
      Map<String, String> row = new LinkedHashMap<>();
      for (int i = 0; i < columns.size(); i++) row.put(columns.get(i), i < cells.length ? cells[i].trim() : "NA");
      rows.add(row);
    }
  }

  public boolean hasColumn(String name) {
    return columns.contains(name);
  }

  public List<Map<String, String>> rows() {
    return rows;
  }

  public static boolean isNA(String cell) {
    return cell == null || cell.isEmpty() || cell.equals("NA");
  }
}
