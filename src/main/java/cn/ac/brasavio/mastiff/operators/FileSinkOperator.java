package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.io.IOException;

import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

/**
 * provide ways to sink to HDFS
 *
 */

public abstract class FileSinkOperator {
  /**
   * Both start null. They are public so the caller can assign the collector and reporter.
   */
  public OutputCollector output = null;
  public Reporter reporter = null;
  
  /**
   * record data in row to out writer.
   */
  public abstract void sink(Row row) throws IOException;
  
  /**
   * close recorded writer to HDFS
   */
  public abstract void close() throws IOException;
  
  public enum TYPE {
    TEXT, SEGMENT
  }
}
