/*
 * Map output value holding an array of longs, written as its length followed by each element.
 */
package boa.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.Writable;

public class EmitValue implements Writable {
	private long[] data;

	EmitValue() { }

	public EmitValue(final long data) {
		// A single number is stored as a one-element array.
		this(new long[] { data });
	}

	public EmitValue(final long[] data) {
		this.data = data;
	}

	public long[] getData() {
		return data;
	}

	@Override
	public void write(final DataOutput out) throws IOException {
		out.writeInt(data.length);
		for (final long d : data)
			out.writeLong(d);
	}

	@Override
	public void readFields(final DataInput in) throws IOException {
		// a new array each time: the reducer reuses this object, aggregators keep the data
		data = new long[in.readInt()];
		for (int i = 0; i < data.length; i++)
			data[i] = in.readLong();
	}

	@Override
	public String toString() {
		// A single element prints bare, as in "5"; any other length prints in brackets, as in "[1,
		// 2]".
		return data.length == 1 ? String.valueOf(data[0]) : Arrays.toString(data);
	}
}
