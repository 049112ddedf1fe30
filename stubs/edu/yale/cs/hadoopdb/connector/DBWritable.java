/*
 * Stand-in: HadoopDB's DBWritable, the record a database row is read into. No served package
 * holds it; Hadoop's own interface has exactly the two members the hadoopdb programs implement.
 */
package edu.yale.cs.hadoopdb.connector;

@SuppressWarnings("deprecation")
public interface DBWritable extends org.apache.hadoop.mapred.lib.db.DBWritable {
}
