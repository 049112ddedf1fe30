/*
 * Loads a few orders and lineitem rows into a fresh PostgreSQL schema once per class, then runs
 * each hadoopdb query tool through ToolRunner against that schema. Each test compares the tool's
 * single reducer file with rows worked out by hand. load must finish before any test, since every
 * query reads the tables it fills. run points the tools at the schema through a -D property and
 * always passes a -predicate of 1995-01-01.
 */
package cn.ac.brasavio.mastiff.hadoopdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each hadoopdb program against the local PostgreSQL that .ci/run starts. The rows go into
 * the tables of a schema of their own (made from the shipped schema file), chosen with -D.
 */
public class HadoopDBQueriesTest {
  /**
   * Base URL. load adds stringtype=unspecified for its inserts, and run adds currentSchema so the
   * tools read the test schema.
   */
  static final String URL = "jdbc:postgresql://localhost:5432/hadoopdb";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void load() throws Exception {
    // string parameters are typed by the server, so each row is bound field by field
    try (Connection c = DriverManager.getConnection(URL + "?stringtype=unspecified", "postgres",
            "postgres");
         Statement st = c.createStatement()) {
      // Dropping with CASCADE first lets a rerun start from empty tables. The search_path makes
      // the unqualified tables of schema.sql land in mastiff_test.
      st.execute("DROP SCHEMA IF EXISTS mastiff_test CASCADE; CREATE SCHEMA mastiff_test; "
              + "SET search_path TO mastiff_test");
      st.execute(new String(HadoopDBQueriesTest.class.getResourceAsStream("/hadoopdb/schema.sql")
              .readAllBytes(), StandardCharsets.UTF_8));
      insert(c, "uorders", "1|10|O|0|1996-01-02|1-URGENT|Clerk#1|0|",
              "2|20|O|0|1994-05-01|1-URGENT|Clerk#1|0|", "3|10|O|0|1997-03-04|1-URGENT|Clerk#1|0|",
              "4|30|O|0|1995-06-15|1-URGENT|Clerk#1|0|");
      insert(c, "ulineitem",
              "1|1|100|1|10|100.5|0.25|0|N|O|1996-03-13|1996-03-13|1996-03-13|NONE|AIR|",
              "1|1|200|1|20|200.25|0.5|0|N|O|1996-03-13|1996-03-13|1996-03-13|NONE|AIR|",
              "2|1|100|1|5|50|0|0|R|F|1994-06-01|1994-06-01|1994-06-01|NONE|AIR|",
              "3|1|100|1|7|70|0.75|0|A|F|1997-04-01|1997-04-01|1997-04-01|NONE|AIR|",
              "3|1|300|1|3|30|0.25|0|N|O|1997-05-01|1997-05-01|1997-05-01|NONE|AIR|",
              "4|1|200|1|8|80.5|0.5|0|A|F|1995-07-01|1995-07-01|1995-07-01|NONE|AIR|",
              "2|1|300|1|1|10|0|0|R|F|1998-01-01|1998-01-01|1998-01-01|NONE|AIR|");
    }
  }

  /** Inserts |-separated rows in the table's column order (TPC-H text). */
  private static void insert(Connection c, String table, String... rows) throws Exception {
    // The field count comes from the first row. The -1 limit keeps the trailing empty field, so a
    // row ending in '|' counts it as a column; the uorders rows give 9. A later row with fewer
    // fields throws ArrayIndexOutOfBoundsException, and extra fields are ignored.
    int n = rows[0].split("\\|", -1).length;
    // For n = 9 this builds VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?).
    try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?"
            + ", ?".repeat(n - 1) + ")")) {
      for (String row : rows) {
        String[] f = row.split("\\|", -1);
        for (int i = 0; i < n; i++)
          ps.setString(i + 1, f[i]);
        ps.executeUpdate();
      }
    }
  }

  /**
   * ToolRunner moves the -D option into the Configuration before the tool sees -predicate and the
   * output path. The exit code must be 0, and only part-00000 is read.
   */
  private List<String> run(Tool query) throws Exception {
    File out = new File(tmp.getRoot(), "out");
    assertEquals(0, ToolRunner.run(new Configuration(), query, new String[] {"-D",
            "hadoopdb.jdbc.url=" + URL + "?currentSchema=mastiff_test", "-predicate", "1995-01-01",
            out.getPath()}));
    return Files.readAllLines(new File(out, "part-00000").toPath());
  }

  @Test
  public void query1CountsLinesPerShipDate() throws Exception {
    // 1994-06-01 is the only ship date before the predicate. 1996-03-13 has two lines and every
    // other date has one.
    assertEquals(Arrays.asList("1995-07-01\t1", "1996-03-13\t2", "1997-04-01\t1", "1997-05-01\t1",
            "1998-01-01\t1"), run(new Query1()));
  }

  @Test
  public void query3TakesLatestShipDatePerSupplierOfLaterOrders() throws Exception {
    // Order 2 (1994-05-01) is dropped, which also drops its 1998-01-01 line for supplier 300. Of
    // the rest, supplier 100 has 1996-03-13 and 1997-04-01, 200 has 1996-03-13 and 1995-07-01, and
    // 300 has 1997-05-01.
    assertEquals(Arrays.asList("100\t1997-04-01", "200\t1996-03-13", "300\t1997-05-01"),
            run(new Query3()));
  }

  @Test
  public void query4SumsAndAveragesPerFlagAndStatus() throws Exception {
    assertEquals(Arrays.asList("A F\t15.0 150.5 7.5 75.25 0.625 2",
            "N O\t33.0 330.75 11.0 110.25 0.3333333333333333 3", "R F\t1.0 10.0 1.0 10.0 0.0 1"),
            run(new Query4()));
  }

  @Test
  public void query5TakesLatestOrderDatePerCustomer() throws Exception {
    // Customer 20's only order is from 1994 and drops out. Customer 10 keeps the later of
    // 1996-01-02 and 1997-03-04.
    assertEquals(Arrays.asList("10\t1997-03-04", "30\t1995-06-15"), run(new Query5()));
  }

  @Test
  public void missingOutputPrintsUsage() throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // The usage text goes to System.out, so it is captured here. The finally block restores the
    // stream even when the assertion fails.
    System.setOut(new PrintStream(buf, true));
    try {
      // Without an output path the tool returns -1.
      assertEquals(-1, ToolRunner.run(new Configuration(), new Query1(),
              new String[] {"-predicate", "1995-01-01"}));
    } finally {
      System.setOut(old);
    }
    assertTrue(buf.toString().contains("Query1 [-m <maps>] [-r <reduces>] [-predicate <date>] <output>"));
  }
}
