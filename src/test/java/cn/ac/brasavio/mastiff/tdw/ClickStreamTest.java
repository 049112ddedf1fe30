/*
 * Builds a 14-cluster table config and five click lines, then bulk loads them into segments. It
 * runs ClickStream over the segments and ClickStream2 over ClickStream's output, and compares the
 * single reducer file with per-site counts worked out by hand. The same loaded segments are
 * aggregated twice, once with default settings and once with hash aggregation switched off, and
 * both runs must give EXPECTED. The last test checks that both tools refuse to run without a table
 * file.
 */
package cn.ac.brasavio.mastiff.tdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.ac.brasavio.mastiff.etl.BulkLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClickStreamTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Tag 0: page views and distinct sids; tags 1 to 3: distinct pvids, ips and qqs, per site. */
  static final List<String> EXPECTED = Arrays.asList("0 a.com\t3 2", "1 a.com\t2", "2 a.com\t2",
      "3 a.com\t2", "0 b.com\t2 2", "1 b.com\t2", "2 b.com\t1", "3 b.com\t1");

  private int run(Configuration conf, Tool tool, String... args) throws Exception {
    return ToolRunner.run(conf, tool, args);
  }

  /** sid, pvid, ip, qq and site go to clusters 0, 1, 6, 11 and 13 of a 14-cluster table. */
  private String table() throws Exception {
    File t = tmp.newFile("t.properties");
    // Each column is its own cluster, mapped in order, all MV-coded, with LZO only on the site
    // cluster.
    Files.write(t.toPath(), String.join("\n",
        "mastiff.table.schema=STRING STRING INT INT INT INT STRING STRING STRING STRING INT INT INT STRING",
        "mastiff.table.clusters=STRING|STRING|INT|INT|INT|INT|STRING|STRING|STRING|STRING|INT|INT|INT|STRING",
        "mastiff.table.columns.map=0|1|2|3|4|5|6|7|8|9|10|11|12|13",
        "mastiff.table.algorithms=NONE|NONE|NONE|NONE|NONE|NONE|NONE|NONE|NONE|NONE|NONE|NONE|NONE|LZO",
        "mastiff.table.codingtypes=MV|MV|MV|MV|MV|MV|MV|MV|MV|MV|MV|MV|MV|MV",
        "mastiff.table.delimiter=|").getBytes());
    File in = tmp.newFolder("in");
    StringBuilder text = new StringBuilder();
    for (String c : new String[] { "s1 p1 ip1 100 a.com", "s1 p1 ip1 100 b.com",
        "s1 p2 ip1 100 a.com", "s3 p3 ip1 100 b.com", "s2 p2 ip2 101 a.com" }) {
      String[] f = c.split(" ");
      // Each click becomes 14 '|'-separated fields. Its five values sit at indexes 0, 1, 6, 11 and
      // 13, with constant fillers elsewhere.
      text.append(String.join("|", f[0], f[1], "1", "2", "3", "4", f[2], "ag", "r", "u", "5", f[3],
          "6", f[4])).append('\n');
    }
    Files.write(new File(in, "clicks").toPath(), text.toString().getBytes());
    String seg = tmp.getRoot() + "/seg";
    // Segments go to seg under the temporary root, where distinct reads them. table returns the
    // path of the config file.
    assertEquals(0, run(new Configuration(), new BulkLoader(), "--tblconfig", t.getPath(),
        in.getPath(), seg));
    return t.getPath();
  }

  private List<String> distinct(String table, Configuration conf, String name) throws Exception {
    // The name suffix keeps the intermediate and final output of each pass apart.
    String part = tmp.getRoot() + "/part" + name, out = tmp.getRoot() + "/out" + name;
    // Only the first stage gets the caller's Configuration, so the aggregation setting applies to
    // ClickStream alone.
    assertEquals(0, run(conf, new ClickStream(), "--tblconfig", table, tmp.getRoot() + "/seg", part));
    assertEquals(0, run(new Configuration(), new ClickStream2(), "--tblconfig", table, part, out));
    return new ArrayList<String>(Arrays.asList(new String(Files.readAllBytes(
        new File(out, "part-00000").toPath())).split("\n")));
  }

  @Test
  public void distinctCountsPerSite() throws Exception {
    String table = table();
    assertEquals(EXPECTED, distinct(table, new Configuration(), "hash"));
    // Hash aggregation off from the first rows: the mapper and the reducer keep sorted groups.
    Configuration sorted = new Configuration();
    sorted.setInt("hive.groupby.mapaggr.checkinterval", 1);
    assertEquals(EXPECTED, distinct(table, sorted, "sorted"));
  }

  @Test
  public void missingTableFileGivesUsage() throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(buf, true));
    try {
      assertEquals(-1, run(new Configuration(), new ClickStream(), "in", "out"));
      assertEquals(-1, run(new Configuration(), new ClickStream2(), "in", "out"));
    } finally {
      System.setOut(old);
    }
    // The error line must be followed directly by ClickStream's own usage line.
    assertTrue(buf.toString().contains("ERROR: No table configure file provided.\nClickStream ["));
  }
}
