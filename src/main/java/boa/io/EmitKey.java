/*
 * Map output key that pairs a name with a key string. It is written as two strings, key first and
 * then name, sorted by name and then by key, and printed as the name followed by the key.
 */
package boa.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class EmitKey implements WritableComparable<EmitKey> {
	private String key;
	private String name;

	/**
	 * Left empty for Hadoop to create instances that readFields then fills.
	 */
	EmitKey() { }

	public EmitKey(final String name) {
		// A bare name gets an empty key string, so the key prints as just the name.
		this("", name);
	}

	public EmitKey(final String key, final String name) {
		this.key = key;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public void write(final DataOutput out) throws IOException {
		Text.writeString(out, key);
		Text.writeString(out, name);
	}

	@Override
	public void readFields(final DataInput in) throws IOException {
		key = Text.readString(in);
		name = Text.readString(in);
	}

	@Override
	public int compareTo(final EmitKey that) {
		final int c = name.compareTo(that.name);
		return c != 0 ? c : key.compareTo(that.key);
	}

	@Override
	public String toString() {
		return name + key;
	}
}
