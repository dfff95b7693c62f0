/*
 * Emits each value as its own output line, without combining the values of a key.
 */
package boa.aggregators;

import boa.io.EmitValue;

import java.io.IOException;

public class CollectionAggregator extends Aggregator {
	@Override
	public void aggregate(final EmitValue value) throws IOException, InterruptedException {
		collect(value.toString());
	}
}
