/*
 * Runs MaterializationUtil with a table configuration only, no query file, over the six-row Table
 * and compares the sorted output lines.
 */
package cn.ac.brasavio.mastiff.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaterializationUtilTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The fixed filter keeps the rows whose cluster 1 column 0 is 37750, all nine columns. */
  @Test
  public void writesTheRowsItsFilterSelects() throws Exception {
    Table table = new Table(tmp.getRoot());
    File out = new File(tmp.getRoot(), "out");
    Table.run(new MaterializationUtil(), "--tblconfig", table.tblFile.getPath(),
        table.segDir.getPath(), out.getPath());
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
    // DATE columns come out as epoch seconds of the day parsed in the default time zone, so the
    // expected values are computed the same way; getTime gives milliseconds, hence the division by
    // 1000.
    long d1 = f.parse("2020-01-01").getTime() / 1000, d2 = f.parse("2020-01-02").getTime() / 1000;
    long d3 = f.parse("2020-01-03").getTime() / 1000;
    assertEquals(Arrays.asList(
        "1 apple " + d1 + " 1.5 37750 10 0.5 100 x",
        "2 pear " + d2 + " 2.5 37750 20 1.5 200 y",
        "3 apple " + d3 + " 3.0 37750 30 2.5 300 x"), Table.lines(out));
  }
}
