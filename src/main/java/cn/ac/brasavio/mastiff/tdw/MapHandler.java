/*
 * Contract for handlers configured from a Hadoop Configuration and given rows one at a time.
 */
package cn.ac.brasavio.mastiff.tdw;

import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import org.apache.hadoop.conf.Configuration;

public interface MapHandler {
	public void configure(Configuration conf);
	public void process(Row row);
}
