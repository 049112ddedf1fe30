/*
 * Reads binary flow files made of fixed-length records, one FlowRecord per record, keyed by the
 * record's byte offset in the file. Each split's start is rounded up to a record boundary, and a
 * reader keeps reading whole records while its position is before the split end, so a record that
 * straddles a boundary belongs to the split where it starts. After the last record, next returns
 * one extra entry with key -1 and the value left as it was; main shows how a caller skips it.
 */
package cn.ac.brasavio.mastiff.flow;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * <p>
 * 数据表文件格式
 * 
 * <br>
 * <table>
 * <tr> <td> <br></td> </tr>
 * <tr> <td>int</td>     <td>tup_type</td> </tr>
 * <tr> <td>long</td>    <td>evtime</td> </tr>
 * <tr> <td>int</td>     <td>synflag</td> </tr>
 * <tr> <td>int</td>     <td>elemcnt</td> </tr>
 * <tr> <td>int</td>     <td>uid</td> </tr>
 * <tr> <td>int</td>     <td>sid</td> </tr>
 * <tr> <td>int</td>     <td>app</td> </tr>
 * <tr> <td>int</td>     <td>in_bytes</td> </tr>
 * <tr> <td>int</td>     <td>out_bytes</td> </tr>
 * </table>
 * 
 * 每条记录长度固定（FlowRecord.RECORD_LENGTH字节），因此不单独存储行边界；
 * 分片的起始偏移向后对齐到下一个记录边界。
 * 
 */
public class FlowInputFormat extends FileInputFormat<LongWritable, FlowRecord> {
  static class FlowRecordReader implements RecordReader<LongWritable, FlowRecord> {
    //分片的开始和结束偏移
    long start, end; 
    //文件的总大小
    long fileLen; 
    //文件流
    FSDataInputStream fin;
    //缓存
    byte[] buffer = new byte[FlowRecord.RECORD_LENGTH];
    //还有没有更多行？
    boolean more;
    //是否返回了尾部key值？
    boolean returnTail = false;

    public FlowRecordReader(FileSplit split, JobConf job) throws IOException {
      //开始和结束偏移
      this.start = split.getStart();
      this.end = this.start + split.getLength();
      // Example with RECORD_LENGTH 36: a split starting at 100 has 100 % 36 = 28, so start moves
      // up by 8 to 108. For a 72-byte file split into [0,40) and [40,72), the first reader reads
      // the records at 0 and 36, while the second aligns to 72, finds nothing before its end and
      // returns only the tail entry.
      if( this.start % FlowRecord.RECORD_LENGTH != 0 ) {
        this.start += FlowRecord.RECORD_LENGTH - this.start % FlowRecord.RECORD_LENGTH;
      }
      
      FileSystem fs = FileSystem.get(job);
      this.fin = fs.open(split.getPath());
      FileStatus status = fs.getFileStatus(split.getPath());
      this.fileLen = status.getLen();
      this.more = this.start < this.end;
      if (this.more) {
        this.fin.seek(this.start);
      }
    }
    
    public void close() throws IOException {
      this.fin.close();
    }

    public LongWritable createKey() {
      return new LongWritable();
    }

    public FlowRecord createValue() {
      return new FlowRecord();
    }

    /**
     * Return the position of reader.
     */
    public long getPos() throws IOException {
      return this.fin.getPos();
    }

    /**
     * Get the progress within the split
     */
    public float getProgress() throws IOException {
      // Capped at 1 because the last record read may run past end.
      if (this.end == this.start) {
        return 0.0f;
      } else {
        return Math.min(1.0f, (this.fin.getPos() - this.start) / (float)(this.end - this.start));
      }
    }

    @Override
    public boolean next(LongWritable key, FlowRecord value) throws IOException {
      if (!this.more) {
        if (!this.returnTail) {
          key.set(-1);//设置尾行numberId为-1
          this.returnTail = true;
          return true;
        }
        return false;
      }
      
      //检查读到末尾没，没达到末尾看够不够一行
      long left = this.fileLen - this.fin.getPos();
      // fileLen, not end, decides whether a full record is left; trailing bytes shorter than a
      // record are skipped and end the split with the tail entry.
      if (left < FlowRecord.RECORD_LENGTH) {
        this.fin.skip(left);
        this.more = false;
        if (!this.returnTail) {
          key.set(-1);//设置尾行numberId为-1
          this.returnTail = true;
          return true;
        }
        return false;
      }
      
      //读取row
      key.set(this.fin.getPos());//设置该行的numberId为当前文件偏移量
      // The key was set to the record's start offset just before this; readFully then advances by
      // RECORD_LENGTH and throws EOFException if the stream ends early.
      this.fin.readFully(buffer);
      value.reset(buffer);
      this.more = this.fin.getPos() < this.end;
      return true;
    }
  }

  @Override
  public RecordReader<LongWritable, FlowRecord> getRecordReader(InputSplit split, JobConf job,
      Reporter reporter) throws IOException {
    return new FlowRecordReader((FileSplit) split, job);
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.out.println("Usage: FlowInputFormat <inputfile> <delimiter>");
      return;
    }
    
    String delimiter = args[1];
    Path inputPath = new Path(args[0]);
    
    JobConf conf = new JobConf();
    FileSystem fs = FileSystem.getLocal(conf);
    inputPath = inputPath.makeQualified(fs);
    FileInputFormat.addInputPath(conf, inputPath);
    
    FlowInputFormat flowformat = new FlowInputFormat();
    
    // The split count is only a hint to FileInputFormat; each split gets its own reader, which is
    // closed after its records are printed.
    InputSplit[] splits = flowformat.getSplits(conf, 1);
    for( InputSplit split : splits ) {
      FlowRecordReader frr = (FlowRecordReader)flowformat.getRecordReader(split, conf, Reporter.NULL);
      LongWritable key = frr.createKey();
      FlowRecord record = frr.createValue();
      
      while( frr.next(key, record) ) {
        // The tail entry (key -1) repeats the last record; it is not printed.
        if (key.get() >= 0) record.format(System.out, delimiter);
      }
      frr.close();
    }
  }
}
