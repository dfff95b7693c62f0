/*
 * Runs an end-to-end query over a small set of projects written to a temporary folder and checks
 * its output. It also checks that a record which is not a project makes the run fail and records
 * the parse exception, and that getSnapshot replays revisions in order. Projects go into a
 * sequence file, and syntax trees go into a MapFile named ast beside it; both are keyed by
 * strings.
 */
package boa;

import static org.junit.Assert.assertEquals;

import boa.functions.BoaIntrinsics;
import boa.io.BoaOutputCommitter;
import boa.types.Ast;
import boa.types.Code;
import boa.types.Diff;
import boa.types.Toplevel;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryTest {
	// example/: the sampling visits projects 100 and 101, not 1
	private static final Map<String, String> PROJECTS = Map.of(
			"1", "project_url: 'c' code_repositories { revisions { files { name: 'D.java' key: 'd1' } } }",
			"100", "project_url: 'a' code_repositories {"
					+ " revisions { files { name: 'A.java' key: 'a1' } files { name: 'B.java' key: 'b1' } }"
					+ " revisions { files { name: 'A.java' change: MODIFIED key: 'a2' } files { name: 'B.java' change: DELETED } } }",
			"101", "project_url: 'b' code_repositories { revisions { files { name: 'C.java' key: 'c1' } } }");

	/**
	 * Keys match the file key fields in the projects above, which getast uses for lookup.
	 */
	private static final Map<String, String> ASTS = Map.of(
			"a1", "declarations { kind: CLASS }",
			"a2", "declarations { kind: CLASS methods { statements { statements {} statements {} } } methods { statements {} }"
					+ " nested_declarations { kind: INTERFACE methods {} } nested_declarations { kind: CLASS methods { statements {} } } }",
			"b1", "declarations { kind: CLASS }",
			"c1", "declarations { kind: CLASS methods { statements {} statements {} } }",
			"d1", "declarations { kind: CLASS }");

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private File write(final Map<String, byte[]> projects) throws IOException {
		final File dir = folder.newFolder();
		final Configuration conf = new Configuration();
		try (SequenceFile.Writer out = SequenceFile.createWriter(conf, SequenceFile.Writer.file(new Path(dir.getPath(), "projects.seq")),
				SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(BytesWritable.class))) {
			for (final Map.Entry<String, byte[]> project : projects.entrySet())
				out.append(new Text(project.getKey()), new BytesWritable(project.getValue()));
		}
		try (MapFile.Writer out = new MapFile.Writer(conf, new Path(dir.getPath(), "ast"),
				MapFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(BytesWritable.class))) {
			// MapFile requires keys appended in sorted order, hence the TreeMap copy.
			for (final Map.Entry<String, String> ast : new TreeMap<String, String>(ASTS).entrySet())
				out.append(new Text(ast.getKey()), new BytesWritable(TextFormat.parse(ast.getValue(), Ast.ASTRoot.class).toByteArray()));
		}
		return dir;
	}

	private int run(final File in) throws Exception {
		return ToolRunner.run(new Query(), new String[] { "-block", in.getPath(), folder.getRoot() + "/out" });
	}

	@Test
	public void countsLatestSnapshotAndTrains() throws Exception {
		final Map<String, byte[]> projects = new HashMap<String, byte[]>();
		for (final Map.Entry<String, String> project : PROJECTS.entrySet())
			projects.put(project.getKey(), TextFormat.parse(project.getValue(), Toplevel.Project.class).toByteArray());
		final File out = new File(folder.getRoot(), "out");

		assertEquals(0, run(write(projects)));
		// Project a's only file after B.java's deletion is A.java at a2: two classes besides the
		// interface, four methods, and five statements (three under the first method, one under
		// each of the others). Project b's c1 has one class, one method and two statements.
		assertEquals(List.of("collect[a][2][4] = 5", "collect[b][1][1] = 2", "collect[c][0][0] = 0"),
				Files.readAllLines(new File(out, "part-r-00000").toPath()));
		// statements = -1/6 + 2.5 * classes fits (0, 0), (1, 2) and (2, 5) best
		final String[] train = Files.readAllLines(new File(out, "part-r-00001").toPath()).get(0).split("[\\[\\], ]+");
		assertEquals("train", train[0]);
		// With x = 0, 1, 2 and y = 0, 2, 5, the slope is 5/2, and the intercept is mean y 7/3
		// minus 2.5 times mean x 1, which is -1/6.
		assertEquals(-1.0 / 6, Double.parseDouble(train[2]), 1e-9);
		assertEquals(2.5, Double.parseDouble(train[3]), 1e-9);
	}

	@Test
	public void failsOnRecordThatIsNotAProject() throws Exception {
		// A lone 0xff byte cannot be parsed as a project, so the run is expected to fail with
		// status 1.
		assertEquals(1, run(write(Map.of("1", new byte[] { (byte) 0xff }))));
		assertEquals(InvalidProtocolBufferException.class, BoaOutputCommitter.lastSeenEx.getClass());
	}

	@Test
	public void snapshotReplaysChangesInOrder() throws Exception {
		final Diff.ChangedFile[] snapshot = BoaIntrinsics.getSnapshot(TextFormat.parse(
				"revisions { files { name: 'A' key: 'a1' } files { name: 'B' key: 'b1' } }"
				+ " revisions { files { name: 'A' change: DELETED } files { name: 'B' change: MODIFIED key: 'b2' } }"
				+ " revisions { files { name: 'A' key: 'a3' } }", Code.CodeRepository.class));

		// A is deleted and then re-added, so it moves after B; B's change replaces b1 with b2 in
		// place.
		assertEquals(List.of("b2", "a3"), Arrays.stream(snapshot).map(Diff.ChangedFile::getKey).toList());
	}
}
