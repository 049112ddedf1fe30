/*
 * Turns each row into one space-separated text line and writes it through a RecordWriter supplied
 * to the constructor; close hands the writer the inherited reporter, or Reporter.NULL when that is
 * null.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;

public class TextFileSinkOperator2 extends FileSinkOperator {
	
	Text outputValue = new Text();
	RecordWriter writer;

	public TextFileSinkOperator2(RecordWriter writer) {
		super();
		this.writer = writer;
	}

	@Override
	public void sink(Row row) throws IOException {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < row.size(); i++) {
			sb.append(row.getValue(i)).append(' ');
		}
		// Removes the final separator, so values 1 and 2 become "1 2".
		sb.deleteCharAt(sb.length()-1);
		outputValue.set(sb.toString());
		this.writer.write(NullWritable.get(), outputValue);
	}

	@Override
	public void close() throws IOException {
		// Closing the writer here is what releases it, since sink never does.
		this.writer.close(reporter == null ? Reporter.NULL : reporter);
	}

}
