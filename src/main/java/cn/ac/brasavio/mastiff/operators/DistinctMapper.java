/*
 * Map-side partial aggregation for group-by and distinct queries under Hadoop's old mapred API.
 * configure reads, for each group, the key columns, the distinct column and the aggregate
 * functions, and builds one MapHandler per group. Every input row is then fed to every handler.
 * Rows are first combined in one shared hash map keyed by handler tag plus key values, and part of
 * the map is dumped whenever an estimated memory limit is reached. At each check interval, if too
 * few rows were merged, the table is fully flushed and the mapper switches to streaming
 * aggregation of consecutive equal keys. dump emits each group as a serialized key plus either the
 * distinct value or the evaluated aggregates, and close emits whatever is still held.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor.DataType;
import cn.ac.brasavio.mastiff.hive.serde.lazy.LazyObject;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.operators.Aggregations.AggFuncType;
import cn.ac.brasavio.mastiff.operators.Aggregations.AggFunction;
import cn.ac.brasavio.mastiff.operators.Aggregations.GroupByValue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.StringUtils;

/**
 * Distinct operator's local aggregation before shuffle.
 * 
 */
public class DistinctMapper extends MapReduceBase implements
                Mapper<NullWritable, Row, MastiffKey, BytesWritable> {
        private static final Log LOG = LogFactory.getLog(DistinctMapper.class);

        /**
         * Sets how often the memory estimate is refreshed: whenever the map size divided by the
         * handler count is a multiple of this value. For example, with two handlers, sizes 0–1,
         * 2000–2001 and 4000–4001 all trigger it.
         */
        private static final int NUMROWSESTIMATESIZE = 1000;
        /**
         * Each key is the list a handler builds for a row: the handler index as a Byte at index 0
         * (flush and close read it back), the key values at 1..n and, for distinct handlers, the
         * distinct value last. ArrayList equality is element-wise, so equal lists share one set of
         * aggregation buffers, and the leading index keeps handlers apart.
         */
        protected HashMap<ArrayList<Object>, Aggregations.GroupByValue[]> hashAggregations;
        transient boolean firstRow;
        transient long totalMemory;
        /**
         * True while hash aggregation is in use. process clears it for good when the reduction is
         * too small; after that, rows go through processAggr and close takes its streaming branch.
         */
        transient boolean hashAggr;
        transient long numRowsInput;
        /**
         * Counts every entry ever inserted into the hash map and is never lowered by flushes. The
         * reduction test in process therefore compares total entries created with total rows read.
         */
        transient long numRowsHashTbl;
        transient int groupbyMapAggrInterval;
        /**
         * Row count at which the next reduction test happens; it starts at the interval and grows
         * by it after each test, e.g. 100000, 200000 and so on.
         */
        transient long numRowsCompareHashAggr;
        transient float minReductionHashAggr;
        transient int numHandlers;
        transient MapHandler[] handlers;
        /**
         * Per handler, the positions in the hash key list that hold STRING keys. getSize fills it
         * during estimateRowSize, and processHashAggr reads it to add up actual key lengths.
         */
        transient List<Integer>[] keyPositionsSize; // hash entry: key is
                                                    // String/Text type
        transient int fixedRowSize;

        // default maximum amount of memory to use for hash-based aggregations
        transient long maxHashTblMemory;

        /**
         * Running sum of sampled variable key lengths (String characters or Text bytes). Divided
         * by numEntriesVarSize, it gives the mean extra size per row.
         */
        transient int totalVariableSize = 0;
        transient int numEntriesVarSize = 0;
        /**
         * Current limit on hash map entries. It is zero until the first row, which forces the
         * first memory estimate.
         */
        transient int numEntriesHashTable = 0;
        /**
         * Captured on the first map call, and dump writes through it. Nothing is dumped before a
         * row arrives, because the map and every handler's curKeys start empty.
         */
        transient OutputCollector oc = null;

        /**
         * The output key, value, key rows and tempLength are reused for every record dump emits.
         * tempLength[0] is read as the byte length after each serialize call.
         */
        MastiffKey moKey = new MastiffKey();
        BytesWritable moValue = new BytesWritable();
        ClusterAccessor moKeyCAs[];
        Row[] moKeyRows;
        // set moDistinctKeyRows if distinct
        ClusterAccessor moDistinctKeyCAs[];
        /**
         * Entries stay null for handlers that are not just-distinct. dump touches them only when
         * isJustDistinct holds.
         */
        Row[] moDistinctKeyRows;
        int[] tempLength = new int[1];

        // used by computeMaxEntriesHashAggr
        private static final int javaObjectOverHead = 64;
        private static final int javaHashEntryOverHead = 64;
        private static final int javaSizePrimitiveType = 16;
        private static final int javaSizeUnknownType = 256;

        /**
         * Builds handlers and their serializers, then the reduction-check settings, then the
         * memory budget. The budget must come last because estimateRowSize reads the handlers.
         */
        protected void initialize(Configuration conf) throws IOException {
                totalMemory = Runtime.getRuntime().totalMemory();
                numRowsInput = 0;
                numRowsHashTbl = 0;
                hashAggregations = new HashMap<ArrayList<Object>, GroupByValue[]>();
                hashAggr = true;

                DataType[] dataTypes = MastiffMapReduce.getDataTypes(conf,
                                "mastiff.input.key.schema");
                // Each '|'-separated group becomes one handler, whose space-separated column
                // indices are its group-by keys. aggColumns, distinctKeys and aggFunctions are
                // indexed by the same handler number, so each needs at least as many groups.
                int[][] keyColumns = MastiffMapReduce.getTwoDimensionsArray(conf,
                                "mastiff.distinct.groupby.key.columns", "|",
                                " ");
                int[][] aggColumns = MastiffMapReduce.getTwoDimensionsArray(conf,
                                "mastiff.distinct.groupby.agg.columns", "|",
                                " ");
                int[] distinctKeys = MastiffMapReduce.getOneDimensionArray(conf,
                                "mastiff.distinct.groupby.distinctkeys", "|");
                AggFunction[][] aggFunctions = MastiffMapReduce.getAggFunctions(conf,
                                "mastiff.distinct.groupby.agg.funcs");

                handlers = new MapHandler[keyColumns.length];
                numHandlers = handlers.length;
                keyPositionsSize = new ArrayList[numHandlers];
                moKeyCAs = new ClusterAccessor[numHandlers];
                moKeyRows = new Row[numHandlers];
                moDistinctKeyCAs = new ClusterAccessor[numHandlers];
                moDistinctKeyRows = new Row[numHandlers];

                for (int i = 0; i < numHandlers; i++) {
                        keyPositionsSize[i] = new ArrayList<Integer>();
                        // The handler index, cast to a byte, is both its tag and its slot in
                        // moKeyCAs, moKeyRows and the distinct arrays. dump relies on all of them
                        // sharing this index.
                        handlers[i] = new MapHandler((byte) i, dataTypes, keyColumns[i],
                                        distinctKeys[i], aggColumns[i], aggFunctions[i]);
                        handlers[i].initialize();
                        List<DataType> keyDataTypes = Arrays.asList(handlers[i]
                                        .getKeyDataTypes());
                        moKeyCAs[i] = new ClusterAccessor();
                        moKeyCAs[i].init(keyDataTypes);
                        moKeyRows[i] = new Row(keyDataTypes);
                        // Only just-distinct handlers get a second serializer, holding the single
                        // distinct column; its bytes become the emitted value.
                        if (handlers[i].isJustDistinct()) {
                                moDistinctKeyCAs[i] = new ClusterAccessor();
                                List<DataType> distinctKeyDataTypes = Arrays
                                                .asList(new DataType[] { handlers[i]
                                                                .getDistinctKeyType() });
                                moDistinctKeyCAs[i].init(distinctKeyDataTypes);
                                moDistinctKeyRows[i] = new Row(distinctKeyDataTypes);
                        }
                }

                // By default a reduction test runs every 100000 rows, with a minimum ratio of 0.5.
                groupbyMapAggrInterval = conf.getInt(
                                "hive.groupby.mapaggr.checkinterval",
                                100000);
                numRowsCompareHashAggr = groupbyMapAggrInterval;
                minReductionHashAggr = conf.getFloat(
                                "hive.map.aggr.hash.min.reduction",
                                0.5F);
                firstRow = true;

                computeMaxEntriesHashAggr(conf);
        }

        /**
         * The budget is a fraction of the JVM maximum heap; for example, 0.5 of 1 GiB gives
         * 536870912 bytes. estimateRowSize then fills fixedRowSize and keyPositionsSize, which are
         * used with it.
         */
        private void computeMaxEntriesHashAggr(Configuration conf) {
                float memoryPercentage = conf.getFloat(
                                "hive.map.aggr.hash.percentmemory",
                                0.5F);
                maxHashTblMemory = (long) (memoryPercentage * Runtime.getRuntime()
                                .maxMemory());
                estimateRowSize();
        }

        /**
         * Gives the fixed size estimate for one key field of handler h: primitives count 16,
         * STRING counts 64 plus its actual length later, and anything else 256. As a side effect
         * it records STRING positions, so it must run exactly once per position.
         */
        private int getSize(int h, int pos, DataType t) {
                switch (t) {
                case BYTE:
                case BOOLEAN:
                case SHORT:
                case INT:
                case LONG:
                case FLOAT:
                case DOUBLE:
                        return javaSizePrimitiveType;
                case STRING: {
                        /*
                         * Some t is STRING type.Add them to key string list. In process(),
                         * check if these keys are large
                         */
                        keyPositionsSize[h].add(new Integer(pos));
                        return javaHashEntryOverHead;
                }
                }
                return javaSizeUnknownType;
        }

        /**
         * Estimates the size of a field of class c. Primitives, their boxed forms and AggFuncType
         * count 16, String and LazyObject count 64, and everything else 256. Boxed types are
         * matched by testing a sample instance against c.
         */
        private int getSize(Class<?> c, Field f) {
                if (c.isPrimitive() || c.isInstance(new Boolean(true))
                                || c.isInstance(new Byte((byte) 0))
                                || c.isInstance(new Short((short) 0))
                                || c.isInstance(new Integer(0)) || c.isInstance(new Long(0))
                                || c.isInstance(new Float(0)) || c.isInstance(new Double(0))
                                || AggFuncType.class.isAssignableFrom(c)) {
                        return javaSizePrimitiveType;
                }
                if (c.isInstance(new String()) || LazyObject.class.isAssignableFrom(c)) {
                        // TODO: Memory usage of LazyObject may be bigger than already
                        // estimated
                        return javaHashEntryOverHead;
                }
                return javaSizeUnknownType;
        }

        /**
         * Estimates the fixed size of one hash table row over all handlers and
         * records the key positions of variable-sized (string) keys.
         */
        private void estimateRowSize() {
                // groupByValueSize is the summed estimate of GroupByValue's own non-static fields,
                // charged once per aggregate function below.
                int groupByValueSize = 0;
                for (Field f : getDeclaredNonStaticFields(GroupByValue.class)) {
                        groupByValueSize += getSize(f.getType(), f);
                }

                // Each handler adds one hash entry per row, so the estimate starts at 64 per
                // handler. Per handler it then adds 16 for the Byte at position 0, the key fields,
                // the distinct value and the aggregates. Example: INT and STRING keys, no
                // distinct, two aggregates one of them MAX, groupByValueSize 48 gives
                // 64+16+16+64+(64+48)*2+256 = 640.
                fixedRowSize = handlers.length * javaHashEntryOverHead;

                for (int i = 0; i < handlers.length; i++) {
                        MapHandler h = handlers[i];
                        DataType[] keyDataTypes = h.getKeyDataTypes();
                        fixedRowSize += getSize(i, 0, DataType.BYTE);
                        for (int pos = 1; pos <= keyDataTypes.length; pos++) {
                                fixedRowSize += getSize(i, pos, keyDataTypes[pos - 1]);
                        }

                        if (h.isJustDistinct()) {
                                // The distinct value follows the n keys, so position n+1 is the
                                // last index of the key list. This lets processHashAggr find it
                                // through keyPositionsSize.
                                int pos = keyDataTypes.length + 1;
                                fixedRowSize += getSize(i, pos, h.getDistinctKeyType());
                        }

                        AggFunction[] aggFuncs = h.getAggFuncs();
                        // add 'object overhead' to get the correct estimation
                        fixedRowSize += (javaObjectOverHead + groupByValueSize)
                                        * aggFuncs.length;

                        // MAX and MIN buffers hold a value of unknown size
                        for (int j = 0; j < aggFuncs.length; j++) {
                                AggFuncType funcType = aggFuncs[j].getType();
                                if (funcType == AggFuncType.MAX || funcType == AggFuncType.MIN) {
                                        fixedRowSize += javaSizeUnknownType;
                                }
                        }
                }
        }

        @Override
        public void configure(JobConf job) {
                try {
                        // configure cannot throw checked exceptions, so an IO failure is logged
                        // and rethrown unchecked, which fails the task.
                        initialize(job);
                } catch (IOException ie) {
                        LOG.error(StringUtils.stringifyException(ie));
                        throw new RuntimeException(ie);
                }
        }

        @Override
        public void map(NullWritable key, Row value,
                        OutputCollector<MastiffKey, BytesWritable> output, Reporter reporter)
                        throws IOException {
                if (oc == null)
                        oc = output;
                // All rows take the same path through process, whatever mode is active.
                process(value);
        }

        /**
         * With the defaults, the test runs at row 100000. If more than 50000 entries were created,
         * e.g. 70000, the whole table is flushed and hash aggregation stays off for the rest of
         * the task; otherwise the next test is at row 200000.
         */
        protected void process(Row row) throws IOException {
                firstRow = false;
                // check if it is time to check hashAggr
                if (hashAggr) {
                        numRowsInput++;
                        // check if it is time to decide whether to flush
                        if (numRowsInput == numRowsCompareHashAggr) {
                                numRowsCompareHashAggr += groupbyMapAggrInterval;
                                // Disable partial hash-aggregation if the hash table does not
                                // reduce the number of processed rows enough
                                if (numRowsHashTbl > numRowsInput * minReductionHashAggr) {
                                        LOG.warn("Disable Hash Aggr: "
                                                        + "#hash table = "
                                                        + numRowsHashTbl
                                                        + " #total = "
                                                        + numRowsInput
                                                        + " reduction = "
                                                        + 1.0 * numRowsHashTbl / numRowsInput
                                                        + " minReduction = " + minReductionHashAggr);
                                        // flush(true) dumps every entry and nulls the map, so from
                                        // here on only processAggr and the streaming branch of
                                        // close run.
                                        flush(true);
                                        hashAggr = false;
                                } else {
                                        LOG.trace("Hash Aggr Enabled: " + "#hash table = "
                                                        + numRowsHashTbl + " #total = " + numRowsInput
                                                        + " reduction = " + 1.0 * numRowsHashTbl
                                                        / numRowsInput
                                                        + " minReduction = " + minReductionHashAggr);
                                }
                        }
                }
                if (hashAggr) {
                        processHashAggr(row);
                } else {
                        processAggr(row);
                }
        }

        /**
         * For every handler, looks up or creates the aggregation buffers for this row's key and
         * updates them. On sampled rows it also re-estimates how many entries fit in memory, and
         * it drops part of the map when that limit is reached.
         */
        private void processHashAggr(Row row) throws IOException {
                // create new row objects and hash it
                Aggregations.GroupByValue[] aggs = null;
                int numEntries = hashAggregations.size();
                // numEntries is the size before this row's inserts. The first row always samples,
                // because the limit is still zero.
                boolean needCheckMemory = numEntriesHashTable == 0
                                || numEntries / numHandlers % NUMROWSESTIMATESIZE == 0;
                for (int h = 0, i = 0; i < handlers.length; h++, i++) {
                        MapHandler handler = handlers[i];
                        ArrayList<Object> newDefaultKeys = handler.getKeyObjects(row);
                        if (handler.isJustDistinct()) {
                                newDefaultKeys.add(handler.getDistinctObject(row));
                        }
                        // New and existing buffers both go to updateAggregations, so a fresh entry
                        // already includes this row by the end of the loop body.
                        aggs = hashAggregations.get(newDefaultKeys);
                        if (aggs == null) {
                                aggs = handler.newAggregations(row);
                                hashAggregations.put(newDefaultKeys, aggs);
                                numRowsHashTbl++; // new entry in the hash table
                        }

                        // if already exists, update it; else newAggregations() has created a
                        // new one
                        handler.updateAggregations(aggs, row);

                        if (needCheckMemory) {
                                // add the sizes of the variable-sized keys
                                for (int pos : keyPositionsSize[h]) {
                                        Object key = newDefaultKeys.get(pos);
                                        if (key != null) {
                                                if (key instanceof String) {
                                                        totalVariableSize += ((String) key).length();
                                                } else if (key instanceof Text) {
                                                        totalVariableSize += ((Text) key).getLength();
                                                }
                                        }
                                }
                        }
                }

                if (needCheckMemory) {
                        numEntriesVarSize++;
                        // The limit is the budget divided by one row's estimated size across all
                        // handlers, fixed part plus average sampled variable part. It is then
                        // scaled by numHandlers because each row adds one entry per handler.
                        // Example: 536870912 / (1000 + 24) = 524288, times 2 handlers = 1048576
                        // entries.
                        numEntriesHashTable = (int) (maxHashTblMemory
                                        / (fixedRowSize + (totalVariableSize / numEntriesVarSize)));
                        numEntriesHashTable *= numHandlers;
                        LOG.trace(new StringBuilder("Hash Aggr: #hash table = ")
                                        .append(numEntries).append(" #max in hash table = ")
                                        .append(numEntriesHashTable).toString());
                }
                // The check uses the size taken before this row, so the map can exceed the limit
                // by up to numHandlers entries before a partial flush.
                if (numEntries >= numEntriesHashTable) {
                        flush(false);
                }
        }

        /**
         * Streaming path used once hash aggregation is off. Each handler holds only its current
         * key group and emits it when a row with different keys arrives. Adjacent rows with equal
         * keys are merged; equal keys that are not adjacent are emitted separately.
         */
        private void processAggr(Row row) throws IOException {
                GroupByValue[] aggs = null;
                for (int h = 0, i = 0; i < handlers.length; h++, i++) {
                        MapHandler handler = handlers[i];
                        boolean keysAreEqual = handler.equalsToCurrentKeys(row);

                        // Need to update the keys?
                        if (handler.curKeys != null && !keysAreEqual) {
                                dump(h, handler.curKeys, handler.aggregations);
                        }
                        // Need to reset the aggregations?
                        if (handler.curKeys == null || !keysAreEqual) {
                                // The key list is built exactly as on the hash path, so dump finds
                                // keys at 1..n and the distinct value last in both modes. Existing
                                // buffers are reset and reused rather than reallocated.
                                handler.curKeys = handler.getKeyObjects(row);
                                if (handler.isJustDistinct()) {
                                        handler.curKeys.add(handler.getDistinctObject(row));
                                }
                                if (handler.aggregations == null) {
                                        handler.aggregations = handler.newAggregations(row);
                                } else {
                                        handler.resetAggregations(handler.aggregations);
                                }
                        }
                        // update aggregations
                        aggs = handler.aggregations;
                        handler.updateAggregations(aggs, row);
                }
        }

        /**
         * With complete true, the map is emptied and nulled. Otherwise entries are dumped and
         * removed in HashMap iteration order until about a tenth are gone; e.g. from 95 entries it
         * stops after 10, since 10*10 >= 95.
         */
        private void flush(boolean complete) throws IOException {
                if (complete) {// close
                        Iterator<Map.Entry<ArrayList<Object>, GroupByValue[]>> iter = hashAggregations
                                        .entrySet().iterator();
                        while (iter.hasNext()) {
                                Map.Entry<ArrayList<Object>, GroupByValue[]> m = iter.next();
                                // The handler index is recovered from the Byte stored at position
                                // 0 of each key list.
                                dump(((Byte) m.getKey().get(0)).byteValue(), m.getKey(),
                                                m.getValue());
                        }
                        hashAggregations.clear();
                        hashAggregations = null;
                        LOG.warn("Hash Table completed flushed");
                        return;
                }

                int oldSize = hashAggregations.size();
                LOG.warn("Hash Tbl flush: #hash table = " + oldSize);
                Iterator<Map.Entry<ArrayList<Object>, GroupByValue[]>> iter = hashAggregations
                                .entrySet().iterator();
                int numDel = 0;
                while (iter.hasNext()) {
                        Map.Entry<ArrayList<Object>, GroupByValue[]> m = iter.next();
                        dump(((Byte) m.getKey().get(0)).byteValue(), m.getKey(), m.getValue());
                        // Removal goes through the iterator because removing from the map during
                        // iteration would throw ConcurrentModificationException.
                        iter.remove();
                        numDel++;
                        if (numDel * 10 >= oldSize) {
                                LOG.warn("Hash Table flushed: new size = "
                                                + hashAggregations.size());
                                return;
                        }
                }
        }

        /**
         * Serializes the key and either the distinct key or the aggregations,
         * and emits them.
         */
        private void dump(int h, ArrayList<Object> key, GroupByValue[] values)
                        throws IOException {
                // Serialize key into moKey
                int numKeyFields = handlers[h].getKeyDataTypes().length;
                // Key fields start at index 1 because index 0 holds the handler index.
                for (int i = 1; i <= numKeyFields; i++) {
                        moKeyRows[h].setValue(i - 1, key.get(i));
                }

                if (handlers[h].isJustDistinct()) {
                        // Distinct handlers keep the distinct value as the last element of the key
                        // list.
                        moDistinctKeyRows[h].setValue(0, key.get(key.size() - 1));
                }

                // For grouping handlers the hash covers every element, including the leading
                // index, and each step computes 32*h plus the element hash. Elements with hashes 1
                // and 2 give 0, then 1, then 34. For distinct handlers the hash comes only from
                // the distinct value's row, so equal distinct values share a hash whatever the
                // grouping key.
                int myHashCode = 0;
                if (!handlers[h].isJustDistinct()) {
                        for (Object o : key) {
                                myHashCode += 31 * myHashCode + (o == null ? 0 : o.hashCode());
                        }
                } else {
                        myHashCode = moDistinctKeyRows[h].hashCode();
                }

                // serialize returns a buffer and records its valid byte count in tempLength[0].
                // The handler index is passed as a byte.
                byte[] data = moKeyCAs[h].serialize(moKeyRows[h], tempLength,
                                (byte) h);
                moKey.set(data, 0, tempLength[0]);
                moKey.setHashCode(myHashCode);
                // Serialize value into moValue
                if (handlers[h].isJustDistinct()) {
                        data = moDistinctKeyCAs[h].serialize(moDistinctKeyRows[h],
                                        tempLength, (byte) h);
                        moValue.set(data, 0, tempLength[0]);
                } else {
                        // For grouping handlers the value holds this key's aggregate results,
                        // evaluated from its buffers by the handler's functions.
                        ValPair aggPair = Aggregations.GroupByValue.evaluate(values,
                                        handlers[h].getAggFuncs());
                        moValue.set(aggPair.data, aggPair.offset, aggPair.length);
                }

                // The same moKey and moValue objects go out on every call and are overwritten by
                // the next dump.
                oc.collect(moKey, moValue);
        }

        @Override
        public void close() throws IOException {
                // hashAggr is still true only if the table was never fully flushed, so the map is
                // non-null here. After a full flush the map is null and the streaming branch runs
                // instead.
                if (hashAggr) {
                        LOG.warn("Begin Hash Table flush at close: size = "
                                        + hashAggregations.size());
                        Iterator iter = hashAggregations.entrySet().iterator();
                        while (iter.hasNext()) {
                                Map.Entry<ArrayList<Object>, GroupByValue[]> m = (Map.Entry) iter
                                                .next();
                                dump(((Byte) m.getKey().get(0)).byteValue(), m.getKey(),
                                                m.getValue());
                                iter.remove();
                        }
                        hashAggregations.clear();
                } else {
                        // Emits each handler's last open group and clears its state. A handler
                        // whose curKeys is null has no open group and emits nothing.
                        for (MapHandler handler : handlers) {
                                if (handler.curKeys != null) {
                                        dump(handler.getTag(), handler.curKeys,
                                                        handler.aggregations);
                                }
                                handler.curKeys = null;
                                handler.aggregations = null;
                        }
                }
        }

        /**
         * Returns the fields declared directly on c, minus static ones, in the order
         * getDeclaredFields gives; inherited fields are not included. estimateRowSize uses it to
         * size GroupByValue.
         */
        public static Field[] getDeclaredNonStaticFields(Class<?> c) {
                Field[] declaredFields = c.getDeclaredFields();
                ArrayList<Field> nonStaticFields = new ArrayList<Field>();
                for (int i = 0; i < declaredFields.length; i++) {
                        if (!Modifier.isStatic(declaredFields[i].getModifiers())) {
                                nonStaticFields.add(declaredFields[i]);
                        }
                }
                Field[] fields = new Field[nonStaticFields.size()];
                for (int i = 0; i < nonStaticFields.size(); i++) {
                        fields[i] = nonStaticFields.get(i);
                }
                return fields;
        }
}
