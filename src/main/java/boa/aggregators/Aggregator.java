/*
 * Base for per-key aggregation in the reducer: start stores the key and output context, aggregate
 * takes each value for that key in turn, and finish may emit a result after the last value.
 */
package boa.aggregators;

import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;

public abstract class Aggregator {
	private EmitKey key;
	private TaskInputOutputContext<?, ?, Text, NullWritable> context;

	public void start(final EmitKey key, final TaskInputOutputContext<?, ?, Text, NullWritable> context) {
		this.key = key;
		this.context = context;
	}

	public abstract void aggregate(final EmitValue value) throws IOException, InterruptedException;

	public void finish() throws IOException, InterruptedException {
	}

	/**
	 * Needs start to have run first, since it uses the stored key and context; a key printing as
	 * "x" with value "5" becomes the output line "x = 5".
	 */
	protected void collect(final String value) throws IOException, InterruptedException {
		context.write(new Text(key + " = " + value), NullWritable.get());
	}
}
