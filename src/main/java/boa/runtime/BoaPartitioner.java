/*
 * Sends every key with the same name to one reducer, chosen by the name's position in a registered
 * list.
 */
package boa.runtime;

import boa.io.EmitKey;
import boa.io.EmitValue;

import java.util.Arrays;

import org.apache.hadoop.mapreduce.Partitioner;

public class BoaPartitioner extends Partitioner<EmitKey, EmitValue> {
	private static String[] names;

	public static void setVariableNames(final String[] names) {
		BoaPartitioner.names = names;
	}

	@Override
	public int getPartition(final EmitKey key, final EmitValue value, final int numPartitions) {
		// setVariableNames must run first; with names a, b and c and two partitions, c at index 2
		// goes to partition 0.
		return Arrays.asList(names).indexOf(key.getName()) % numPartitions;
	}
}
