/*
 * Runs JoinUtil end to end on two tables that BulkLoader writes into the temporary folder, then
 * reads its SEGMENT output back through SegmentInputFormat and SegmentRowReader and compares the
 * sorted rows with the expected join. load writes a table properties file and the pipe-delimited
 * text, runs BulkLoader and returns the properties path, which the query file then names for each
 * table. A second test checks that a run without --queryconfig returns -1 and prints an error and
 * the usage.
 */
package cn.ac.brasavio.mastiff.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.ac.brasavio.mastiff.etl.BulkLoader;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentInputFormat;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentRowReader;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JoinUtilTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * TemporaryFolder.newFile fails if the name already exists, so each name can be written only
   * once per test.
   */
  private String file(String name, String text) throws Exception {
    File f = tmp.newFile(name);
    Files.write(f.toPath(), text.getBytes());
    return f.getPath();
  }

  private String load(String name, String schema, String clusters, String map, String algos,
      String codings, String lines) throws Exception {
    String tbl = file(name + ".properties", "mastiff.table.schema=" + schema
        + "\nmastiff.table.clusters=" + clusters + "\nmastiff.table.columns.map=" + map
        + "\nmastiff.table.algorithms=" + algos + "\nmastiff.table.codingtypes=" + codings
        + "\nmastiff.table.delimiter=|\n");
    // The loaded table sits at root/name, e.g. root/t0, the same path the join test passes as
    // input.
    String out = tmp.getRoot() + "/" + name;
    assertEquals(0, ToolRunner.run(new Configuration(), new BulkLoader(),
        new String[] { "--tblconfig", tbl, file(name + ".txt", lines), out }));
    return tbl;
  }

  @Test
  public void joinsTwoLoadedTablesIntoASegmentTable() throws Exception {
    // orders(key, name, amount) in two clusters, amount >= 20; customers(key, city)
    String t0 = load("t0", "INT STRING INT", "INT STRING|INT", "0 1|2", "NONE|LZO", "MV|MV",
        "1|a|10\n1|b|20\n2|c|30\n3|d|40\n1|e|50\n");
    String t1 = load("t1", "INT STRING", "INT STRING", "0 1", "NONE", "MV",
        "1|x\n1|y\n2|z\n4|w\n");
    // Table 0 materializes key and name from cluster 0 and amount from cluster 1 into result
    // positions 0, 1 and 2, and filters cluster 1 column 0 with GT_EQ 20; table 1 takes both
    // columns of its single cluster. Table 0 is tagged as the big table, and the joined mapping
    // gives four output columns, matching the schema read back below.
    String query = file("join.properties", "mastiff.num.join.tables=2\n"
        + "mastiff.table.properties.0=" + t0 + "\nmastiff.table.properties.1=" + t1 + "\n"
        + "mastiff.materialized.clusters.0=0|1\nmastiff.materialized.columns.0=0 1|0\n"
        + "mastiff.materialized.result.mapping.0=0 1|2\n"
        + "mastiff.predicate.clusters.0=1\nmastiff.predicate.columns.0=0\n"
        + "mastiff.predicate.types.0=GT_EQ\nmastiff.predicate.constants.0=20\n"
        + "mastiff.materialized.clusters.1=0\nmastiff.materialized.columns.1=0 1\n"
        + "mastiff.materialized.result.mapping.1=0 1\n"
        + "mastiff.join.orders=0|1\nmastiff.join.bigtable.tag=0\n"
        + "mastiff.join.table.kv.projections=0,0 1 2|0,1\nmastiff.joined.mapping=0 1 2|3\n");
    String out = tmp.getRoot() + "/out";
    assertEquals(0, ToolRunner.run(new Configuration(), new JoinUtil(), new String[] {
        "--numberTables", "2", "--queryconfig", query, tmp.getRoot() + "/t0",
        tmp.getRoot() + "/t1", out }));

    // read the SEGMENT output back as a table of one cluster, written without page metas
    JobConf conf = new JobConf();
    MastiffMapReduce.parseTableConfigureFile(file("out.properties",
        "mastiff.table.schema=INT STRING INT STRING\n"
        + "mastiff.table.clusters=INT STRING INT STRING\nmastiff.table.columns.map=0 1 2 3\n"
        + "mastiff.table.algorithms=NONE\nmastiff.table.codingtypes=MV\n"
        + "mastiff.readpagemata=false\n"), conf);
    // Tag -1 names the read-back table; these keys must use the same tag that addInputPaths
    // records for the output path.
    conf.set("mastiff.materialized.clusters.-1", "0");
    conf.set("mastiff.materialized.columns.-1", "0 1 2 3");
    conf.set("mastiff.materialized.result.mapping.-1", "0 1 2 3");
    SegmentInputFormat.addInputPaths(conf, (byte) -1, out);
    List<String> rows = new ArrayList<String>();
    // Each split gets its own reader, closed once next returns false.
    for (InputSplit split : new SegmentInputFormat<NullWritable, Row>().getSplits(conf, 1)) {
      SegmentRowReader<NullWritable, Row> reader =
          new SegmentRowReader<NullWritable, Row>(split, conf, Reporter.NULL);
      // The same Row is filled by every next call, so its text is copied out before the following
      // call.
      Row row = reader.createValue();
      while (reader.next(NullWritable.get(), row)) {
        rows.add(row.toString());
      }
      reader.close();
    }
    // Sorting makes the comparison independent of split and reducer order.
    Collections.sort(rows);
    // key 1: 2 orders after the predicate x 2 customers; key 2: 1 x 1; keys 3 and 4 match nothing
    assertEquals(Arrays.asList("1 b 20 x", "1 b 20 y", "1 e 50 x", "1 e 50 y", "2 c 30 z"), rows);
  }

  @Test
  public void refusesARunWithoutQueryFile() throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(buf, true));
    int rc;
    try {
      rc = ToolRunner.run(new Configuration(), new JoinUtil(), new String[] {
          "--numberTables", "2", "a", "b", tmp.getRoot() + "/out" });
    } finally {
      System.setOut(old);
    }
    // -1 is what the run returns when the query configuration is missing, before any job starts.
    assertEquals(-1, rc);
    String out = buf.toString();
    assertTrue(out, out.contains("ERROR: No query configure file provided."));
    assertTrue(out, out.contains("JoinUtil [-m <maps>]"));
  }
}
