package cn.ac.brasavio.mastiff.hadoopdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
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
  static final String URL = "jdbc:postgresql://localhost:5432/hadoopdb";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void load() throws Exception {
    try (Connection c = DriverManager.getConnection(URL, "postgres", "postgres");
         Statement st = c.createStatement()) {
      st.execute("DROP SCHEMA IF EXISTS mastiff_test CASCADE; CREATE SCHEMA mastiff_test; "
              + "SET search_path TO mastiff_test");
      st.execute(new String(HadoopDBQueriesTest.class.getResourceAsStream("/hadoopdb/schema.sql")
              .readAllBytes(), StandardCharsets.UTF_8));
      // orderkey, custkey, orderdate
      PreparedStatement o = c.prepareStatement(
              "INSERT INTO uorders VALUES (?, ?, 'O', 0, ?, '1-URGENT', 'Clerk#1', 0, '')");
      for (String row : new String[] {"1,10,1996-01-02", "2,20,1994-05-01", "3,10,1997-03-04",
              "4,30,1995-06-15"}) {
        String[] f = row.split(",");
        o.setInt(1, Integer.parseInt(f[0]));
        o.setInt(2, Integer.parseInt(f[1]));
        o.setDate(3, Date.valueOf(f[2]));
        o.executeUpdate();
      }
      // orderkey, suppkey, quantity, extendedprice, discount, returnflag, linestatus, shipdate
      PreparedStatement l = c.prepareStatement("INSERT INTO ulineitem VALUES "
              + "(?, 1, ?, 1, ?, ?, ?, 0, ?, ?, ?, ?, ?, 'NONE', 'AIR', '')");
      for (String row : new String[] {"1,100,10,100.5,0.25,N,O,1996-03-13",
              "1,200,20,200.25,0.5,N,O,1996-03-13", "2,100,5,50,0,R,F,1994-06-01",
              "3,100,7,70,0.75,A,F,1997-04-01", "3,300,3,30,0.25,N,O,1997-05-01",
              "4,200,8,80.5,0.5,A,F,1995-07-01", "2,300,1,10,0,R,F,1998-01-01"}) {
        String[] f = row.split(",");
        l.setInt(1, Integer.parseInt(f[0]));
        l.setInt(2, Integer.parseInt(f[1]));
        for (int i = 2; i < 5; i++)
          l.setBigDecimal(i + 1, new BigDecimal(f[i]));
        l.setString(6, f[5]);
        l.setString(7, f[6]);
        for (int i = 8; i <= 10; i++)
          l.setDate(i, Date.valueOf(f[7]));
        l.executeUpdate();
      }
    }
  }

  private List<String> run(Tool query) throws Exception {
    File out = new File(tmp.getRoot(), "out");
    assertEquals(0, ToolRunner.run(new Configuration(), query, new String[] {"-D",
            "hadoopdb.jdbc.url=" + URL + "?currentSchema=mastiff_test", "-predicate", "1995-01-01",
            out.getPath()}));
    return Files.readAllLines(new File(out, "part-00000").toPath());
  }

  @Test
  public void query1CountsLinesPerShipDate() throws Exception {
    assertEquals(Arrays.asList("1995-07-01\t1", "1996-03-13\t2", "1997-04-01\t1", "1997-05-01\t1",
            "1998-01-01\t1"), run(new Query1()));
  }

  @Test
  public void query3TakesLatestShipDatePerSupplierOfLaterOrders() throws Exception {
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
    assertEquals(Arrays.asList("10\t1997-03-04", "30\t1995-06-15"), run(new Query5()));
  }

  @Test
  public void missingOutputPrintsUsage() throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(buf, true));
    try {
      assertEquals(-1, ToolRunner.run(new Configuration(), new Query1(),
              new String[] {"-predicate", "1995-01-01"}));
    } finally {
      System.setOut(old);
    }
    assertTrue(buf.toString().contains("Query1 [-m <maps>] [-r <reduces>] [-predicate <date>] <output>"));
  }
}
