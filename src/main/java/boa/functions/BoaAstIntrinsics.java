/*
 * Fetches the stored syntax tree of a changed file from a Hadoop MapFile, looked up by the file's
 * key. The reader is a static shared by all callers: setup opens it, getast reads from it, and
 * cleanup closes it, so setup must run before any lookup.
 */
package boa.functions;

import boa.types.Ast;
import boa.types.Diff;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class BoaAstIntrinsics {
	private static MapFile.Reader map;

	public static void setup(final TaskAttemptContext context) throws IOException {
		final Configuration conf = context.getConfiguration();
		// Uses boa.ast.dir when it is set, otherwise the ast directory under boa.input.dir.
		map = new MapFile.Reader(new Path(conf.get("boa.ast.dir", conf.get("boa.input.dir") + "/ast")), conf);
	}

	public static Ast.ASTRoot getast(final Diff.ChangedFile file) throws IOException {
		final BytesWritable value = new BytesWritable();
		// A key that is absent from the map yields an empty tree instead of an error.
		if (map.get(new Text(file.getKey()), value) == null)
			return Ast.ASTRoot.getDefaultInstance();
		return Ast.ASTRoot.parseFrom(value.copyBytes());
	}

	public static void cleanup(final TaskAttemptContext context) throws IOException {
		map.close();
	}
}
