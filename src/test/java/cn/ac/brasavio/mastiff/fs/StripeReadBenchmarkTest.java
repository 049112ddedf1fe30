/*
 * Runs StripeReadBenchmark through ToolRunner in each of its three modes on a 1 MiB file of zeros,
 * capturing standard output. It also checks that a missing path or a non-numeric size returns -1
 * with a message.
 */
package cn.ac.brasavio.mastiff.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StripeReadBenchmarkTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String run(int expected, String... args) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(buf, true));
    try {
      assertEquals(expected, ToolRunner.run(new Configuration(), new StripeReadBenchmark(), args));
    } finally {
      System.setOut(old);
    }
    return buf.toString();
  }

  @Test
  public void readsAFileInEachMode() throws Exception {
    File f = tmp.newFile("data");
    // The file is 1048576 bytes of zeros, which the benchmark's output must report as the written
    // length.
    Files.write(f.toPath(), new byte[1024 * 1024]);
    String[] names = { "Sequence Read : ", "Boundaried Striped Read : ", "Striped Read : " };
    for (int mode = 0; mode < 3; mode++) {
      String out = run(0, "-path", f.getPath(), "-readsize", "4", "-totalBytes", "1",
          "-mode", "" + mode);
      // Every mode must print the same count, 256, for these settings.
      assertTrue(out, out.contains(": 256\n"));
      assertTrue(out, out.startsWith("Write a file length 1048576") && out.contains(names[mode]));
    }
  }

  @Test
  public void refusesMissingPathAndBadNumbers() throws Exception {
    assertTrue(run(-1, "-mode", "1").contains("No test file is provided."));
    // "four" cannot be parsed as an integer, so the tool must stop and name it.
    assertTrue(run(-1, "-path", "x", "-readsize", "four").contains("Integer expected instead of four"));
  }
}
