/*
 * A record reader for the NORMAL shooter type that hands all reading to a shooter. The constructor
 * loads the class named by mastiff.query.shooter, creates and configures it with the job through
 * ReflectionUtils, and initializes it on the split. next, getPos, getProgress and close then pass
 * straight through to that shooter. Keys are MastiffKey and values BytesWritable.
 */
package cn.ac.brasavio.mastiff.io.segmentfile;

import cn.ac.brasavio.mastiff.operators.MastiffKey;
import cn.ac.brasavio.mastiff.operators.MastiffShooter;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.StringUtils;

public class SegmentRecordReader <K extends MastiffKey, V extends BytesWritable> implements RecordReader<K , V>{
	static final Log LOG = LogFactory.getLog(SegmentRecordReader.class);
	MastiffShooter shooter;
    public SegmentRecordReader(InputSplit split,JobConf job, Reporter reporter) throws IOException {
    	try {
            // Instantiate the shooter class named in the JobConf
		    Class<?> cls = job.getClassByName(job.get("mastiff.query.shooter"));
			shooter = (MastiffShooter) ReflectionUtils.newInstance(cls, job);
	        shooter.initShooter(split, job, reporter);
		} catch (ClassNotFoundException e) {
			LOG.error(StringUtils.stringifyException(e));
			throw new IOException(e);
		}
	}
	
	@Override
	public void close() throws IOException {
		if(shooter != null)
			shooter.close();
	}
	@SuppressWarnings("unchecked")
	@Override
	public K createKey() {
		// Each call returns a new empty object, which the shooter fills on each next call.
		return (K)new MastiffKey();
	}

	@SuppressWarnings("unchecked")
	@Override
	public V createValue() {
		return (V)new BytesWritable();
	}
	
	@Override
	public long getPos() throws IOException {
		return shooter.getPos();
	}
	@Override
	public float getProgress() throws IOException {
		return shooter.getProgress();
	}

	@Override
	public boolean next(K key, V value) throws IOException {
		return shooter.next(key, value);
	}
}
