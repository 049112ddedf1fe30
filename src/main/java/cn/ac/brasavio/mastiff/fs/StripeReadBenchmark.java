/*
 * Times how fast an existing file on the configured Hadoop file system can be read in one of three
 * patterns, then prints the bytes the HDFS client counted. run parses the flags and opens the file
 * system from the Tool configuration. It sizes the shared readBuffer to readSize, derives numPages
 * from totalBytes and passes half that page count to the selected read method. Each read method
 * opens the file with a bufSize stream buffer, fills readBuffer a page at a time with readFully
 * and closes the stream in finally. The patterns differ only in the skip between pages: none,
 * exactly one page, or a random amount below one page.
 */
package cn.ac.brasavio.mastiff.fs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class StripeReadBenchmark extends Configured implements Tool {

  FileSystem fs;
  Path testFileName = null;
  byte[] writeBuffer;
  byte[] readBuffer;
  
  /**
   * Stream buffer size passed to fs.open, 128 KB; it is separate from the page size that readFully
   * uses.
   */
  int bufSize = 128 * 1024;
  /**
   * Page size in bytes and the length of readBuffer; -readsize gives it in KB, so -readsize 64
   * yields 65536.
   */
  int readSize =  4 * 1024;
  /**
   * -totalBytes gives this in MB; left at 0, numPages is 0 and no page is read.
   */
  long totalBytes = 0;
  long numPages;
  
  /**
   * Supplies the random gap lengths in mode 2 and the random page contents in prepareDataFile.
   */
  final Random r = new Random();
  
  /**
   * Overwrites testFileName with writePages buffers, each refilled with fresh random bytes, so the
   * file ends up writePages * writeBuffer.length bytes long; writeBuffer must already be
   * allocated.
   */
  private void prepareDataFile(int writePages) throws IOException {
    FSDataOutputStream fout = null;
    try {
      fout = fs.create(this.testFileName, true);
      for (int i=0; i<writePages; ++i) {
        r.nextBytes(writeBuffer);
        fout.write(writeBuffer);
      }
    } finally {
      if(fout != null){
        fout.close();
        fout = null;
      }
    }
  }
  
  /**
   * Reads testPages back-to-back pages from offset 0, covering testPages * pagesize bytes with no
   * gaps; readFully throws EOFException if the file ends inside a page.
   */
  private void testSequenceRead(int testPages, int pagesize) throws IOException {
    FSDataInputStream fin = null;
    try {
      fin = fs.open(this.testFileName, bufSize);
      for (int i=0; i<testPages; ++i) {
        fin.readFully(readBuffer, 0, pagesize);
      }
    } finally {
      if(fin != null){
        fin.close();
        fin = null;
      }
    }
  }
  
  /**
   * Alternates one page read with one page skipped, so reads start at 0, 2*pagesize, 4*pagesize
   * and so on, and the stream advances two pages per iteration.
   */
  private void testBoundariedStripedRead(int testPages, int pagesize) throws IOException {
    FSDataInputStream fin = null;
    try {
      fin = fs.open(this.testFileName, bufSize);
      for (int i=0; i<testPages; ++i) {
        fin.readFully(readBuffer, 0, pagesize);
        fin.skip(pagesize);
      }
    } finally {
      if(fin != null){
        fin.close();
        fin = null;
      }
    }
  }
  
  /**
   * Gaps are drawn uniformly from 0 to pagesize-1 bytes, so reads start at unaligned offsets and
   * the stream advances about 1.5 pages per iteration on average.
   */
  private void testStripedRead(int testPages, int pagesize) throws IOException {
    FSDataInputStream fin = null;
    try {
      fin = fs.open(this.testFileName, bufSize);
      for (int i=0; i<testPages; ++i) {
        fin.readFully(readBuffer, 0, pagesize);
        fin.skip(r.nextInt(pagesize));
      }
    } finally {
      if(fin != null){
        fin.close();
        fin = null;
      }
    }
  }
  
  /**
   * Returns -1 so callers can hand it straight back as the failing exit status.
   */
  static int printUsage () {
    System.out.println("Usage : StripedReadBenchmark [-path <testfile>] [-readsize <#KB>] [-totalBytes <#MB>] [-mode <#>]");
    System.out.println(" -mode: 0, sequence read; 1, boundaried stripe read; 2, stripe read.");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }
  
  public int run(String[] args) throws Exception {
    int mode = 0;
    
    List <String> other_args = new ArrayList <String> ();
    // Each flag that takes a value advances i past it; a flag given last makes args[i] throw
    // ArrayIndexOutOfBoundsException, and that branch names args[i-1], the flag itself.
    for(int i=0; i < args.length; ++i) {
      try {
        if ("-path".equals(args[i])) {
          this.testFileName = new Path(args[++i]);
        } else if ("-readsize".equals(args[i])) {
          ++i;
          this.readSize = Integer.parseInt(args[i])*1024;
        } else if ("-totalBytes".equals(args[i])) {
          ++i;
          this.totalBytes = Long.parseLong(args[i]) * 1024*1024;
        } else if ("-mode".equals(args[i])) {
          mode = Integer.parseInt(args[++i]);
        } else {
          other_args.add(args[i]);
        }
      } catch (NumberFormatException except) {
        System.out.println("ERROR: Integer expected instead of " + args[i]);
        return printUsage();
      } catch (ArrayIndexOutOfBoundsException except) {
        System.out.println("ERROR: Required parameter missing from " +
            args[i-1]);
        return printUsage();
      }
    }
    
    if (this.testFileName == null) {
      System.out.println("ERROR: No test file is provided.");
      return printUsage();
    }
    
    // getConf returns the configuration ToolRunner built, including generic -fs and -D options, so
    // its default file system decides where testFileName is opened.
    this.fs = FileSystem.get(getConf());
    
    readBuffer = new byte[readSize];
    
    // Example: -totalBytes 1024 -readsize 4 gives 1073741824 / 4096 = 262144 pages; a readsize of
    // 0 makes this division throw ArithmeticException.
    this.numPages = this.totalBytes / this.readSize;
    System.out.println("Write a file length " + this.totalBytes + " using a read-buffer length " + this.readSize + " : " + this.numPages);

    
    // prevReadBytes starts at 0, so the printed figure is the whole hdfs-scheme counter for this
    // JVM, and nothing is printed while it is still 0.
    FileSystem.Statistics stats = FileSystem.getStatistics("hdfs", DistributedFileSystem.class);
    
    long prevReadBytes = 0;
    long start = System.currentTimeMillis();
    long wallTime = 0;
    if (mode == 0) {
      start = System.currentTimeMillis();
      // With the example above this reads 131072 pages of 4096 bytes, 512 MB; mode 1 reads the
      // same but also skips as much, spanning the full 1 GB, while mode 2 spans about 768 MB.
      testSequenceRead((int)(numPages>>>1), this.readSize);
      wallTime = System.currentTimeMillis() - start;
      System.out.println("Sequence Read : " + wallTime + " ms.");
      long newReadBytes = stats.getBytesRead();
      if (prevReadBytes!=newReadBytes) {
        System.out.println("Sequence Read Bytes : " + (newReadBytes-prevReadBytes));
        prevReadBytes = newReadBytes;
      }
    } else if (mode == 1) {
      start = System.currentTimeMillis();
      testBoundariedStripedRead((int)(numPages>>>1), this.readSize);
      wallTime = System.currentTimeMillis() - start;
      System.out.println("Boundaried Striped Read : " + wallTime + " ms.");
      long newReadBytes = stats.getBytesRead();
      if (prevReadBytes!=newReadBytes) {
        System.out.println("Boundaried Striped Read Bytes : " + (newReadBytes-prevReadBytes));
        prevReadBytes = newReadBytes;
      }
    } else if (mode == 2) {
      start = System.currentTimeMillis();
      testStripedRead((int)(numPages>>>1), this.readSize);
      wallTime = System.currentTimeMillis() - start;
      System.out.println("Striped Read : " + wallTime + " ms.");
      long newReadBytes = stats.getBytesRead();
      if (prevReadBytes!=newReadBytes) {
        System.out.println("Striped Read Bytes : " + (newReadBytes-prevReadBytes));
        prevReadBytes = newReadBytes;
      }
    } else {
      throw new IllegalArgumentException("Unknown mode type.");
    }
    
    return 0;
  }
  
  /**
   * ToolRunner moves the generic Hadoop options into the configuration, passes the remaining
   * arguments to run and returns run's result, which becomes the exit status.
   */
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(),
            new StripeReadBenchmark(),
            args);
    System.exit(res);
  }

}
