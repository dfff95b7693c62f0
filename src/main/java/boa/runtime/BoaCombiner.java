/*
 * Base type for combiners, whose input and output are both emit keys and values.
 */
package boa.runtime;

import boa.io.EmitKey;
import boa.io.EmitValue;

import org.apache.hadoop.mapreduce.Reducer;

public abstract class BoaCombiner extends Reducer<EmitKey, EmitValue, EmitKey, EmitValue> {
}
