/*
 * InputFormat that turns each plain file directly inside the input paths into one split and one
 * record. The record's key is the file path as text and its value is the file length in bytes.
 * getSplits lists each input path one level deep, skips subdirectories and builds one whole-file
 * FileSplit per file. getRecordReader wraps a split in DirEntryReader, which emits that single
 * record and then reports end of input. main runs both steps locally against one directory and
 * prints each split and record.
 */
package cn.ac.brasavio.mastiff.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class DirInputFormat implements InputFormat<Text, LongWritable> {

  /**
   * Reader over one FileSplit that never opens the file. It yields a single record taken from the
   * split's path and length.
   */
  static class DirEntryReader implements RecordReader<Text, LongWritable> {
    Path dirEntry;

    long length;

    /**
     * Set once the single record has been returned. It controls both next and getProgress.
     */
    boolean consumed;

    DirEntryReader(InputSplit split, JobConf conf, Reporter reporter) throws IOException {
      FileSplit fs = (FileSplit) split;
      this.dirEntry = fs.getPath();
      this.length = fs.getLength();
      this.consumed = false;
    }

    public void close() throws IOException {
    }

    public Text createKey() {
      return new Text();
    }

    public LongWritable createValue() {
      return new LongWritable();
    }

    /**
     * Always 0, because no bytes of the file are ever read.
     */
    public long getPos() throws IOException {
      return 0;
    }

    /**
     * Progress jumps straight from 0 to 1 once the one record is emitted.
     */
    public float getProgress() throws IOException {
      return consumed ? 1.0f : 0.0f;
    }

    public boolean next(Text key, LongWritable value) throws IOException {
      // The second and later calls return false, which ends the split after one record.
      if (consumed)
        return false;

      key.set(dirEntry.toString());
      value.set(length);
      consumed = true;
      return true;
    }
  }

  @SuppressWarnings("deprecation")
  public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
    Path[] dirs = FileInputFormat.getInputPaths(job);
    // An empty input list is treated as an error rather than as an empty job.
    if (dirs.length == 0) {
      throw new IOException("No input paths specified in job.");
    }

    List<FileStatus> result = new ArrayList<FileStatus>();

    for (Path p : dirs) {
      FileSystem fs = p.getFileSystem(job);
      // listStatus does not recurse, so files inside subdirectories are never included. A null or
      // empty listing skips the path without error.
      FileStatus[] matches = fs.listStatus(p);
      if (matches == null || matches.length == 0) {
        continue;
      }

      for (FileStatus stat : matches) {
        // Directories found in the listing are skipped and produce no split.
        if (!stat.isDir())
          result.add(stat);
      }
    }

    List<InputSplit> splits = new ArrayList<InputSplit>();
    for (FileStatus stat : result) {
      FileSystem fs = stat.getPath().getFileSystem(job);
      // Block locations are requested for the whole file length. A null result aborts split
      // creation for every file.
      BlockLocation[] locations = fs.getFileBlockLocations(stat, 0, stat.getLen());
      if (locations == null) {
        throw new IOException("Can't obtain the block locations for file " + stat.getPath());
      }

      // There is always one split per whole file, whatever numSplits asks for. Locality hints come
      // from the file's first block only; an empty file has no block and no hints.
      FileSplit fsplit = new FileSplit(stat.getPath(), 0, stat.getLen(),
          locations.length > 0 ? locations[0].getHosts() : new String[0]);
      splits.add(fsplit);
    }

    return splits.toArray(new InputSplit[splits.size()]);
  }

  public RecordReader<Text, LongWritable> getRecordReader(InputSplit split, JobConf job,
      Reporter reporter) throws IOException {
    return new DirEntryReader(split, job, reporter);
  }

  @SuppressWarnings("deprecation")
  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.out.println("Usage : DirInputFormat <dir>.");
      return;
    }
    JobConf conf = new JobConf();
    FileInputFormat.addInputPath(conf, new Path(args[0]));

    DirInputFormat dif = new DirInputFormat();
    // getSplits ignores numSplits, so passing 0 still yields one split per file.
    InputSplit[] splits = dif.getSplits(conf, 0);
    if (splits == null)
      return;

    for (InputSplit is : splits) {
      @SuppressWarnings("unchecked")
      RecordReader<Text, LongWritable> rr = dif.getRecordReader(is, conf, Reporter.NULL);

      Text key = rr.createKey();
      LongWritable value = rr.createValue();
      System.out.println("Split : " + is);
      // Each reader yields exactly one record, so this prints one key/value line per split.
      while (rr.next(key, value)) {
        System.out.println("Key : " + key + ", Value : " + value);
      }
    }
  }
}
