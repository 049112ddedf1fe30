/*
 * Runs AggregationUtil over tables built by Table and compares the text it writes with results
 * worked out by hand. Each query is a list of mastiff.groupby and mastiff.predicate properties
 * written to a file. aggregate hands that file and the table config to the tool and returns the
 * lines of its output. Most tests share one table built once for the class, while others build
 * their own in new folders with other settings. An output line holds the group key, then a tab,
 * then each aggregate followed by a space; a query without key columns gives one line with an
 * empty key.
 */
package cn.ac.brasavio.mastiff.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AggregationUtilTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static Table table;
  /**
   * A static counter that names each query file and output folder, so calls from different tests
   * never reuse a name in the shared folder.
   */
  static int runs;

  @BeforeClass
  public static void load() throws Exception {
    table = new Table(tmp.getRoot());
  }

  /** Qty summed per day, for the days from 2020-01-02 on. */
  static final String[] FROM_JAN_2 = { "mastiff.groupby.key.columns=2",
      "mastiff.groupby.key.cluster=0", "mastiff.groupby.agg.columns=0",
      "mastiff.groupby.agg.cluster=2", "mastiff.groupby.agg.functions=SUM",
      "mastiff.predicate.clusters=0", "mastiff.predicate.columns=2",
      "mastiff.predicate.types=GT_EQ", "mastiff.predicate.constants=2020-01-02" };
  static final List<String> FROM_JAN_2_SUMS =
      Arrays.asList("2020-01-02 \t80.0 ", "2020-01-03 \t30.0 ", "2020-01-05 \t50.0 ");

  static List<String> aggregate(String... query) throws Exception {
    return aggregate(table, query);
  }

  static List<String> aggregate(Table table, String... query) throws Exception {
    File q = table.write("query" + runs, query);
    File out = new File(tmp.getRoot(), "out" + runs++);
    // The exit code is not checked here. A refused query surfaces as an exception from this call,
    // as the last test shows.
    Table.run(new AggregationUtil(), "--tblconfig", table.tblFile.getPath(),
        "--queryconfig", q.getPath(), table.segDir.getPath(), out.getPath());
    return Table.lines(out);
  }

  @Test
  public void groupsAndAggregatesAsWorkedOutByHand() throws Exception {
    // Aggregates follow agg.columns in order, all from cluster 2: SUM and COUNT of column 0, MIN
    // of column 1, MAX of column 2, and AVG of column 1. Rows are grouped by column 1 of cluster
    // 0.
    assertEquals(Arrays.asList(
        "apple \t90.0 3 0.5 500 2.5 ",
        "fig \t40.0 1 3.5 400 3.5 ",
        "pear \t80.0 2 1.5 600 3.5 "),
        aggregate("mastiff.groupby.key.columns=1", "mastiff.groupby.key.cluster=0",
            "mastiff.groupby.agg.columns=0 0 1 2 1", "mastiff.groupby.agg.cluster=2",
            "mastiff.groupby.agg.functions=SUM COUNT MIN MAX AVG"));
  }

  /** Predicates keeping some rows (on a DATE key column), none (pruned or not) and RLE rows. */
  @Test
  public void predicatesKeepTheRowsTheySelect() throws Exception {
    assertEquals(FROM_JAN_2_SUMS, aggregate(FROM_JAN_2));
    // Two predicates on one cluster are separated by spaces, and both must hold. No row lies
    // strictly between 15 and 18.
    String[] none = { "mastiff.groupby.key.columns=1", "mastiff.groupby.key.cluster=0",
        "mastiff.groupby.agg.columns=0", "mastiff.groupby.agg.cluster=2",
        "mastiff.groupby.agg.functions=SUM", "mastiff.predicate.clusters=2",
        "mastiff.predicate.columns=0 0", "mastiff.predicate.types=GT LT",
        "mastiff.predicate.constants=15 18" };
    assertEquals(Collections.emptyList(), aggregate(none));
    // Index 8 is the constants entry, so only the range moves, to between 1000 and 2000.
    none[8] = "mastiff.predicate.constants=1000 2000";
    assertEquals(Collections.emptyList(), aggregate(none));
    // With no key columns there is one group with an empty key, so the line starts with the tab.
    assertEquals(Arrays.asList("\t150.0 3 3.5 600 50.0 "),
        aggregate("mastiff.groupby.agg.columns=0 0 1 2 0", "mastiff.groupby.agg.cluster=2",
            "mastiff.groupby.agg.functions=SUM COUNT MIN MAX AVG",
            "mastiff.predicate.clusters=1", "mastiff.predicate.columns=0",
            "mastiff.predicate.types=GT_EQ", "mastiff.predicate.constants=40000"));
    // PIPELINED grouping on cluster 1's column. The LT predicate excludes rows with key 50000 and
    // above.
    assertEquals(Arrays.asList("37750 \t60.0 1.5 ", "40000 \t90.0 4.0 "),
        aggregate("mastiff.groupby.key.columns=0", "mastiff.groupby.key.cluster=1",
            "mastiff.groupby.agg.columns=0 1", "mastiff.groupby.agg.cluster=2",
            "mastiff.groupby.agg.functions=SUM AVG", "mastiff.groupby.aggregation.type=PIPELINED",
            "mastiff.predicate.clusters=1", "mastiff.predicate.columns=0",
            "mastiff.predicate.types=LT", "mastiff.predicate.constants=50000"));
  }

  /** A predicate that drops rows inside an RLE key run leaves the group only the rows kept. */
  @Test(timeout = 30000)
  public void pipelinedGroupsOverAThinnedRleRun() throws Exception {
    // Only rows whose column 3 of cluster 2 equals x are aggregated, so each key's count is what
    // its thinned run keeps.
    assertEquals(Arrays.asList("37750 \t40.0 2 ", "40000 \t50.0 1 "),
        aggregate("mastiff.groupby.key.columns=0", "mastiff.groupby.key.cluster=1",
            "mastiff.groupby.agg.columns=0 0", "mastiff.groupby.agg.cluster=2",
            "mastiff.groupby.agg.functions=SUM COUNT", "mastiff.groupby.aggregation.type=PIPELINED",
            "mastiff.predicate.clusters=2", "mastiff.predicate.columns=3",
            "mastiff.predicate.types=EQ", "mastiff.predicate.constants=x"));
  }

  /** Without segment metas every segment is read, and the predicate keeps its rows. */
  @Test
  public void predicateOverATableWithoutPageMetas() throws Exception {
    // Passes mastiff.readpagemata=false to this table. The result must match the shared table's.
    Table plain = new Table(tmp.newFolder(), 512 * 1024, "mastiff.readpagemata=false");
    assertEquals(FROM_JAN_2_SUMS, aggregate(plain, FROM_JAN_2));
  }

  /** Row 0 kept by two predicates, or alone, is aggregated. */
  @Test
  public void rowZeroSelectedByPredicatesIsCounted() throws Exception {
    // '|' separates predicates on different clusters, matching clusters, columns, types and
    // constants entry by entry. Row 0 passes both predicates.
    assertEquals(Arrays.asList("\t4.0 2 "),
        aggregate("mastiff.groupby.agg.columns=3 3", "mastiff.groupby.agg.cluster=0",
            "mastiff.groupby.agg.functions=SUM COUNT", "mastiff.predicate.clusters=1|2",
            "mastiff.predicate.columns=0|0", "mastiff.predicate.types=EQ|LT",
            "mastiff.predicate.constants=37750|25"));
    assertEquals(Arrays.asList("\t1.5 1 "),
        aggregate("mastiff.groupby.agg.columns=3 3", "mastiff.groupby.agg.cluster=0",
            "mastiff.groupby.agg.functions=SUM COUNT", "mastiff.predicate.clusters=2",
            "mastiff.predicate.columns=0", "mastiff.predicate.types=LT",
            "mastiff.predicate.constants=15"));
  }

  /** An RLE run spanning rows of several groups is counted once per row. */
  @Test
  public void rleAggregateUnderAnotherClustersKey() throws Exception {
    // SUM over cluster 1, grouped by cluster 0's key. Each group adds the value once for every row
    // it holds.
    assertEquals(Arrays.asList("apple \t115500.0 ", "fig \t40000.0 ", "pear \t87750.0 "),
        aggregate("mastiff.groupby.key.columns=1", "mastiff.groupby.key.cluster=0",
            "mastiff.groupby.agg.columns=0", "mastiff.groupby.agg.cluster=1",
            "mastiff.groupby.agg.functions=SUM"));
  }

  /** Position ranges that start past the page being read, or mix single rows and runs. */
  @Test(timeout = 30000)
  public void smallPagesKeepEveryPositionRange() throws Exception {
    // This table is built with 64 as its second argument, for the small-page cases this test
    // names.
    Table paged = new Table(tmp.newFolder(), 64);
    assertEquals(FROM_JAN_2_SUMS, aggregate(paged, FROM_JAN_2));
    // Two predicates on different clusters, GT 15 on cluster 2 and LT_EQ 50000 on cluster 1, are
    // both applied before summing.
    assertEquals(Arrays.asList("37750 \t5.5 ", "40000 \t9.5 ", "50000 \t6.0 "),
        aggregate(paged, "mastiff.groupby.key.columns=0", "mastiff.groupby.key.cluster=1",
            "mastiff.groupby.agg.columns=3", "mastiff.groupby.agg.cluster=0",
            "mastiff.groupby.agg.functions=SUM", "mastiff.predicate.clusters=2|1",
            "mastiff.predicate.columns=0|0", "mastiff.predicate.types=GT|LT_EQ",
            "mastiff.predicate.constants=15|50000"));
  }

  @Test
  public void queryWithoutAggregationColumnsIsRefused() throws Exception {
    try {
      // agg.columns is missing, so the tool throws IOException with this message. fail() catches a
      // run that returns instead of throwing.
      aggregate("mastiff.groupby.agg.cluster=2", "mastiff.groupby.agg.functions=SUM");
      fail();
    } catch (IOException e) {
      assertEquals("No aggregation columns specified.", e.getMessage());
    }
  }
}
