package cn.ac.brasavio.mastiff.utils;

import cn.ac.brasavio.mastiff.etl.BulkLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Six rows loaded by BulkLoader: cluster 0 (id name day price, MV), cluster 1 (region, RLE: runs
 * 37750 x3, 40000 x2, 50000), cluster 2 (qty w big tag, MV, LZO).
 */
class Table {
  static final String[] ROWS = {
      "1|apple|2020-01-01|1.5|37750|10|0.5|100|x",
      "2|pear|2020-01-02|2.5|37750|20|1.5|200|y",
      "3|apple|2020-01-03|3.0|37750|30|2.5|300|x",
      "4|fig|2020-01-01|4.0|40000|40|3.5|400|y",
      "5|apple|2020-01-05|5.5|40000|50|4.5|500|x",
      "6|pear|2020-01-02|6.0|50000|60|5.5|600|y" };

  final File dir, tblFile, segDir;

  Table(File dir) throws Exception {
    this(dir, 512 * 1024);
  }

  /**
   * A small pageSize (e.g. 64 bytes) spreads clusters 0 and 2 over several pages; more lines are
   * added to the table file.
   */
  Table(File dir, int pageSize, String... more) throws Exception {
    this.dir = dir;
    tblFile = write("table.properties",
        "mastiff.table.schema=INT STRING DATE DOUBLE INT INT DOUBLE LONG STRING",
        "mastiff.table.clusters=INT STRING DATE DOUBLE|INT|INT DOUBLE LONG STRING",
        "mastiff.table.columns.map=0 1 2 3|4|5 6 7 8",
        "mastiff.table.algorithms=NONE|NONE|LZO",
        "mastiff.table.codingtypes=MV|RLE|MV",
        "mastiff.table.delimiter=|", "mastiff.table.page.size=" + pageSize);
    Files.write(tblFile.toPath(), Arrays.asList(more), StandardOpenOption.APPEND);
    File text = new File(dir, "text");
    text.mkdir();
    Files.write(new File(text, "rows").toPath(), Arrays.asList(ROWS));
    segDir = new File(dir, "table");
    run(new BulkLoader(), "--tblconfig", tblFile.getPath(), text.getPath(), segDir.getPath());
  }

  File write(String name, String... lines) throws Exception {
    File f = new File(dir, name);
    Files.write(f.toPath(), Arrays.asList(lines));
    return f;
  }

  static void run(Tool tool, String... args) throws Exception {
    if (ToolRunner.run(new Configuration(), tool, args) != 0)
      throw new AssertionError("exit code not 0");
  }

  /** The lines of every visible file in out, sorted. */
  static List<String> lines(File out) throws Exception {
    List<String> lines = new ArrayList<String>();
    for (File f : out.listFiles())
      if (!f.getName().startsWith(".") && !f.getName().startsWith("_"))
        lines.addAll(Files.readAllLines(f.toPath()));
    Collections.sort(lines);
    return lines;
  }
}
