/*
 * Runs LocalAggregationUtil and AggregationUtil with the same query over the same six-row Table
 * and requires identical sorted lines. Rows are grouped by the region, filtered to days up to
 * 2020-01-03, and aggregated with SUM and COUNT of qty, MIN of w, MAX of big and AVG of w.
 */
package cn.ac.brasavio.mastiff.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalAggregationUtilTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void givesTheSameLinesAsTheJob() throws Exception {
    Table table = new Table(tmp.getRoot());
    File q = table.write("query", "mastiff.groupby.key.columns=0", "mastiff.groupby.key.cluster=1",
        "mastiff.groupby.agg.columns=0 0 1 2 1", "mastiff.groupby.agg.cluster=2",
        "mastiff.groupby.agg.functions=SUM COUNT MIN MAX AVG", "mastiff.predicate.clusters=0",
        "mastiff.predicate.columns=2", "mastiff.predicate.types=LT_EQ",
        "mastiff.predicate.constants=2020-01-03");
    File out = tmp.newFolder("out");
    Table.run(new LocalAggregationUtil(), "--tblconfig", table.tblFile.getPath(),
        "--queryconfig", q.getPath(), table.segDir.getPath(), out.getPath());
    // Region 40000 keeps only row 4, since row 5's day is 2020-01-05: SUM 40, COUNT 1. Region
    // 37750: 10+20+30=60, AVG w (0.5+1.5+2.5)/3=1.5.
    assertEquals(Arrays.asList(
        "37750 \t60.0 3 0.5 300 1.5 ",
        "40000 \t40.0 1 3.5 400 3.5 ",
        "50000 \t60.0 1 5.5 600 5.5 "), Table.lines(out));
    File jobOut = new File(tmp.getRoot(), "jobOut");
    Table.run(new AggregationUtil(), "--tblconfig", table.tblFile.getPath(),
        "--queryconfig", q.getPath(), table.segDir.getPath(), jobOut.getPath());
    assertEquals(Table.lines(out), Table.lines(jobOut));
  }
}
