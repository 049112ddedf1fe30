/*
 * Writes each row as one line of text: every column value, separated by single spaces, is sent to
 * the inherited output collector under a NullWritable key.
 */
package cn.ac.brasavio.mastiff.operators;

import cn.ac.brasavio.mastiff.hive.serde.lazy.Row;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;

public class TextFileSinkOperator extends FileSinkOperator {
	
	Text outputValue = new Text();

	public TextFileSinkOperator() {
		super();
	}

	@Override
	public void sink(Row row) throws IOException {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < row.size(); i++) {
			sb.append(row.getValue(i)).append(' ');
		}
		// Drops the trailing space after the last value, so a, b, c becomes "a b c"; a row with no
		// values leaves an empty builder and this call throws.
		sb.deleteCharAt(sb.length()-1);
		outputValue.set(sb.toString());
		this.output.collect(NullWritable.get(), outputValue);
	}

	@Override
	public void close() throws IOException {

	}

}
