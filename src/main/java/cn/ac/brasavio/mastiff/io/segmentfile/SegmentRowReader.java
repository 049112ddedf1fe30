/*
 * Reads the rows of one table segment for a Hadoop map task. The constructor opens a segment
 * reader on the split's first segment range and loads its page metadata. It then turns the job's
 * predicate description into per-cluster scan operators and wires a SegmentMaterializer that
 * assembles projected columns into Row values. When a predicate exists, its scans produce a
 * position stream (joined by an AND operator for two clusters) that filters every materialized
 * cluster's scan. next delegates to the materializer, and close releases the materializer before
 * the segment reader.
 */
package cn.ac.brasavio.mastiff.io.segmentfile;

import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.coding.Decoder;
import cn.ac.brasavio.mastiff.io.coding.EnDecode;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.operators.DuplicateOperator;
import cn.ac.brasavio.mastiff.operators.ExprConstantDesc;
import cn.ac.brasavio.mastiff.operators.ExprDesc;
import cn.ac.brasavio.mastiff.operators.LOAndOperator;
import cn.ac.brasavio.mastiff.operators.Materializer;
import cn.ac.brasavio.mastiff.operators.OperationException;
import cn.ac.brasavio.mastiff.operators.Operator;
import cn.ac.brasavio.mastiff.operators.Predicate;
import cn.ac.brasavio.mastiff.operators.ScanOperator;
import cn.ac.brasavio.mastiff.operators.SegmentMaterializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.StringUtils;

