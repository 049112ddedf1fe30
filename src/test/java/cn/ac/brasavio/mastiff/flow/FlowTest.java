/*
 * Tests FlowEtl and FlowInputFormat. The first test writes 20 nine-field lines plus a short line,
 * runs FlowEtl, and reads the segment file back with a TableDesc built from FlowCatalog, expecting
 * exactly the 20 lines. The second test packs three lines as little-endian ints and checks that
 * FlowInputFormat.main prints each of them once.
 */
package cn.ac.brasavio.mastiff.flow;

import static org.junit.Assert.assertEquals;

import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.etl.Segments;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlowTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String line(int i) {
    // Rows come in groups of three that share the first two fields; for example, line(4) is
    // "1|1325376001|1|12|10090|3|80|6080|640".
    return (i / 3) + "|" + (1325376000 + i / 3) + "|1|12|" + (10086 + i) + "|3|80|" + (1520 * i) + "|640";
  }

  @Test
  public void flowEtlWritesEveryLineBackAsARow() throws Exception {
    List<String> lines = new ArrayList<String>();
    for (int i = 0; i < 20; i++) lines.add(line(i));
    // beside the flow file, a file of only short lines, which loads no row
    File input = tmp.newFolder("in");
    Files.write(new File(input, "flow.txt").toPath(),
        (String.join("\n", lines) + "\n1|2|3\n").getBytes());
    Files.write(new File(input, "short.txt").toPath(), "1|2|3\n".getBytes());
    File out = new File(tmp.getRoot(), "out");
    assertEquals(0, ToolRunner.run(new Configuration(), new FlowEtl(),
        new String[] { input.getPath(), out.getPath() }));

    MastiffMapReduce.TableDesc desc = new MastiffMapReduce.TableDesc();
    desc.clusterTypes = ETLUtils.getSchema(FlowCatalog.flowClusterTypes);
    desc.clusterAlgos = FlowCatalog.flowAlgorithm;
    desc.clusterCodingTypes = FlowCatalog.flowCodingType;
    desc.columnsMapping = FlowCatalog.flowColumnsMapping;
    // Nine fields per row, joined by "|", match the text of line(i).
    assertEquals(lines, Segments.read(new Path(out.getPath(), "mastiff-segfile-00000"), desc, 9, "|"));
  }

  @Test
  public void flowInputFormatPrintsEachRecordOnce() throws Exception {
    ByteBuffer bb = ByteBuffer.allocate(3 * FlowRecord.RECORD_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < 3; i++) {
      // Each record is written as nine 4-byte little-endian ints, one per field of line(i).
      for (String f : line(i).split("\\|")) bb.putInt(Integer.parseInt(f));
    }
    File bin = tmp.newFile("flow.bin");
    Files.write(bin.toPath(), bb.array());
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(buf, true));
    try {
      FlowInputFormat.main(new String[] { bin.getPath(), "|" });
    } finally {
      System.setOut(old);
    }
    // The printed output must be exactly the three records, in file order.
    assertEquals(Arrays.asList(line(0), line(1), line(2)), Arrays.asList(buf.toString().split("\n")));
  }
}
