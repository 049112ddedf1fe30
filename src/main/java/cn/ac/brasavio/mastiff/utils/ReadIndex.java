/*
 * Prints the offset and length of each segment recorded in one segment file's index, looked up on
 * the default file system for a new Configuration.
 */
package cn.ac.brasavio.mastiff.utils;

import cn.ac.brasavio.mastiff.io.segmentfile.SegmentFile;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/***
 * This is an debug tool used to dump informations in segment index
 */

public class ReadIndex {
  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.out.println("Usage : ReadIndex <inputfile>");
      return;
    }

    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.get(conf);
    Path inputFile = new Path(args[0]);

    SegmentFile.SegmentIndexReader sir = new SegmentFile.SegmentIndexReader(fs, inputFile);
    // Loads the index so that the length and offset arrays below can be queried.
    sir.readSegIndex();
    long segLengths[] = sir.getSegLengths();
    long segOffsets[] = sir.getSegOffsets();

    // The segment count comes from the lengths array, and the loop reads both arrays at the same
    // index.
    int numSegments = segLengths.length;

    for (int i = 0; i < numSegments; ++i)
      System.out.println("Segment " + i + " : offset " + segOffsets[i] + ", "
          + segLengths[i] + " ; ");
  }
}
