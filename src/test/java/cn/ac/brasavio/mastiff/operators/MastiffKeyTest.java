/*
 * Checks that MastiffKey is assigned to a partition by the hash given to setHashCode, while
 * equality still compares the bytes.
 */
package cn.ac.brasavio.mastiff.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.lib.HashPartitioner;
import org.junit.Test;

public class MastiffKeyTest {

  private MastiffKey key(int hash, byte... bytes) {
    MastiffKey k = new MastiffKey();
    k.setHashCode(hash);
    k.set(bytes, 0, bytes.length);
    return k;
  }

  /** Both sides of a join key differ only in the trailing tag byte and must meet in one reducer. */
  @Test
  public void joinSidesMeetInOnePartitionButStayDistinct() {
    HashPartitioner<MastiffKey, BytesWritable> p = new HashPartitioner<MastiffKey, BytesWritable>();
    // Negative hashes are included. With 7 partitions, both sides must land in the same partition
    // even though their tag bytes differ.
    for (int hash = -50; hash < 50; hash++) {
      MastiffKey left = key(hash, (byte) 1, (byte) 2, (byte) 0);
      MastiffKey right = key(hash, (byte) 1, (byte) 2, (byte) 1);
      assertEquals(p.getPartition(left, null, 7), p.getPartition(right, null, 7));
      assertFalse(left.equals(right));
    }
    // Equal bytes make equal keys whatever hash each key was given.
    assertEquals(key(0, (byte) 1, (byte) 2), key(99, (byte) 1, (byte) 2));
  }
}
