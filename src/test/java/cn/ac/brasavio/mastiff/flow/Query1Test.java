/*
 * Runs an end-to-end test: loads four flow lines with FlowEtl, runs Query1 with predicate 10 on
 * the loaded table, and compares the sorted lines of the part files.
 */
package cn.ac.brasavio.mastiff.flow;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Query1Test {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Groups the rows whose elemcnt is above the predicate by cluster 0 and sums cluster 2. */
  @Test
  public void sumsEachGroupOfFlowEtlOutput() throws Exception {
    File in = tmp.newFolder("in");
    Files.write(new File(in, "flows").toPath(), Arrays.asList(
        "6|1325376000|1|12|10086|3|80|1520|640",
        "6|1325376000|1|12|10087|4|81|100|200",
        "6|1325376000|1|13|10088|5|82|10|20",
        "7|1325376060|0|5|10089|6|83|1|2"));
    File table = new File(tmp.getRoot(), "table"), out = new File(tmp.getRoot(), "out");
    assertEquals(0, ToolRunner.run(new Configuration(), new FlowEtl(),
        new String[] { in.getPath(), table.getPath() }));
    // With predicate 10, the row whose fourth field is 5 is dropped. The other three form groups
    // with fourth field 12 (two rows) and 13 (one row).
    assertEquals(0, ToolRunner.run(new Configuration(), new Query1(),
        new String[] { "-predicate", "10", table.getPath(), out.getPath() }));

    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    List<String> lines = new ArrayList<String>();
    // Only part- files are read, so any other files in the output directory are ignored.
    for (File part : out.listFiles())
      if (part.getName().startsWith("part-"))
        lines.addAll(Files.readAllLines(part.toPath()));
    // The lines are sorted because group order across reducers and part files is not fixed.
    Collections.sort(lines);
    assertEquals(Arrays.asList(
        "6 1325376000 1 " + f.format(new Date(12000)) + " \t7.0 161.0 1620.0 840.0 ",
        "6 1325376000 1 " + f.format(new Date(13000)) + " \t5.0 82.0 10.0 20.0 "), lines);
  }
}
