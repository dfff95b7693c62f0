/*
 * Routes each key's values to the aggregator registered for the key's name, calling start, then
 * aggregate once per value, then finish.
 */
package boa.runtime;

import boa.aggregators.Aggregator;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public abstract class BoaReducer extends Reducer<EmitKey, EmitValue, Text, NullWritable> {
	/**
	 * Filled by subclasses. Each name maps to one instance that is reused for every key with that
	 * name, so an aggregator must not carry state from one key into the next.
	 */
	protected final Map<String, Aggregator> aggregators = new HashMap<String, Aggregator>();

	@Override
	protected void reduce(final EmitKey key, final Iterable<EmitValue> values, final Context context) throws IOException, InterruptedException {
		final Aggregator aggregator = aggregators.get(key.getName());

		aggregator.start(key, context);
		for (final EmitValue value : values)
			aggregator.aggregate(value);
		aggregator.finish();
	}
}
