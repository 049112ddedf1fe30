/*
 * Loads a small generated table with BulkLoader and LocalLoader and checks, through Segments.read,
 * that every valid input line comes back as a row in input order. It also checks the segment
 * counts and the ReadIndex listing. makeTable writes the table properties and two inputs: a folder
 * with files a and b, an empty file and a file of short lines, and a single file in.txt holding
 * a's lines followed by b's. run captures standard output around either a Tool or ReadIndex.main.
 */
package cn.ac.brasavio.mastiff.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.utils.ReadIndex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadersTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * expected holds each valid line as readBack renders it.
   */
  File table, input;
  List<String> expected = new ArrayList<String>();

  /**
   * INT DATE and STRING as RLE (LZO is dropped for RLE), DOUBLE as LZO MV; small pages. After the
   * first rows each page of doubles both raises the max and lowers the min. One line is too short.
   */
  @Before
  public void makeTable() throws Exception {
    table = tmp.newFile("t.properties");
    Files.write(table.toPath(), String.join("\n", "mastiff.table.schema=INT STRING DATE DOUBLE",
        "mastiff.table.clusters=INT DATE|STRING|DOUBLE", "mastiff.table.columns.map=0 2|1|3",
        "mastiff.table.algorithms=LZO|NONE|LZO", "mastiff.table.codingtypes=RLE|RLE|MV",
        "mastiff.table.delimiter=|", "mastiff.table.page.size=128").getBytes());
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 60; i++) {
      // Rows are grouped by seven: rows 0 to 6 fall on 2020-01-10 with INT 0, and row 59 on
      // 2020-01-18 with INT 8.
      String date = "2020-01-" + (10 + i / 7);
      // Rows 0 to 14 rise from 50.5 to 64.5. After that, odd rows climb (row 15 gives 115.5) and
      // even rows fall (row 16 gives 14.5), so each later page sets a new max and a new min.
      double d = (i < 15 ? 50 + i : (i % 2 == 0 ? 30 - i : 100 + i)) + 0.5;
      text.append(i / 7).append('|').append("name ").append(i / 3 % 5).append('|').append(date)
          .append('|').append(d).append('\n');
      // The date is expected as epoch seconds, parsed in the default time zone, because readBack
      // reads the date column as LONG.
      expected.add(i / 7 + "|name " + i / 3 % 5 + "|" + df.parse(date).getTime() / 1000 + "|" + d);
      // This line has two fields instead of four and is absent from expected, so the loaders must
      // skip it.
      if (i == 20) text.append("99|too few\n");
      // Rows 0 to 39, plus the short line, go to file a; rows 40 to 59 go to file b.
      if (i == 39) {
        Files.write(tmp.newFolder("in").toPath().resolve("a"), text.toString().getBytes());
        text.setLength(0);
      }
    }
    // The local runner makes one map per file, largest first: two segments in file order, and
    // none for the empty file or the file of only short lines.
    Files.write(new File(tmp.getRoot(), "in/b").toPath(), text.toString().getBytes());
    new File(tmp.getRoot(), "in/empty").createNewFile();
    Files.write(new File(tmp.getRoot(), "in/short").toPath(), "1|2\nx\n".getBytes());
    input = tmp.newFile("in.txt");
    // in.txt holds the same lines as the folder, in the order of expected.
    Files.write(input.toPath(), (new String(Files.readAllBytes(new File(tmp.getRoot(), "in/a")
        .toPath())) + text).getBytes());
  }

  private String run(int code, Tool tool, String... args) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(buf, true));
    try {
      // With no tool, ReadIndex.main runs and code must be 0.
      assertEquals(code, tool == null ? 0 : ToolRunner.run(new Configuration(), tool, args));
      if (tool == null) ReadIndex.main(args);
    } finally {
      // Standard output is restored in finally, so a failed assertion does not leave it redirected
      // for later tests.
      System.setOut(old);
    }
    return buf.toString();
  }

  private List<String> readBack(File out) throws Exception {
    Configuration conf = new Configuration();
    MastiffMapReduce.parseTableConfigureFile(table.getPath(), conf);
    MastiffMapReduce.TableDesc desc = MastiffMapReduce.getTableDesc(conf, MConstants.DEFAULT_TABLE_TAG);
    // The DATE column of cluster 0 is read as LONG, so it prints the stored number instead of a
    // date.
    desc.clusterTypes.get(0).set(1, DataType.LONG);
    return Segments.read(new Path(out.getPath(), "mastiff-segfile-00000"), desc, 4, "|");
  }

  @Test
  public void bulkLoaderWritesEveryLineBackAsARow() throws Exception {
    File out = new File(tmp.getRoot(), "bulk");
    run(0, new BulkLoader(), "--tblconfig", table.getPath(), input.getParent() + "/in", out.getPath());
    assertEquals(expected, readBack(out));
    // Segments.segments holds the segment count of the read just done.
    assertEquals(2, Segments.segments);
    // Without --tblconfig the loader must return -1 and print the error followed by its usage.
    assertTrue(run(-1, new BulkLoader(), input.getPath(), out.getPath() + "2")
        .contains("ERROR: No table configure file provided.\nBulkLoader [-m <maps>]"));
  }

  @Test
  public void localLoaderWritesOneSegmentPerFullPageBuffer() throws Exception {
    File out = new File(tmp.getRoot(), "local");
    // With a page buffer of 0 MB, the local loader must write more segments than the two the bulk
    // loader writes for two input files.
    run(0, new LocalLoader(), "-D", "mastiff.pagebuffer.mb=0", "--tblconfig", table.getPath(),
        input.getPath(), out.getPath());
    assertEquals(expected, readBack(out));
    assertTrue(Segments.segments > 2);
    String index = run(0, null, new File(out, "mastiff-segfile-00000").getPath());
    // ReadIndex must print exactly one line per segment.
    assertEquals(Segments.segments, index.split("\n").length);
    assertTrue(index, index.startsWith("Segment 0 : offset "));
  }
}