public class SegmentRowReader<K extends NullWritable, V extends Row> implements
        RecordReader<K, V> {
    FileSystem fs;
    JobConf jobConf;
    /**
     * sr reads the segment; cr is overwritten by every createScanOperator call, so it ends up
     * holding the reader of the last scan operator built.
     */
    SegmentFile.SegmentReader sr;
    SegmentFile.ClusterReader cr;

    MastiffMapReduce.TableDesc tblDesc = null;

    int numClusters;
    ClusterAccessor[] accessors;

    Materializer materializer;

    ClusterAccessor outputCA;
    List<ClusterAccessor.DataType> outputSchema;

    int[] tempLength = new int[1];

    public SegmentRowReader(InputSplit split, JobConf job, Reporter reporter)
            throws IOException {
        this.jobConf = job;
        SegmentSplit ss = (SegmentSplit) split;
        this.fs = FileSystem.get(job);
        Path segPath = ss.getPath().makeQualified(this.fs);
        long[] segOffsets = ss.getSegOffsets();
        long[] segLengths = ss.getSegLengths();
        long[] segPMSOffsets = ss.getSegPmsOffsets();

        // Only index 0 of the offset, length and PMS offset arrays is used, so the reader covers
        // just the first range listed in the split.
        sr = new SegmentFile.SegmentReader(job, fs, segPath, ss.getSegId(),
                MastiffMapReduce.getSegmentIOBuffer(job), segOffsets[0],
                segLengths[0], segPMSOffsets[0],
                MastiffMapReduce.getReadMastiffPageMeta(job));
        sr.initReporter(reporter);

        this.tblDesc = MastiffMapReduce.getTableDesc(job, ss.getTag());

        if (tblDesc == null) {
            throw new IOException(
                    "No table defined in current query. Please check it.");
        }

        // One accessor per cluster, indexed by cluster number; later code copies them with the
        // ClusterAccessor copy constructor so each predicate and materialized scan gets its own
        // accessor.
        this.numClusters = tblDesc.clusterTypes.size();
        this.accessors = new ClusterAccessor[this.numClusters];
        for (int i = 0; i < this.numClusters; i++) {
            this.accessors[i] = new ClusterAccessor();
            this.accessors[i].init(tblDesc.clusterTypes.get(i));
        }

        // Page metadata is loaded here, ahead of the scan-map building and scan operator creation
        // that follow.
        sr.loadPMS();
        /*
         * build scan map in order to make scan operator work normally
         */
        ExprDesc expr = null;
        MastiffMapReduce.PredicateDesc predicateDesc = MastiffMapReduce.getPredicateDesc(job,
                tblDesc);
        if (predicateDesc != null) {
            expr = ETLUtils.generateExprDesc(predicateDesc.predicateClusters,
                    predicateDesc.predicateCols, predicateDesc.predicateTypes,
                    predicateDesc.predicateConstants);
        }

        // A single expression is passed unwrapped and two are passed as the whole ExprDesc; three
        // or more predicate clusters are rejected here before any operator is built.
        if (expr != null) {
            if (expr.getExpressions().size() == 1)
                sr.buildScanMap(expr.getExpressions().get(0),
                        this.accessors);
            else if (expr.getExpressions().size() == 2) {
                sr.buildScanMap(expr, this.accessors);
            } else {
                throw new UnsupportedOperationException(
                        "Mastiff do not support predicate  over more than 2 clusters.");
            }
        }
        Predicate[] predicates = null;
        // Predicate i pairs expression i with a fresh accessor copied from cluster
        // predicateClusters[i], so expressions and predicateClusters must be in the same order.
        if ((expr != null) && (expr.getExpressions().size() > 0)) {
            predicates = new Predicate[expr.getExpressions().size()];
            for (int i = 0; i < predicates.length; i++) {
                predicates[i] = new Predicate(
                        (ExprConstantDesc) expr.getExpressions().get(i),
                        new ClusterAccessor(
                                this.accessors[predicateDesc.predicateClusters[i]]));
            }

        }

        Operator posOp = null;
        ScanOperator[] allScanOps = new ScanOperator[this.numClusters];
        if (predicates != null) {
            int i = 0;
            // Only clusters named by the predicate get a slot in allScanOps; the rest stay null. i
            // counts predicates consumed, e.g. predicateClusters {2, 5} gives i == 2 and an
            // LOAndOperator over the scans of clusters 2 and 5.
            for (int predicateCluster : predicateDesc.predicateClusters) {
                allScanOps[predicateCluster] = createScanOperator(predicateCluster, 0, reporter);
                allScanOps[predicateCluster].setPredicate(predicates[i++]);
            }

            if (i == 1) {
                posOp = allScanOps[predicateDesc.predicateClusters[0]];
            } else if (i == 2) {
                posOp = new LOAndOperator(0,
                        allScanOps[predicateDesc.predicateClusters[0]],
                        allScanOps[predicateDesc.predicateClusters[1]]);
            } else {
                throw new UnsupportedOperationException(
                        "Mastiff do not support predicate over more than 2 clusters.");
            }
        }

        MastiffMapReduce.MaterializationDesc materializationDesc = MastiffMapReduce
                .getMaterializationDesc(job, tblDesc);

        // Output width is the sum of projected columns over all materialized clusters, e.g.
        // projections of 2 and 3 columns give 5 output fields.
        int numOutputFields = 0;
        for (int[] columns : materializationDesc.colProjs) {
            numOutputFields += columns.length;
        }
        int numMaterializedClusters = materializationDesc.clusters.length;

        ScanOperator[] scanOps = new ScanOperator[numMaterializedClusters];
        ClusterAccessor[] materializedCAs = new ClusterAccessor[numMaterializedClusters];
        ClusterAccessor.DataType[] outputTypes = new ClusterAccessor.DataType[numOutputFields];

        // The same posOp is set below as the position filter of each of the
        // numMaterializedClusters scans, so with more than one it is wrapped in a
        // DuplicateOperator built for that count.
        if ((posOp != null) && (numMaterializedClusters > 1)) {
            posOp = new DuplicateOperator(0, posOp, numMaterializedClusters);
        }
        for (int i = 0; i < numMaterializedClusters; i++) {
            int clusterIdx = materializationDesc.clusters[i];
            materializedCAs[i] = new ClusterAccessor(this.accessors[clusterIdx]);
            // Materialized scans are created separately from the predicate scans; opId is the
            // cluster's index i in the materialized list.
            scanOps[i] = createScanOperator(clusterIdx, i, reporter);
            // If this cluster was also scanned for the predicate, that predicate scan's cluster
            // reader is switched to page caching.
            if (allScanOps[clusterIdx] != null) {
                allScanOps[clusterIdx].getClusterReader().setCachePage(true);
            }
            if (posOp != null) {
                scanOps[i].setPosFilter(posOp);
            }
            List<ClusterAccessor.DataType> clusterTypes = tblDesc.clusterTypes
                    .get(materializationDesc.clusters[i]);
            // colMapping puts each projected column at its output slot, e.g. colProjs[i] = {0, 3}
            // with colMapping[i] = {4, 1} stores cluster column 0's type at field 4 and column 3's
            // at field 1.
            for (int j = 0; j < materializationDesc.colProjs[i].length; j++) {
                outputTypes[materializationDesc.colMapping[i][j]] = clusterTypes
                        .get(materializationDesc.colProjs[i][j]);
            }
        }
        this.materializer = new SegmentMaterializer(scanOps, materializedCAs,
                materializationDesc.colProjs, materializationDesc.colMapping);
        this.outputSchema = Arrays.asList(outputTypes);

        // outputCA is initialised from the same schema that createValue hands to every new Row.
        this.outputCA = new ClusterAccessor();
        this.outputCA.init(this.outputSchema);
    }

    private ScanOperator createScanOperator(int clusterIdx, int opId,
            Reporter reporter) {
        // Each call replaces this.cr, which getProgress reads.
        this.cr = sr.newClusterReader(clusterIdx, false);
        this.cr.initReporter(reporter);
        // The decoder is chosen from the cluster's fixed length, compression algorithm and coding
        // type.
        Decoder decompressor = EnDecode.getDecoder(-1,
                this.accessors[clusterIdx].getFixedLen(),
                tblDesc.clusterAlgos[clusterIdx],
                tblDesc.clusterCodingTypes[clusterIdx]);
        return ScanOperator.getScanOperator(
                tblDesc.clusterCodingTypes[clusterIdx], clusterIdx, opId,
                cr, -1, decompressor);
    }

    @SuppressWarnings("unchecked")
    public K createKey() {
        return (K) NullWritable.get();
    }

    @SuppressWarnings("unchecked")
    public V createValue() {
        return (V) new Row(outputSchema);
    }

    /**
     * Position is not tracked; progress comes from getProgress instead.
     */
    public long getPos() throws IOException {
        return 0L;
    }

    public float getProgress() throws IOException {
        // Fraction of pages passed by the most recently created cluster reader, e.g. page 3 of 12
        // gives 0.25.
        return (float) cr.getCurPageId() / cr.getNumPages();
    }

    @Override
    public boolean next(K key, V outputRow) throws IOException {
        try {
            // The materializer fills outputRow in place; an OperationException is rethrown as an
            // IOException carrying its stack trace text, since next may only throw IOException.
            if (materializer.next(outputRow)) {
                return true;
            } else {
                return false;
            }
        } catch (OperationException oe) {
            throw new IOException(StringUtils.stringifyException(oe));
        }
    }

    @Override
    public void close() throws IOException {
        // Fields are nulled after closing so a repeated close skips both.
        if (materializer != null) {
            materializer.close();
            materializer = null;
        }
        if (sr != null) {
            sr.close();
            sr = null;
        }

    }
}
