/*
 * Stand-in: HadoopDB's HDFSUtil. No served package holds it; only the member the hadoopdb
 * programs call is here.
 */
package edu.yale.cs.hadoopdb.util;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HDFSUtil {

  /** Deletes the path and everything below it, if it exists. */
  public static void deletePath(Path path) throws IOException {
    FileSystem fs = path.getFileSystem(new Configuration());
    if (fs.exists(path))
      fs.delete(path, true);
  }
}
