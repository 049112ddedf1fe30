/*
 * Pulls one group key and one aggregated value from an operator per call and writes them into a
 * reusable key and value. The key chunk is requested before the aggregated chunk, and a missing or
 * empty chunk of either kind ends the stream by returning false.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.RowedValPair;
import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.operators.Operator.OutputType;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DataOutputBuffer;

public class GroupByReduceSinkWriter {
  ClusterAccessor keyCA = null;
  int keyProjs[] = null;

  DataOutputBuffer buffer = new DataOutputBuffer();
  boolean needToDeserialized = true;

  Operator op;

  public void setKeyProjection(ClusterAccessor ca, int[] keyCols) {
    setKeyProjection(ca, keyCols, true);
  }

  /**
   * Passing false means the key pairs already carry a Row, through RowedValPair, that is written
   * whole instead of projecting columns through ca.
   */
  public void setKeyProjection(ClusterAccessor ca, int[] keyCols,
     boolean needToDeserialized_ ) {
    keyCA = ca;
    keyProjs = keyCols;
    needToDeserialized = needToDeserialized_;
  }

  public void setOperator(Operator op) {
    this.op = op;
  }

  public boolean next(MastiffKey key, BytesWritable value)
      throws OperationException, IOException {
    Chunk grpBlk = null;

    if (keyCA != null) {
      // for GROUP BY clause, we get key first
      grpBlk = op.nextValueChunk(OutputType.GROUPBYKEY);
      if (grpBlk == null || grpBlk.hasNext() == false) {
        return false;
      }
    }

    Chunk aggBlk = op.nextValueChunk(OutputType.NORMAL);
    if (aggBlk == null || aggBlk.hasNext() == false) {
      return false;
    }

    if (keyCA != null) {
      ValPair grpVp = grpBlk.next();

      this.buffer.reset();

      // The hash folds each projected column as h*31 plus the column hash: columns hashing 2 then
      // 5 give 0*31+2 = 2, then 2*31+5 = 67.
      int myHashCode = 0;

      if (needToDeserialized == true) {
        keyCA.deserialize(grpVp);
        for (int c : keyProjs) {
          myHashCode = myHashCode * 31
              + keyCA.getWritableObject(c).hashCode();
          keyCA.getWritableObject(c).write(this.buffer);
        }
      } else {
        Row row = ((RowedValPair)grpVp).getRow();
        myHashCode = row.hashCode();
        row.write(this.buffer);
      }

      key.setHashCode(myHashCode);
      key.set(this.buffer.getData(), 0, this.buffer.getLength());
    } else {
      // Without GROUP BY every record gets an empty key with hash 0, so all aggregates share one
      // key.
      key.setHashCode(0);
      key.setSize(0);
    }

    ValPair aggVp = aggBlk.next();
    value.set(aggVp.data, aggVp.offset, aggVp.length);

    return true;
  }
}
