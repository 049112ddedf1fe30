/*
 * Stand-in: HadoopDB's DBJobBase. No served package holds it; only what the hadoopdb programs use
 * is here. The job reads the rows of the SQL in hadoopdb.sql.query, run through JDBC on each
 * database named in hadoopdb.jdbc.url (comma-separated; one database = one split, default a
 * PostgreSQL on this machine), into the DBWritable class named in hadoopdb.record.reader.
 */
package edu.yale.cs.hadoopdb.exec;

import edu.yale.cs.hadoopdb.connector.DBWritable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.Tool;

public abstract class DBJobBase extends Configured implements Tool {

  /** Builds the job from the arguments; null on bad arguments. */
  protected abstract JobConf configureJob(String... args) throws Exception;

  protected abstract int printUsage();

  public int run(String[] args) throws Exception {
    JobConf conf = configureJob(args);
    if (conf == null)
      return -1;
    // keep the -D options: settings of getConf() that differ from the defaults, unless the job set
    // the key itself
    JobConf defaults = new JobConf();
    for (Map.Entry<String, String> e : getConf()) {
      String def = defaults.getRaw(e.getKey());
      if (!e.getValue().equals(def) && Objects.equals(def, conf.getRaw(e.getKey())))
        conf.set(e.getKey(), e.getValue());
    }
    conf.setInputFormat(SQLInputFormat.class);
    JobClient.runJob(conf);
    return 0;
  }

  /** One split per database. */
  public static class DBSplit implements InputSplit {
    String url;

    public DBSplit() {
    }

    DBSplit(String url) {
      this.url = url;
    }

    public long getLength() {
      return 0;
    }

    public String[] getLocations() {
      return new String[0];
    }

    public void write(DataOutput out) throws IOException {
      Text.writeString(out, url);
    }

    public void readFields(DataInput in) throws IOException {
      url = Text.readString(in);
    }
  }

  public static class SQLInputFormat implements InputFormat<LongWritable, DBWritable> {

    public InputSplit[] getSplits(JobConf job, int numSplits) {
      String[] urls = job.getStrings("hadoopdb.jdbc.url", "jdbc:postgresql://localhost:5432/hadoopdb");
      InputSplit[] splits = new InputSplit[urls.length];
      for (int i = 0; i < urls.length; i++)
        splits[i] = new DBSplit(urls[i].trim());
      return splits;
    }

    public RecordReader<LongWritable, DBWritable> getRecordReader(InputSplit split, final JobConf job,
            Reporter reporter) throws IOException {
      try {
        final Class<?> recordClass = job.getClassByName(job.get("hadoopdb.record.reader"));
        final Connection conn = DriverManager.getConnection(((DBSplit) split).url,
                job.get("hadoopdb.jdbc.user", "postgres"), job.get("hadoopdb.jdbc.password", "postgres"));
        final ResultSet rs = conn.createStatement().executeQuery(job.get("hadoopdb.sql.query"));
        return new RecordReader<LongWritable, DBWritable>() {
          long row = 0;

          public boolean next(LongWritable key, DBWritable value) throws IOException {
            try {
              if (!rs.next())
                return false;
              key.set(row++);
              value.readFields(rs);
              return true;
            } catch (SQLException e) {
              throw new IOException(e);
            }
          }

          public LongWritable createKey() {
            return new LongWritable();
          }

          public DBWritable createValue() {
            return (DBWritable) ReflectionUtils.newInstance(recordClass, job);
          }

          public long getPos() {
            return row;
          }

          public float getProgress() {
            return 0;
          }

          public void close() throws IOException {
            try {
              conn.close();
            } catch (SQLException e) {
              throw new IOException(e);
            }
          }
        };
      } catch (SQLException e) {
        throw new IOException(e);
      } catch (ClassNotFoundException e) {
        throw new IOException(e);
      }
    }
  }
}
