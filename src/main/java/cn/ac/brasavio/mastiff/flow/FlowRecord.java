/*
 * Holds one flow row: eight int columns in fields and column LONG_FIELD (evtime) in eventtime,
 * whose slot in fields is not filled by reset or readFields. reset decodes the fixed 36-byte file
 * record at four bytes per column. readFields and write use Hadoop's Writable stream form, where
 * evtime takes eight bytes, so a written record is 40 bytes. format and toString render the same
 * delimited text.
 */
package cn.ac.brasavio.mastiff.flow;

import cn.ac.brasavio.mastiff.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.hadoop.io.Writable;

public class FlowRecord implements Writable {
  /*
   * 表结构
   * tup_type         int4        
   * evtime           int4 
   * synflag          int4 
   * elemcnt          int4           
   * uid              int4 
   * sid              int4 
   * app              int4 
   * in_bytes         int4 
   * out_bytes        int4 
   */
  public final static int NUM_FIELDS = 9;
  public final static int BYTES_PER_FIELD = 4;//Integer length
  /**
   * 4 * 9 = 36 bytes; FlowInputFormat uses this to align splits and size its read buffer.
   */
  public final static int RECORD_LENGTH = BYTES_PER_FIELD * NUM_FIELDS;
  int[] fields = new int[NUM_FIELDS];
  long eventtime;
  
  public final static int LONG_FIELD = 1;
  
  public long getEventTime() {
    return this.eventtime;
  }
  
  public void setEventTime(long time) {
    this.eventtime = time;
  }
  
  public int getField(int idx) {
    return this.fields[idx];
  }

  public void setField(int idx, int value) {
    this.fields[idx] = value;
  }

  /**
   * Parses the values from a buffer.
   * @param buffer the buffer
   */
  public void reset(byte[] buffer) {
    int offset = 0;
    for (int i = 0; i < NUM_FIELDS; ++i) {
      if( i == LONG_FIELD ) {
        // evtime is read from four bytes at its offset, like every other column, and stored as a
        // long.
        this.eventtime = Bytes.toLong_CPP(buffer, offset, BYTES_PER_FIELD);
      }else {
        this.fields[i] = Bytes.toInt_CPP(buffer, offset, BYTES_PER_FIELD);
      }
      offset += BYTES_PER_FIELD;
    }
  }
  
  /**
   * print the values with a given delimiter.
   * @param ps the stream to print to
   * @param delimiter the delimiter to separate fields
   */
  public void format(PrintStream ps, String delimiter) {
    for (int i = 0; i < NUM_FIELDS; i++) {
      if( i == LONG_FIELD ) {
        // The long column is never last, so its delimiter is always printed; only the final int
        // column omits it, giving "1|2|...|9" for delimiter "|".
        ps.print(this.eventtime + delimiter);
      }else {
        ps.print(fields[i] + ((i == NUM_FIELDS - 1) ? "" : delimiter));
      }
    }
    ps.println();
  }
  
  public String toString(String delimiter) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < NUM_FIELDS; i++) {
      if( i == LONG_FIELD ) {
        sb.append(this.eventtime).append(delimiter);
      }else {
        sb.append(fields[i]);
        if(i != NUM_FIELDS - 1)
          sb.append(delimiter);
      }
    }
    return sb.toString();
  }
  
  /**
   * Field order and widths here must match write exactly.
   */
  @Override
  public void readFields(DataInput in) throws IOException {
    for (int i = 0; i < NUM_FIELDS; ++i) {
      if( i == LONG_FIELD ) {
        this.eventtime = in.readLong();
      }else {
        this.fields[i] = in.readInt();
      }
    }
  }

  @Override
  public void write(DataOutput out) throws IOException {
    for(int i = 0; i < NUM_FIELDS; ++i) {
      if( i == LONG_FIELD ) {
        out.writeLong(this.eventtime);
      }else {
        out.writeInt(this.fields[i]);
      }
    }
  }
}
