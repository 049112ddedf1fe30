/*
 * Performs an inner join over records grouped by key. Each incoming key ends with a tag byte
 * naming its source table. The tag is stripped, and values for the same remaining join key are
 * buffered per tag. When a different key arrives, or on close(), endGroup writes the cross product
 * of the buffered rows of all tags to the FileSinkOperator. process() calls share groupKey and
 * storage, so close() is needed to flush the final group.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.ByteWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

/**
 * Join operator implementation.
 * Note: Only support Inner Join
 *
 */
public class JoinOperator {
  static final Log LOG = LogFactory.getLog(JoinOperator.class);
  ClusterAccessor keyCA;
  ValPair keyVP = new ValPair();
  ClusterAccessor[] valuesCA;
  ValPair valueVP = new ValPair();
  ByteWritable tag = new ByteWritable();
  MastiffKey groupKey = null;
  Row outputRow;

  int numAliases;
  byte[] orders;
  /**
   * Deserialized rows of the current join key, one list per tag; startGroup recreates an empty
   * list for each tag in orders.
   */
  HashMap<Byte, ArrayList<ArrayList<Object>>> storage = new HashMap<Byte, ArrayList<ArrayList<Object>>>();

  FileSinkOperator sinkOp;

  public JoinOperator(ClusterAccessor keyCA, ClusterAccessor[] valuesCA,
      List<ClusterAccessor.DataType> outputSchema, byte[] joinOrders, FileSinkOperator sinkOp) {
    this.keyCA = keyCA;
    // callers list the value accessors in join order; they are looked up by tag
    this.valuesCA = new ClusterAccessor[valuesCA.length];
    // valuesCA is reindexed by tag, so joinOrders {1,0} puts the first accessor at index 1. Tags
    // must therefore lie in 0..length-1.
    for (int i = 0; i < joinOrders.length; i++)
      this.valuesCA[joinOrders[i]] = valuesCA[i];
    this.orders = joinOrders;
    this.numAliases = orders.length;
    this.sinkOp = sinkOp;
    this.outputRow = new Row(outputSchema);
  }

  @SuppressWarnings("unchecked")
  public void process(MastiffKey key, Iterator<BytesWritable> values,
      @SuppressWarnings("rawtypes") OutputCollector output, Reporter reporter)
      throws IOException {

    if (sinkOp.output == null) {
      // The sink takes the collector and reporter from the first call only.
      sinkOp.output = output;
      sinkOp.reporter = reporter;
    }
    // get group tag
    int size = key.getSize() - 1;
    // The tag is read before setSize trims it, so the equality check below compares the join key
    // alone.
    tag.set(key.get()[size]);
    key.setSize(size);

    // keep join keys handle group, actually the whole join process
    if (key.equals(groupKey) == false) {
      // The first key only allocates groupKey; any later new key first flushes the previous
      // group's output.
      if (groupKey == null) {
        groupKey = new MastiffKey();
      } else {
        endGroup();
      }
      // Copies the key bytes, since the incoming key object may be reused for the next record.
      groupKey.set(key.get(), 0, key.getSize());
      startGroup();
      deserializeKey(groupKey);
    }

    // store the values of this tag for the current group
    while (values.hasNext()) {
      BytesWritable value = values.next();
      deserializeValue(value, tag.get());
      ArrayList<Object> nr = computeValues(valuesCA[tag.get()]);
      storage.get(tag.get()).add(nr);
    }
  }
  
  public void close() throws IOException {
    // the last group has no following key to end it
    if (groupKey != null)
      endGroup();
    sinkOp.close();
  }

  private void deserializeKey(MastiffKey key) {
    keyVP.data = key.get();
    keyVP.offset = 0;
    keyVP.length = key.getSize();
    keyCA.deserialize(keyVP);
  }

  private void deserializeValue(BytesWritable value, byte tag) {
    if (value.getLength() > 0) {
      valueVP.data = value.getBytes();
      valueVP.offset = 0;
      valueVP.length = value.getLength();
      valuesCA[tag].deserialize(valueVP);
    }
  }

  private ArrayList<Object> computeValues(ClusterAccessor row) {
    ArrayList<Object> values = new ArrayList<Object>();
    int size = row.getNumColumns();
    for (int i = 0; i < size; i++) {
      values.add(row.getValue(i));
    }
    return values;
  }

  protected void startGroup() throws IOException {
    storage.clear();
    for (byte b : orders) {
      storage.put(b, new ArrayList<ArrayList<Object>>());
    }
  }

  protected void endGroup() throws IOException {
    checkAndGenObject();
  }

  protected void checkAndGenObject() throws IOException {
    //only support inner join
    for (int i = 0; i < numAliases; i++) {
      byte alias = orders[i];
      // An inner join yields nothing for this key when any tag has no rows.
      if (storage.get(alias).isEmpty()) {
        LOG.trace("No data for table " + i);
        return;
      }
    }
    @SuppressWarnings("unchecked")
    Iterator<ArrayList<Object>>[] iterators = (Iterator<ArrayList<Object>>[]) new Iterator[numAliases];
    @SuppressWarnings("unchecked")
    ArrayList<Object>[] currentObjs = (ArrayList<Object>[]) new ArrayList[numAliases];
    // Every list is non-empty here, so each first next() succeeds.
    for (int i = 0; i < numAliases; i++) {
      byte alias = orders[i];
      iterators[alias] = storage.get(alias).iterator();
      currentObjs[alias] = iterators[alias].next();
    }

    // Enumerates the cross product like an odometer. The first alias advances; when it wraps it
    // restarts at its first row and carries to the next alias. The loop ends when the last alias
    // wraps, so 2 rows for one alias and 3 for another write 6 rows.
    for (;;) {
      // fill into row
      int idx = 0;
      // Output columns are laid out alias by alias in join order.
      for (int i = 0; i < numAliases; i++) {
        for (Object o : currentObjs[orders[i]]) {
          outputRow.setValue(idx, o);
          idx++;
        }
      }
      // write row to sink op
      sinkOp.sink(outputRow);
      int curAlias = 0;
      while (curAlias < numAliases) {
        if (iterators[orders[curAlias]].hasNext()) {
          currentObjs[orders[curAlias]] = iterators[orders[curAlias]].next();
          break;
        }
        iterators[orders[curAlias]] = storage.get(orders[curAlias]).iterator();
        currentObjs[orders[curAlias]] = iterators[orders[curAlias]].next();
        curAlias++;
      }
      if (curAlias == numAliases) {
        break;
      }
    }
  }
}
