/*
 * Configures and runs a group-by aggregation over the clustered flow table. Rows are filtered by a
 * greater-than test on column 3 of cluster 0, grouped by the four columns of cluster 0 with column
 * 3 rewritten as a date string, and the four columns of cluster 2 are summed per group. run parses
 * the arguments, then fills MastiffMapReduce descriptors for the table, the map- and reduce-side
 * group-by and the predicate. It then submits a job using DummyMapper and GroupByMergeReducer that
 * writes text.
 */
package cn.ac.brasavio.mastiff.flow;

import cn.ac.brasavio.mastiff.MConstants;
import cn.ac.brasavio.mastiff.etl.ETLUtils;
import cn.ac.brasavio.mastiff.hive.serde.lazy.ClusterAccessor;
import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;
import cn.ac.brasavio.mastiff.io.segmentfile.SegmentInputFormat;
import cn.ac.brasavio.mastiff.mapred.MastiffMapReduce;
import cn.ac.brasavio.mastiff.operators.Aggregations;
import cn.ac.brasavio.mastiff.operators.CommonAggregationShooter;
import cn.ac.brasavio.mastiff.operators.ExpressionEvaluator;
import cn.ac.brasavio.mastiff.operators.MastiffKey;
import cn.ac.brasavio.mastiff.operators.Predicate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Query 1 on the flow table: groups by the columns of cluster 0 and sums the
 * columns of cluster 2, for rows whose column 3 of cluster 0 is greater than
 * the predicate value.
 *
 * Arguments: [-m <i>maps</i>] [-r <i>reduces</i>] [-predicate <i>date</i>] <i>in-dir</i> <i>out-dir</i> 
 */
