/*
 * Contract for a configurable record source over a Hadoop input split: initShooter receives the
 * split, job and reporter, then next fills caller-supplied key and value objects, alongside
 * getPos, getProgress and close.
 */
package cn.ac.brasavio.mastiff.operators;

import java.io.IOException;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

public interface MastiffShooter<K extends MastiffKey, V extends BytesWritable>
  extends Configurable {
  public void initShooter(InputSplit split,
                          JobConf job, Reporter reporter)
      throws IOException;

  public boolean next(K key, V value) throws IOException;

  public long getPos() throws IOException;

  public float getProgress() throws IOException;

  public void close() throws IOException;
}
