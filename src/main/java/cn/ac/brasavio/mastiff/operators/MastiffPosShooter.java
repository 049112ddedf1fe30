package cn.ac.brasavio.mastiff.operators;

import java.io.IOException;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

/**
 * Position source over one Hadoop input split, the twin of MastiffShooter whose values are row
 * positions.
 */
public interface MastiffPosShooter<K extends MastiffKey, V extends IntWritable>
  extends Configurable {
  public void initShooter(InputSplit split,
                          JobConf job, Reporter reporter)
      throws IOException;

  public boolean next(K key, V value) throws IOException;

  public long getPos() throws IOException;

  public float getProgress() throws IOException;

  public void close() throws IOException;
}