public class Query1 extends Configured implements Tool {
  static int printUsage() {
    System.out.println("Query1 [-m <maps>] [-r <reduces>] [-predicate <date>] <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }
  
  /**
   * Turns a group key from cluster 0 into the output key. Columns 0 to 2 are copied, and column 3,
   * read as an Integer count of seconds since the epoch, becomes a "yyyy-MM-dd HH:mm:ss" string in
   * the JVM's default time zone. transfer reports the matching schema, so the declared key types
   * agree with what evaluateTo writes.
   */
  public static class Query1ExpressionEvaluator extends ExpressionEvaluator {
    final static Text defaultFormat = new Text("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat formatter = new SimpleDateFormat(defaultFormat.toString());
    @Override
    public void evaluateTo(Row oldRow, Row newRow) {
      for( int i = 0; i < 4; ++i ) {
        if( i == 3 ) {
          // The Integer is widened to long before the multiplication by 1000, so the millisecond
          // value cannot overflow int; e.g. 86400 becomes 86400000 ms, printed as 1970-01-02
          // 00:00:00 in UTC.
          long unix_time = (Integer)(oldRow.get(3).getPrimitiveObject());
          Date date = new Date(unix_time * 1000);
          newRow.parseValue( i, formatter.format(date) );
        }else {
          newRow.setValue( i, oldRow.getValue(i) );
        }
      }
    }

    @Override
    public List<ClusterAccessor.DataType> transfer(List<ClusterAccessor.DataType> original) {
      List<ClusterAccessor.DataType> newTypes = new ArrayList<ClusterAccessor.DataType>(original.size());
      int i = 0;
      for( ClusterAccessor.DataType type : original ) {
        // Only index 3 becomes STRING, mirroring evaluateTo; the list keeps the input's length and
        // order.
        if( i == 3 ) {
          newTypes.add(ClusterAccessor.DataType.STRING);
        }else {
          newTypes.add(type);
        }
        i++;
      }
      return newTypes;
    }
  }
  
  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), Query1.class);
    
    conf.set("mastiff.query.shooter", CommonAggregationShooter.class.getName());
    // The threshold defaults to 19980801 unless -predicate supplies another int; it is compared
    // with GT against column 3 of cluster 0.
    IntWritable predicate = new IntWritable( 19980801 );
    List<String> other_args = new ArrayList<String>();
    for(int i=0; i < args.length; ++i) {
      try {
        if ("-m".equals(args[i])) {
          conf.setNumMapTasks(Integer.parseInt(args[++i]));
        } else if ("-r".equals(args[i])) {
          conf.setNumReduceTasks(Integer.parseInt(args[++i]));
        }else if ("-predicate".equals(args[i])) {
          int predicateValue = Integer.parseInt(args[++i]);
          System.out.println("Predicate values is " + predicateValue );
          predicate.set( predicateValue );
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
    
    // Make sure there are exactly 2 parameters left.
    if (other_args.size() != 2) {
      System.out.println("ERROR: Wrong number of parameters: " +
                         other_args.size() + " instead of 2.");
      return printUsage();
    }
    
    conf.setJobName( "FlowLog - Query 1 - predicate " + predicate );
    
    // the input/output paths for the job.
    SegmentInputFormat.setInputPaths(conf, MConstants.DEFAULT_TABLE_TAG, other_args.get(0));
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));
        
    // set table descriptions
    MastiffMapReduce.setTableDesc(conf, FlowCatalog.flowTableDesc);
    
    // set group by operators
    MastiffMapReduce.GroupByMapSideDesc grpMapDesc = new MastiffMapReduce.GroupByMapSideDesc();
    // Groups on all four columns of cluster 0 (flow columns 0 to 3 in FlowCatalog) and sums all
    // four columns of cluster 2 (flow columns 5 to 8), with one SumFunc per aggregated column in
    // the same order as aggCols.
    grpMapDesc.grpCluster = 0;
    grpMapDesc.grpCols = new int[] { 0, 1, 2, 3 };
    
    grpMapDesc.aggCluster = 2;
    grpMapDesc.aggCols = new int[] { 0, 1, 2, 3 };
    
    grpMapDesc.aggFuncs = new Aggregations.AggFunction[] {
        new Aggregations.SumFunc(), new Aggregations.SumFunc(),
        new Aggregations.SumFunc(), new Aggregations.SumFunc()
    };
    grpMapDesc.aggType = Aggregations.AggregatorType.HASH;
    
    MastiffMapReduce.GroupByReduceSideDesc grpReduceDesc = new MastiffMapReduce.GroupByReduceSideDesc();
    // The reduce side reuses the map side's column arrays and functions and takes its types from
    // FlowCatalog by the same cluster indices, so changing grpCluster or aggCluster keeps both
    // sides in step.
    grpReduceDesc.grpProjections = grpMapDesc.grpCols;
    grpReduceDesc.grpTypes = ETLUtils.getSchema(FlowCatalog.flowClusterTypes[grpMapDesc.grpCluster]);
    grpReduceDesc.aggProjections = grpMapDesc.aggCols;
    grpReduceDesc.aggTypes = ETLUtils.getSchema(FlowCatalog.flowClusterTypes[grpMapDesc.aggCluster]);
    grpReduceDesc.aggFuncs = grpMapDesc.aggFuncs;
    
    MastiffMapReduce.setGroupByMapSideDesc(conf, grpMapDesc);
    MastiffMapReduce.setGroupByReduceSideDesc(conf, grpReduceDesc);
    MastiffMapReduce.setGroupByKeyEvaluator(conf, Query1ExpressionEvaluator.class);
    
    // set predicate operator
    MastiffMapReduce.PredicateDesc predicateDesc = new MastiffMapReduce.PredicateDesc();
    // The arrays are indexed by predicate cluster: cluster 0 gets one condition, column 3 >
    // predicate, and the IntWritable object itself is stored as the constant.
    predicateDesc.predicateClusters = new int[] { 0 };
    predicateDesc.predicateCols = new int[][] { { 3 }  };
    predicateDesc.predicateTypes = new Predicate.Type[][] { { Predicate.Type.GT } };
    predicateDesc.predicateConstants = new Object[][] { { predicate } };
    MastiffMapReduce.setPredicateDesc(conf, FlowCatalog.flowTableDesc, predicateDesc);
      
    // set output format
    // the keys are rows
    conf.setOutputKeyClass(Text.class);
    // the values are rows
    conf.setOutputValueClass(Text.class);
    
    // Map output uses MastiffKey and BytesWritable, while the reducer's final output is Text/Text
    // for TextOutputFormat, so the two pairs of classes are set separately.
    conf.setMapOutputKeyClass(MastiffKey.class);
    conf.setMapOutputValueClass(BytesWritable.class);
    
    // set mapper and reducer
    conf.setMapperClass(MastiffMapReduce.DummyMapper.class);
    conf.setReducerClass(MastiffMapReduce.GroupByMergeReducer.class);
        
    // set input and output format
    conf.setInputFormat(SegmentInputFormat.class);
    conf.setOutputFormat(TextOutputFormat.class);
    
    JobClient.runJob(conf);
    return 0;
  }
  
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new Query1(), args);
    System.exit(res);
  }
}
