/*
 * Writes small lineitem and orders text files and loads each with TPCHEtl, once for the class, in
 * both the default layout and layout 0. The tests then run the query tools on those loaded tables.
 * Results are read either as text from part-00000, normalized and sorted by textOut, or by
 * decoding one cluster of the written segment files with clusterRows. Two-stage queries chain
 * through the folder, so Query3_2 reads what Query3_1 wrote. All tests share the static paths set
 * in load and the one class-wide folder.
 */
package cn.ac.brasavio.mastiff.tpch;

import static org.junit.Assert.assertEquals;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.io.coding.Compression.Algorithm;
import cn.ac.brasavio.mastiff.io.coding.Decoder;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.io.coding.Encoder.CodingType;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads five lineitem and three orders lines (dbgen's '|' text) in both layouts, then runs each
 * query on them with -predicate 19950101 (keeps every line but lineitem 3 and order 2) and with a
 * date after every line.
 */
public class TPCHTest {
  /**
   * This is a class rule, so the tables loaded once in load stay on disk for every test.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  // orderkey|partkey|suppkey|linenumber|quantity|price|discount|tax|flag|status|shipdate|...
  static final String[] LINEITEM = {
    "1|155|7|1|10|1000.0|0.25|0.02|N|O|1996-03-13|1996-02-12|1996-03-22|DELIVER IN PERSON|TRUCK|a|",
    "1|156|9|2|20|2000.0|0.5|0.02|N|O|1996-04-01|1996-02-28|1996-04-20|TAKE BACK RETURN|MAIL|b|",
    "2|157|7|1|30|3000.0|0.0|0.02|R|F|1994-06-01|1994-05-01|1994-06-10|NONE|SHIP|c|",
    "3|158|8|1|30|3000.0|0.75|0.02|N|O|1996-04-01|1996-03-01|1996-04-11|NONE|AIR|d|",
    "3|159|7|2|50|5000.0|0.0|0.02|A|F|1997-05-05|1997-04-01|1997-05-15|COLLECT COD|RAIL|e|" };
  // orderkey|custkey|status|totalprice|orderdate|priority|clerk|shippriority|comment
  static final String[] ORDERS = {
    "1|10|O|3000.0|1996-01-02|5-LOW|Clerk#000000951|0|x|",
    "2|20|F|3000.0|1994-05-01|1-URGENT|Clerk#000000880|0|y|",
    "3|30|O|8000.0|1997-03-03|2-HIGH|Clerk#000000955|0|z|" };

  static String dir, lineitemText, lineitem, lineitem0, orders, orders0;

  @BeforeClass
  public static void load() throws Exception {
    dir = tmp.getRoot().getPath();
    lineitemText = write("lineitem.tbl", LINEITEM);
    String ordersText = write("orders.tbl", ORDERS);
    // The output path is assigned to the static field inside the argument list, so later tests
    // find the table there.
    assertEquals(0, run(new TPCHEtl(), "lineitem", lineitemText, lineitem = dir + "/lineitem"));
    assertEquals(0, run(new TPCHEtl(), "-layout", "0", "lineitem", lineitemText,
        lineitem0 = dir + "/lineitem0"));
    assertEquals(0, run(new TPCHEtl(), "orders", ordersText, orders = dir + "/orders"));
    assertEquals(0, run(new TPCHEtl(), "-layout", "0", "orders", ordersText,
        orders0 = dir + "/orders0"));
  }

  static String write(String name, String[] lines) throws Exception {
    File f = new File(dir, name);
    // Each array element becomes one line of the file.
    Files.write(f.toPath(), Arrays.asList(lines));
    return f.getPath();
  }

  static int run(Tool tool, String... args) throws Exception {
    return ToolRunner.run(new Configuration(), tool, args);
  }

  /** The sorted text lines a text-output query wrote, each run of blanks as one space. */
  static List<String> textOut(String out) throws Exception {
    List<String> lines = new ArrayList<String>();
    for (String l : Files.readAllLines(new File(out, "part-00000").toPath()))
      lines.add(l.trim().replaceAll("\\s+", " "));
    Collections.sort(lines);
    return lines;
  }

  /** Rows of one MV cluster of the segment files in out, columns joined by spaces. */
  static List<String> clusterRows(String out, int cluster, DataType[] types, Algorithm algo,
      boolean withPageMeta) throws Exception {
    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.getLocal(conf);
    ClusterAccessor ca = new ClusterAccessor();
    ca.init(ETLUtils.getSchema(types));
    List<String> rows = new ArrayList<String>();
    // Only the output file named by getOutputName(0) is read, one segment at a time.
    Path file = new Path(out, ETLUtils.getOutputName(0));
    SegmentFile.SegmentIndexReader sir = new SegmentFile.SegmentIndexReader(fs, file, withPageMeta);
    sir.readSegIndex();
    for (int s = 0; s < sir.getSegOffsets().length; s++) {
      SegmentFile.SegmentReader sr = new SegmentFile.SegmentReader(conf, fs, file, s, 4096,
          sir.getSegOffsets()[s], sir.getSegLengths()[s], sir.getSegPMSOffsets()[s], withPageMeta);
      sr.loadPMS();
      SegmentFile.ClusterReader cr = sr.newClusterReader(cluster, false);
      // Only MV clusters are read here. The caller passes the algorithm the cluster was written
      // with.
      Decoder d = EnDecode.getDecoder(-1, ca.getFixedLen(), algo, CodingType.MV);
      for (byte[] page = cr.nextPage(); page != null; page = cr.nextPage()) {
        d.reset(page, 0, page.length);
        for (Chunk c = d.nextChunk(); c != null; c = d.nextChunk()) {
          while (c.hasNext()) {
            ca.deserialize(c.next());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < types.length; i++)
              sb.append(i == 0 ? "" : " ").append(ca.getValue(i));
            rows.add(sb.toString());
          }
        }
      }
      sr.close();
    }
    return rows;
  }

  @Test
  public void tpchEtlRefusesAnUnknownTable() throws Exception {
    // TPCHEtl does not load a customer table, so it exits -1.
    assertEquals(-1, run(new TPCHEtl(), "customer", lineitemText, dir + "/customer"));
  }

  @Test
  public void query1CountsLinesPerShipDate() throws Exception {
    assertEquals(0, run(new Query1(), "-predicate", "19950101", lineitem, dir + "/q1"));
    // The 1994-06-01 line is dropped, and 1996-04-01 has two lines. Dates come out as yyyymmdd
    // numbers.
    assertEquals(Arrays.asList("19960313 1", "19960401 2", "19970505 1"), textOut(dir + "/q1"));
    // A predicate past every ship date still exits 0, with an empty result file.
    assertEquals(0, run(new Query1(), "-predicate", "20000101", lineitem, dir + "/q1none"));
    assertEquals(Collections.emptyList(), textOut(dir + "/q1none"));
    // Without an output path the tool exits -1.
    assertEquals(-1, run(new Query1(), lineitem));
  }

  @Test
  public void query2CountsLinesPerSupplier() throws Exception {
    assertEquals(0, run(new Query2(), "-predicate", "19950101", lineitem0, dir + "/q2"));
    assertEquals(Arrays.asList("7 2", "8 1", "9 1"), textOut(dir + "/q2"));
  }

  @Test
  public void query4ReportsPerFlagAndStatus() throws Exception {
    assertEquals(0, run(new Query4(), "-predicate", "19950101", lineitem, dir + "/q4"));
    // 'A' 'F' = 65 70, 'N' 'O' = 78 79: sum qty, sum price, avg qty, avg price, avg discount, count
    assertEquals(Arrays.asList("65 70 50.0 5000.0 50.0 5000.0 0.0 1",
        "78 79 60.0 6000.0 20.0 2000.0 0.5 3"), textOut(dir + "/q4"));
  }

  @Test
  public void query3GivesTheLatestShipDatePerSupplier() throws Exception {
    // Both inputs go in one comma-separated argument, orders first.
    String in = orders + "," + lineitem;
    assertEquals(0, run(new Query3_1(), "-predicate", "19950101", in, dir + "/q3_1"));
    assertEquals(0, run(new Query3_2(), dir + "/q3_1", dir + "/q3_2"));
    // Order 2 is dropped. Orders 1 and 3 give supplier 7 lines shipped 19960313 and 19970505,
    // supplier 9 a line shipped 19960401, and supplier 8 a line shipped 19960401. The latest date
    // per supplier is kept.
    assertEquals(Arrays.asList("7 19970505", "8 19960401", "9 19960401"), textOut(dir + "/q3_2"));
    assertEquals(0, run(new Query3_1(), "-predicate", "20000101", in, dir + "/q3_1none"));
    // With every order dropped, the join output cluster holds no rows. It is read with LZO and
    // without page metas.
    assertEquals(Collections.emptyList(), clusterRows(dir + "/q3_1none", 0,
        Query3_1.joinOutputCluster, Algorithm.LZO, false));
  }

  @Test
  public void query5JoinsLinesWithTheirOrders() throws Exception {
    assertEquals(0, run(new Query5_1(), "-predicate", "19950101", orders0 + "," + lineitem0,
        dir + "/q5"));
    List<String> rows = clusterRows(dir + "/q5", 0, Query5_1.joinOutputCluster, null, false);
    Collections.sort(rows);
    // Orders 1 (customer 10, 1996-01-02) and 3 (customer 30, 1997-03-03) pass, and each has two
    // lines, so each pair appears twice. Order 2 drops out.
    assertEquals(Arrays.asList("10 19960102", "10 19960102", "30 19970303", "30 19970303"), rows);
  }

  @Test
  public void sortedLineItemEtlLoadsLinesByShipDateThenSupplier() throws Exception {
    assertEquals(0, run(new SortedLineItemEtl(), lineitemText, dir + "/sorted"));
    assertEquals(Arrays.asList("157 7", "155 7", "158 8", "156 9", "159 7"), clusterRows(
        dir + "/sorted", 1, TPCHCatalog.lineitemClusterTypes[1], Algorithm.LZO, true));
    // Without an output path the loader exits -1.
    assertEquals(-1, run(new SortedLineItemEtl(), lineitemText));
  }
}
