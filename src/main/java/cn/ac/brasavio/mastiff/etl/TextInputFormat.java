package cn.ac.brasavio.mastiff.etl;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Text lines as Hadoop's TextInputFormat gives them, then, if there were any, one tail record with
 * key -1 and an empty value, so that MastiffETL.MastiffEtlMapper writes its last pages and segment
 * metas.
 */
public class TextInputFormat extends org.apache.hadoop.mapred.TextInputFormat {

  @Override
  public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf job,
      Reporter reporter) throws IOException {
    final RecordReader<LongWritable, Text> lines = super.getRecordReader(split, job, reporter);
    return new RecordReader<LongWritable, Text>() {
      boolean anyLine = false;
      boolean returnTail = false;

      public boolean next(LongWritable key, Text value) throws IOException {
        if (lines.next(key, value)) {
          anyLine = true;
          return true;
        }
        // A split without lines (an empty file) has nothing to flush.
        if (returnTail || !anyLine) {
          return false;
        }
        // An empty line has no fields, so extractRow rejects it after the flush.
        key.set(-1);
        value.clear();
        returnTail = true;
        return true;
      }

      public LongWritable createKey() {
        return lines.createKey();
      }

      public Text createValue() {
        return lines.createValue();
      }

      public long getPos() throws IOException {
        return lines.getPos();
      }

      public float getProgress() throws IOException {
        return lines.getProgress();
      }

      public void close() throws IOException {
        lines.close();
      }
    };
  }
}
