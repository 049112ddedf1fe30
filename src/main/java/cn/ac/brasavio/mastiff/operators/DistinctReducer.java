/*
 * Reduces MastiffKey-keyed records for several group-by handlers at once, routing each record by
 * the tag byte stored as the last byte of its key. configure builds per-handler accessors, rows
 * and aggregation buffers from the job configuration. reduce strips the tag, deserializes the key
 * and sends the values down one of three paths: a hash table for distinct handlers that also
 * aggregate, a set-based count for handlers that only count distinct values, or streaming
 * aggregation that relies on sorted keys. All output goes through dump to the collector captured
 * on the first reduce call. close must run last to emit what the hash table and the open streaming
 * groups still hold.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.LazyObject;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.StringUtils;

/** A group-by reducer with distinct support.
 * It reads records keyed by MastiffKey, interprets the key components
 * and groups the values.
 * */
public class DistinctReducer extends MapReduceBase  
implements Reducer <MastiffKey, BytesWritable, BytesWritable, BytesWritable>  {

   private static final Log LOG = 
      LogFactory.getLog(DistinctReducer.class);

   /**
    * Hash-table size step for capacity re-estimates; with 1000 the estimate is redone when the
    * table holds 1000, 2000, ... entries, besides whenever no estimate exists yet.
    */
   private static final int NUMROWSESTIMATESIZE = 1000;

   // for group by, a hash table for incoming rows
   // Map<keys,aggregationBuffers>
   protected HashMap<ArrayList<Object>, Aggregations.GroupByValue[]> hashAggregations;
   transient boolean firstRow;
   transient long totalMemory; 
   /**
    * True while distinct handlers that also aggregate use the hash table; once process turns it
    * off, those handlers fall through to processAggr and close skips the hash table.
    */
   transient boolean hashAggr;
   // The number of rows seen so far
   transient long numRowsInput;
   // The number of rows in the hash table
   transient long numRowsHashTbl;
   // is it time to check whether the reduction is big enough
   transient int groupbyMapAggrInterval;
   /**
    * Row count at which the next reduction check runs; each check advances it by
    * groupbyMapAggrInterval, e.g. 100000, 200000, and so on.
    */
   transient long numRowsCompareHashAggr;
   // hash aggregation is disabled if the number of rows processed is not 
   // reduced enough by grouping
   transient float minReductionHashAggr;

   // an array of handlers
   transient int numHandlers;          
   /**
    * Indexed by tag: handler i gets tag (byte)i, so every incoming tag must lie between 0 and
    * numHandlers-1.
    */
   transient ReduceHandler[] handlers;
   // Locations (column index) of the key columns of string type.
   transient List<Integer> []keyPositionsSize; 

   // the following fields are for hash-group by: estimate how many
   // entries the hash table can hold.
   // const part: bytes for object overhead, aggs object
   transient int fixedRowSize;
   // variable size for STRING keys
   transient int totalVariableSize = 0;
   /**
    * Number of capacity re-estimates so far; dividing totalVariableSize by it gives the average
    * string-key length per sampled entry.
    */
   transient int numEntriesVarSize = 0; 
   // total number of entries in the hash table
   transient int numEntriesHashTable = 0; 
   /**
    * Byte budget for the hash table, a configured fraction of the JVM's max heap.
    */
   transient long maxHashTblMemory;
   /**
    * Set by the first reduce call and used by dump for all output, including output written later
    * by close.
    */
   transient OutputCollector oc = null;
   transient Reporter reporter = null;
   /**
    * Values between progress reports in processDistinctAggr; it is used as a modulus, so it must
    * be positive.
    */
   transient int hbInterval;

   /**
    * Reused output buffers; dump overwrites both before each collect.
    */
   BytesWritable moKey = new BytesWritable();
   BytesWritable moValue = new BytesWritable();

   /**
    * Accessor over the full input schema, passed to GroupByValue.deserialize when decoding each
    * value.
    */
   ClusterAccessor moRowCA;
   // buffer to hold key
   ClusterAccessor[] moInKeyCAs;
   Row[] moInKeyRows;
   /**
    * Output key layout per handler: the group-by columns only, without the distinct column the
    * input key may carry.
    */
   ClusterAccessor[] moOutKeyCAs;
   Row[] moOutKeyRows;
   /**
    * Per-handler byte views, repointed at a key or value before each deserialize into a Row.
    */
   ValPair []moVps;
   ClusterAccessor[] moValueCAs;
   // holding the agg buffers
   Aggregations.GroupByValue[][] aggValues, backupAggValues;

   /**
    * Set only for handlers that just count distinct values; each of their values holds one
    * distinct-key column.
    */
   ClusterAccessor[] moDistinctKeyCAs;
   Row[] moDistinctKeyRows;
   
   /**
    * Handlers that are distinct but not just distinct, the only ones routed to the hash table;
    * zero makes estimateRowSize return early.
    */
   int numNotJustDistinctHandlers;

   /**
    * One-element out-parameter that receives the serialized key length from serialize in dump.
    */
   int tempLength[] = new int[1];
   DataInputBuffer inBuf = new DataInputBuffer();

   /**
    * Reads the schema, per-handler key, aggregate and distinct columns and aggregate functions
    * from the configuration; the handler count is the number of key-column groups, so the other
    * arrays need at least that many entries.
    */
   protected void initialize(Configuration conf) throws IOException  {
      hbInterval = conf.getInt("mastiff.report.interval", MConstants.DEFAULT_MASTIFF_REPORT_INTERVAL);
      // for hash group by
      totalMemory = Runtime.getRuntime().totalMemory();
      numRowsInput = 0;
      numRowsHashTbl = 0;
      hashAggregations = new HashMap<ArrayList<Object>, Aggregations.GroupByValue[]>();
      hashAggr = true;

      // get job description data from job conf -------------------------------------
      ClusterAccessor.DataType []inputSchema = MastiffMapReduce.getDataTypes(conf, "mastiff.input.key.schema");
      int[][] keyCols         = MastiffMapReduce.getTwoDimensionsArray (conf, "mastiff.distinct.groupby.key.columns",  "|", " ");
      int[][] aggCols         = MastiffMapReduce.getTwoDimensionsArray (conf, "mastiff.distinct.groupby.agg.columns",  "|", " ");
      int[] distinctKeys      = MastiffMapReduce.getOneDimensionArray(conf, "mastiff.distinct.groupby.distinctkeys", "|");
      Aggregations.AggFunction[][] aggFuncs = 
         MastiffMapReduce.getAggFunctions(conf, "mastiff.distinct.groupby.agg.funcs");

      // group by handlers -------------------------------------------------
      handlers            = new ReduceHandler[keyCols.length];
      numHandlers         = handlers.length;
      keyPositionsSize    = new ArrayList[numHandlers];

      moRowCA             = new ClusterAccessor();
      moRowCA.init(Arrays.asList(inputSchema));
      moInKeyCAs          = new ClusterAccessor[numHandlers];
      moInKeyRows         = new Row[numHandlers];
      moOutKeyCAs         = new ClusterAccessor[numHandlers];
      moOutKeyRows        = new Row[numHandlers];
      moValueCAs          = new ClusterAccessor[numHandlers];
      aggValues           = new Aggregations.GroupByValue[numHandlers][];
      backupAggValues     = new Aggregations.GroupByValue[numHandlers][];
      moDistinctKeyCAs    = new ClusterAccessor[numHandlers];
      moDistinctKeyRows   = new Row[numHandlers];
      moVps               = new ValPair[numHandlers];
      numNotJustDistinctHandlers = 0;
      for (int i = 0; i < numHandlers; ++i) {
         keyPositionsSize[i] = new ArrayList<Integer>();
         handlers[i] = new ReduceHandler((byte)i, inputSchema, keyCols[i], distinctKeys[i], aggCols[i], aggFuncs[i]);
         handlers[i].initialize();

         List<ClusterAccessor.DataType> outKeySchema = Arrays.asList(handlers[i].getKeyDataTypes());
         List<ClusterAccessor.DataType> inKeySchema = new ArrayList<ClusterAccessor.DataType>();
         inKeySchema.addAll(outKeySchema);
         // Input keys of distinct handlers that also aggregate carry the distinct column after the
         // group-by columns, making the input schema one wider than the output schema.
         if (handlers[i].isDistinct() && !handlers[i].isJustDistinct())
            inKeySchema.add(handlers[i].getDistinctKeyType());

         moInKeyCAs[i] = new ClusterAccessor();
         moInKeyCAs[i].init(inKeySchema);
         moInKeyRows[i] = new Row(inKeySchema);
         moOutKeyCAs[i] = new ClusterAccessor();
         moOutKeyCAs[i].init(outKeySchema);
         moOutKeyRows[i] = new Row(outKeySchema);

         moValueCAs[i] = new ClusterAccessor();
         moValueCAs[i].init(
               Arrays.asList(handlers[i].getAggDataTypes()));

         // aggValues gathers the merged values of one reduce call; backupAggValues receives each
         // decoded value before it is merged.
         aggValues[i]       = handlers[i].newAggregations(null);
         backupAggValues[i] = handlers[i].newAggregations(null);

         moVps[i] = new ValPair();

         if (handlers[i].isDistinct() && !handlers[i].isJustDistinct())
            numNotJustDistinctHandlers++;
         if (handlers[i].isJustDistinct()) {
            List<ClusterAccessor.DataType> dkSchema = Arrays.asList(
                  new ClusterAccessor.DataType[] {handlers[i].getDistinctKeyType()});
            moDistinctKeyCAs[i] = new ClusterAccessor();
            moDistinctKeyCAs[i].init(dkSchema);
            moDistinctKeyRows[i] = new Row(dkSchema);
         }
      }

      // for hash group by
      groupbyMapAggrInterval = conf.getInt("hive.groupby.mapaggr.checkinterval", 100000);
      // The first reduction check happens after groupbyMapAggrInterval rows.
      numRowsCompareHashAggr = groupbyMapAggrInterval;
      minReductionHashAggr = conf.getFloat("hive.map.aggr.hash.min.reduction", (float) (0.5));

      firstRow = true;
      // Must follow the handler loop, because the estimate uses numNotJustDistinctHandlers and
      // each handler's key types.
      computeMaxEntriesHashAggr(conf);
   }


   /* memory available to the hash table, and the estimated size of one entry */
   private void computeMaxEntriesHashAggr(Configuration conf) {
      float memoryPercentage = conf.getFloat("hive.map.aggr.hash.percentmemory", (float) 0.5);
      // For example, 0.5 of a 1024 MB max heap gives a 512 MB budget.
      maxHashTblMemory = (long) (memoryPercentage * Runtime.getRuntime().maxMemory());
      estimateRowSize();
   }

   /**
    * Estimated bytes for one key column; a STRING column also records its position in
    * keyPositionsSize[h], so this must run once per column or processHashAggr would count that
    * string twice.
    */
   private int getSize(int h, int pos, ClusterAccessor.DataType type) {
      switch(type) {
      case BOOLEAN:
      case BYTE:
      case SHORT:
      case INT:
      case LONG:
      case FLOAT:
      case DOUBLE:
         return javaSizePrimitiveType; // inaccurate
      default: 
         if (type == ClusterAccessor.DataType.STRING) { // STRING
            keyPositionsSize[h].add(new Integer(pos));
            return javaObjectOverHead; // some estimate for average length of variable length string
         }
         else 
            return javaSizeUnknownType; // estimate
      }
   }

   /**
    * Estimated bytes for a field of type c: 16 for primitives, boxed values and aggregation
    * function types, 64 for String and lazy objects, 256 for anything else; f is not read.
    */
   private int getSize(Class<?> c, Field f) {
      if (c.isPrimitive() ||
            c.isInstance(new Boolean(true)) ||
            c.isInstance(new Byte((byte)0)) ||
            c.isInstance(new Short((short)0)) ||
            c.isInstance(new Integer(0)) ||
            c.isInstance(new Long(0)) ||
            c.isInstance(new Float(0)) ||
            c.isInstance(new Double(0)) ||
            Aggregations.AggFuncType.class.isAssignableFrom(c))
         return javaSizePrimitiveType;
      else if (c.isInstance(new String()) ||
            LazyObject.class.isAssignableFrom(c))
         return javaObjectOverHead;// some estimate for average length 
      else {
         return javaSizeUnknownType; /* estimate */
      }
   }

   /* average fixed size of one hash table entry over the hash-aggregated handlers */
   private void estimateRowSize() {
      // With no hash-aggregated handlers, fixedRowSize stays 0 and no string positions are
      // recorded.
      if (numNotJustDistinctHandlers <= 0)
         return;

      int groupByValueSize = 0;
      for (Field f: getDeclaredNonStaticFields(Aggregations.GroupByValue.class))
         groupByValueSize += getSize(f.getType(), f);

      // Sum of per-handler estimates, averaged at the end. Example: an INT and a STRING key, two
      // functions one of them MAX, groupByValueSize 48: 64 + 16 + 16 + 64 + 2 * (64 + 48) + 256 =
      // 640.
      fixedRowSize = numNotJustDistinctHandlers * javaHashEntryOverHead;
      for (int i = 0; i < handlers.length; ++i) {
         ReduceHandler h = handlers[i];
         if (h.isDistinct() && !h.isJustDistinct()) {
            ClusterAccessor.DataType []keys = h.getKeyDataTypes();
            // Position 0 of the key list is the tag byte, so key column k sits at position k, the
            // same index processHashAggr reads back.
            fixedRowSize += getSize(i, 0, ClusterAccessor.DataType.BYTE);
            for (int pos = 1; pos <= keys.length; ++pos) {
               fixedRowSize += getSize(i, pos, keys[pos-1]);
            }
            Aggregations.AggFunction []funcs = h.getAggFuncs();
            fixedRowSize += (javaObjectOverHead + groupByValueSize) * funcs.length;
            for (int j = 0; j < funcs.length; ++j) {
               Aggregations.AggFuncType type = funcs[j].getType();
               if (type == Aggregations.AggFuncType.MAX || type == Aggregations.AggFuncType.MIN)
                  fixedRowSize += javaSizeUnknownType;
            }
         }
      }
      // Integer division, e.g. 1281 bytes over 2 handlers gives 640.
      fixedRowSize /= numNotJustDistinctHandlers;
   }

   //----------------------------------------------------------------------
   // Override Mapreduce Base Function

   @Override
   public void configure(JobConf job) {
      // configure cannot throw checked exceptions, so an initialization failure is logged and
      // rethrown unchecked, which fails the task.
      try {
         initialize(job);
      } catch (IOException ie) {
         LOG.error(StringUtils.stringifyException(ie));
         throw new RuntimeException(ie);
      }
   }

   @Override
   public void reduce(MastiffKey key, Iterator<BytesWritable> values,
         OutputCollector<BytesWritable, BytesWritable> collector, Reporter reporter)
   throws IOException {
      if (oc == null) {
         this.oc = collector;
         this.reporter = reporter;
      }

      // The last key byte is the handler tag; the bytes before it are the serialized key.
      int size = key.getSize() - 1;
      byte tag = key.get()[size];
      process(key, values, tag);
   }

   protected void process(MastiffKey key,  
         Iterator<BytesWritable> values, byte tag) throws IOException  {
      firstRow = false;

      if (hashAggr) {
         numRowsInput++;
         // if hash aggregation is not behaving properly, disable it
         if (numRowsInput == numRowsCompareHashAggr) {
            numRowsCompareHashAggr += groupbyMapAggrInterval;
            if (numRowsHashTbl > numRowsInput * minReductionHashAggr) {
               LOG.warn("Disable Hash Aggr: #hash table = " + numRowsHashTbl
                     + " #total = " + numRowsInput + " reduction = " + 1.0
                     * numRowsHashTbl / numRowsInput + " minReduction = "
                     + minReductionHashAggr);
               // Every entry is emitted before hashing stops, so no group is left in a table that
               // later rows no longer reach.
               flush(true); // needed
               hashAggr = false;
            } else {
               LOG.trace("Hash Aggr Enabled: #hash table = " + numRowsHashTbl
                     + " #total = " + numRowsInput + " reduction = " + 1.0
                     * numRowsHashTbl / numRowsInput + " minReduction = "
                     + minReductionHashAggr);
            }
         }
      }

      // keys
      moVps[tag].data = key.getBytes();
      moVps[tag].offset = 0;
      // The length leaves out the trailing tag byte.
      moVps[tag].length = key.getLength() - 1;
      moInKeyCAs[tag].deserialize(moVps[tag], moInKeyRows[tag]);

      // Hashing applies only to distinct handlers that also aggregate; once it is disabled they
      // use streaming aggregation like the others.
      if (hashAggr && handlers[tag].isDistinct() && !handlers[tag].isJustDistinct()) {
         processHashAggr(moInKeyRows[tag], values, tag);
      } 

      else if (handlers[tag].isJustDistinct()) {
         processDistinctAggr(moInKeyRows[tag], values, tag);
      } 

      else {
         processAggr(moInKeyRows[tag], values, tag);
      }
   }

   /**
    * Merges all values of one key into that key's hash entry, re-estimates capacity at sample
    * points, and evicts about a tenth of the table when it reaches the estimate.
    */
   private void processHashAggr(Row row, Iterator<BytesWritable> values, byte tag) throws IOException {
      Aggregations.GroupByValue []aggs = null;
      int numEntries = hashAggregations.size();
      // numEntries is the size before this key may be inserted, so the multiple-of-1000 test is on
      // the old size.
      boolean needCheckMemory = numEntriesHashTable == 0 || numEntries % NUMROWSESTIMATESIZE == 0;
      ReduceHandler handler = handlers[tag];

      // Element 0 of the key list is the tag, so entries of different handlers stay apart and
      // flush can recover each handler.
      ArrayList<Object> newDefaultKeys = handler.getKeyObjects(row);
      aggs = hashAggregations.get(newDefaultKeys);
      if ( aggs == null ) { // If it is not in the hash table, then add the key to the hash table
         aggs = handler.newAggregations(row);
         hashAggregations.put(newDefaultKeys, aggs);
         numRowsHashTbl++;
      }

      // aggValues[tag] accumulates this call's values, which are merged into the table entry once,
      // after the loop.
      handler.resetAggregations(aggValues[tag]);

      while (values.hasNext()) {
         BytesWritable value = values.next();
         inBuf.reset(value.getBytes(), 0, value.getLength());
         // For distinct handlers the last aggregation is not decoded; after the loop it is set to
         // 1, so each call adds exactly one to it however many values arrived.
         if (handler.isDistinct())
            Aggregations.GroupByValue.deserialize(backupAggValues[tag], inBuf, moRowCA, 
                  handler.getAggFuncs(), handler.getAggCols(),
                  0, handler.getAggFuncs().length - 1);
         else
            Aggregations.GroupByValue.deserialize(backupAggValues[tag], inBuf, moRowCA, 
                  handler.getAggFuncs(), handler.getAggCols(),
                  0, handler.getAggFuncs().length);

         handler.mergeAggregations(aggValues[tag], backupAggValues[tag]);
      }
      if (handler.isDistinct())
         aggValues[tag][aggValues[tag].length-1].count = 1;
      handler.mergeAggregations(aggs, aggValues[tag]);


      if (needCheckMemory) {
         // Adds the lengths of the string key columns recorded by getSize: char count for String,
         // byte length for Text, nothing for null.
         for (int pos: keyPositionsSize[tag]) {
            Object key = newDefaultKeys.get(pos);
            if (key == null)
               continue;
            if (key instanceof String) {
               totalVariableSize += ((String)key).length();
            }
            else if (key instanceof Text) {
               totalVariableSize += (( Text) key).getLength();
            }
         }
      }

      if (needCheckMemory) {
         // re-estimate how many entries fit into the memory allocated to the hash table
         numEntriesVarSize++;
         // Capacity is budget / (fixed size + average string length), e.g. 536870912 / (400 + 100
         // / 2) = 1193046 entries.
         numEntriesHashTable = (int)(maxHashTblMemory / (fixedRowSize + totalVariableSize / numEntriesVarSize));
         LOG.trace("Hash Aggr: #hash table = " + numEntries + " #max in hash table = " + numEntriesHashTable);
      }

      // flush if necessary
      if (numEntries >= numEntriesHashTable)
         flush(false);
   }
   
   /**
    * Counts the distinct values of the single distinct column across this call's values and dumps
    * the count at once; e.g. values a, b, a give 2.
    */
   private void processDistinctAggr(Row row, Iterator<BytesWritable> values, byte tag) throws IOException {
      ReduceHandler handler = handlers[tag];
      ArrayList<Object> keys = handler.getKeyObjects(row);

      handler.resetAggregations(aggValues[tag]);

      HashSet<Object> set = new HashSet<Object>();
      int numDeduplicatedObjs = 0;
      while ( values.hasNext() ) {
         BytesWritable bw = values.next();

         moVps[tag].data   = bw.getBytes();
         moVps[tag].offset = 0;
         moVps[tag].length = bw.getLength();
         moDistinctKeyCAs[tag].deserialize(moVps[tag], moDistinctKeyRows[tag]);
         
         set.add(moDistinctKeyRows[tag].getValue(0));

         // Reports progress periodically so a long value list does not let the task time out.
         if ( (++numDeduplicatedObjs) % hbInterval == 0 )
            reporter.progress();
      }
      // Only the first aggregation is set; any others keep the values from resetAggregations.
      aggValues[tag][0].count = set.size();
      set.clear();
      set = null;

      dump(tag, keys, aggValues[tag]);
   }

   // keys arrive sorted, so a group is complete once the key changes
   private void processAggr(Row row, Iterator<BytesWritable> values, byte tag) throws IOException {
      Aggregations.GroupByValue []aggs = null;
      ReduceHandler handler = handlers[tag];
      // A group stays open while curKeys is set; a differing key dumps it and opens a new one, and
      // close dumps the last open group.
      boolean keysAreEqual = handler.equalsToCurrentKeys(row);

      if (handler.curKeys != null && !keysAreEqual)
         dump(tag, handler.curKeys, handler.aggregations);

      if (handler.curKeys == null || !keysAreEqual) {
         // the previous group, if any, has been dumped above; start a new one
         // and reuse the existing aggregation buffers when possible.
         handler.curKeys = handler.getKeyObjects(row);
         // Buffers are created once per handler and reset for each later group.
         if (handler.aggregations == null)
            handler.aggregations = handler.newAggregations(row);
         else
            handler.resetAggregations(handler.aggregations);
      }
      aggs = handler.aggregations;
      handler.resetAggregations(aggValues[tag]);

      while (values.hasNext()) {
         BytesWritable value = values.next();
         inBuf.reset(value.getBytes(), 0, value.getLength());
         if (handler.isDistinct())
            Aggregations.GroupByValue.deserialize(backupAggValues[tag], inBuf, moRowCA, 
                  handler.getAggFuncs(), handler.getAggCols(),
                  0, handler.getAggFuncs().length - 1);
         else
            Aggregations.GroupByValue.deserialize(backupAggValues[tag], inBuf, moRowCA, 
                  handler.getAggFuncs(), handler.getAggCols(),
                  0, handler.getAggFuncs().length);

         handler.mergeAggregations(aggValues[tag], backupAggValues[tag]);
      }
      if (handler.isDistinct())
         aggValues[tag][aggValues[tag].length-1].count = 1;
      // Merges only into the open group; output waits for a key change or close.
      handler.mergeAggregations(aggs, aggValues[tag]);
   }

   /* flush hash table*/
   private void flush(boolean complete) throws IOException {
      // complete dumps every entry and drops the table for good; it is used only when hashing is
      // switched off.
      if (complete) {
         Iterator<Map.Entry<ArrayList<Object>, Aggregations.GroupByValue[]>> iter = 
            hashAggregations.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry<ArrayList<Object>, Aggregations.GroupByValue[]> m = iter.next();
            dump(((Byte) m.getKey().get(0)).byteValue(), m.getKey(), m.getValue());
         }
         hashAggregations.clear();
         // The null table is never read again because process sets hashAggr false right after this
         // call.
         hashAggregations = null;
         LOG.warn("Hash Table completed flushed");
         return;
      }

      int oldSize = hashAggregations.size();
      LOG.warn("Hash Tbl flush: #hash table = " + oldSize);

      // dump and remove about a tenth of the entries
      Iterator iter = hashAggregations.entrySet().iterator();
      int numDel = 0;
      while (iter.hasNext()) {
         Map.Entry<ArrayList<Object>, Aggregations.GroupByValue[]> m = 
            (Map.Entry<ArrayList<Object>, Aggregations.GroupByValue[]>) iter.next();
         dump(((Byte) m.getKey().get(0)).byteValue(), m.getKey(), m.getValue());
         iter.remove();
         ++numDel;
         // Stops after ceil(oldSize / 10) entries, e.g. 100 of 1000, or 1 of 5; entries leave in
         // HashMap iteration order, not insertion order.
         if (numDel * 10 >= oldSize) {
            LOG.warn("Hash Table flushed: new size = " + hashAggregations.size());
            return;
         }
      }
   }

   /**
    * Writes one group: key elements from index 1 fill the output row, element 0 being the tag, the
    * row is serialized with tag h, and the aggregates are evaluated into the value.
    */
   private void dump(int h, ArrayList<Object> key, Aggregations.GroupByValue []values) 
   throws IOException {
      for (int i = 1; i < key.size(); ++ i) {
         moOutKeyRows[h].setValue(i-1, key.get(i));
      }

      byte []data = moOutKeyCAs[h].serialize(moOutKeyRows[h], this.tempLength, (byte)h);
      // tempLength[0] holds the valid length, which can be shorter than the returned array.
      moKey.set(data, 0, tempLength[0]);
      ValPair aggPair = Aggregations.GroupByValue.evaluate(values, handlers[h].getAggFuncs());
      moValue.set(aggPair.data, aggPair.offset, aggPair.length);

      oc.collect(moKey, moValue);
   }

   /**
    * Dumps what is left in the hash table and the pending group of every handler.
    * */
   @Override
   public void close() throws IOException {
      // Skipped once hashing was disabled, since that table was already flushed and set to null.
      if (hashAggr) {
         LOG.warn("Begin Hash Table flush at close: size = "
               + hashAggregations.size());

         Iterator iter = hashAggregations.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry<ArrayList<Object>, Aggregations.GroupByValue[]> m = 
               (Map.Entry<ArrayList<Object>, Aggregations.GroupByValue[]>)iter.next();
            dump(((Byte) m.getKey().get(0)).byteValue(), m.getKey(), m.getValue());
            iter.remove();
         }

         hashAggregations.clear();
      }

      // Emits each handler's last open streaming group, then clears it so a second close emits
      // nothing more.
      for (ReduceHandler handler : handlers) {
         if (handler.curKeys != null) 
            dump(handler.getTag(), handler.curKeys, handler.aggregations);
         handler.curKeys = null;
         handler.aggregations = null;
      }
   }

   // for memory estimate
   private static final int javaObjectOverHead = 64;
   /**
    * Fixed byte estimates used by estimateRowSize and the getSize methods, not measured sizes.
    */
   private static final int javaHashEntryOverHead = 64;
   private static final int javaSizePrimitiveType = 16;
   private static final int javaSizeUnknownType = 256;

   /**
    * Returns the instance fields declared directly on c, in reflection order; inherited fields are
    * not included.
    */
   public static Field [] getDeclaredNonStaticFields(Class<?> c) {
      Field [] f = c.getDeclaredFields();
      ArrayList<Field> af = new ArrayList<Field>();
      for (int i = 0; i < f.length; ++ i)
         if (!Modifier.isStatic(f[i].getModifiers()))
            af.add(f[i]);
      Field []r = new Field[af.size()];
      for (int i = 0; i < af.size(); ++i)
         r[i] = af.get(i);
      return r;
   }

   BytesWritable prevBW = null;
}
