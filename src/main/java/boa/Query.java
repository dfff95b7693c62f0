/*
 * Runs a Hadoop MapReduce job over the project records stored in projects.seq under the input
 * directory. For each project, the mapper may walk the files of the repository snapshot, counting
 * class declarations, method entries and statements. It then emits one "collect" entry keyed by
 * project URL, class count and method count, plus a "train" pair of classes and statements. The
 * reducer feeds these into a collection aggregator and a linear regression aggregator. run parses
 * options, configures and submits the job, and can then poll until it finishes.
 */
package boa;

import boa.aggregators.CollectionAggregator;
import boa.aggregators.ml.LinearRegressionAggregator;
import boa.functions.BoaAstIntrinsics;
import boa.functions.BoaIntrinsics;
import boa.functions.BoaMathIntrinsics;
import boa.io.BoaOutputCommitter;
import boa.io.EmitKey;
import boa.io.EmitValue;
import boa.runtime.BoaAbstractVisitor;
import boa.runtime.BoaCombiner;
import boa.runtime.BoaMapper;
import boa.runtime.BoaPartitioner;
import boa.runtime.BoaReducer;
import boa.runtime.BoaRunner;
import boa.runtime.Tuple;
import boa.types.Ast;
import boa.types.Code;
import boa.types.Diff;
import boa.types.Toplevel;

import com.google.protobuf.CodedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.util.ToolRunner;

public class Query extends BoaRunner {
	static {
		// Adds the -s/--splitsize option to the shared option set when the class loads, so
		// parseArgs in run can accept it.
		final Options options = getOptions();

		OptionBuilder.withLongOpt("splitsize");
		OptionBuilder.withDescription("split size in BYTES");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("BYTES");
		options.addOption(OptionBuilder.create("s"));
	}
	
	/** {@inheritDoc} */
	@Override
	public Job job(final Path[] in, final Path out) throws IOException {
		// The base job from BoaRunner is reused; only the name, mapper, reducer and map-output
		// compression codec are changed here.
		final Job baseJob = super.job(in, out);
		
		baseJob.setJobName("Query: " + out);
		baseJob.setJarByClass(QueryBoaMapper.class);
		baseJob.setMapperClass(QueryBoaMapper.class);
		baseJob.getConfiguration().setClass("mapred.map.output.compression.codec",
				DefaultCodec.class,
				CompressionCodec.class);
		baseJob.setReducerClass(QueryBoaReducer.class);

		return baseJob;
	}

	public static void main(final String[] args) throws Exception {
		ToolRunner.run(new Query(), args);
	}

	/** {@inheritDoc} */
	@Override
	public int run(final String[] allArgs) throws Exception {
		final CommandLine line = parseArgs(allArgs, getUsage());
		final String[] args = line.getArgs();

		if (args.length != 2) {
			System.err.println("Not enough arguments. Must give input directory and output directory.");
			printHelp(getUsage());
		}

		final int jobId;
		if (line.hasOption("job"))
			jobId = Integer.parseInt(line.getOptionValue("job"));
		else
			jobId = 0;
		
		// Only the projects.seq file under the first argument is read, but the whole directory is
		// also passed on as boa.input.dir.
		final Job job = job(new Path[] { new Path(args[0] + "/projects.seq") }, new Path(args[1]));
		final Configuration conf = job.getConfiguration();

		conf.set("boa.input.dir", args[0]);

		if (line.hasOption("ast"))
			conf.set("boa.ast.dir", line.getOptionValue("ast"));
		
		if (line.hasOption("comments"))
			conf.set("boa.comments.dir", line.getOptionValue("comments"));

		// The value is parsed as an int, so a size above Integer.MAX_VALUE throws
		// NumberFormatException. Without the option, the default is 10 * 1024 * 1024 = 10485760
		// bytes.
		if (line.hasOption("splitsize"))
			conf.setInt("mapred.max.split.size", Integer.parseInt(line.getOptionValue("splitsize")));
		else
			conf.setInt("mapred.max.split.size", 10 * 1024 * 1024);

		if (line.hasOption("profile")) {
			conf.setBoolean("mapred.task.profile", true);
			conf.set("mapred.task.profile.maps", "1");
			conf.set("mapred.task.profile.reduces", "0");
			conf.set("mapred.task.profile.params",
					"-agentlib:hprof=cpu=times,heap=sites,force=n,verbose=n,file=%s");
		}

		job.setInputFormatClass(SequenceFileInputFormat.class);
		job.setNumReduceTasks(2);
			
		// A job id is recorded only when it is positive. After submission the same id is linked to
		// Hadoop's own job id for the output committer.
		if (jobId > 0)
			conf.setInt("boa.hadoop.jobid", jobId);

		job.submit();
		
		if (jobId > 0)
			BoaOutputCommitter.setJobID(job.getJobID().toString(), jobId);
		
		System.err.println("Job ID: " + job.getJobID().toString());

		// With -block, progress is polled every 500 ms and a phase is printed only when its value
		// changes. The exit code is 0 on success and 1 on failure. Without it, run returns 0 as
		// soon as the job is submitted.
		if (line.hasOption("block")) {
			double setup = -1;
			double map = -1;
			double reduce = -1;
	
			while (!job.isComplete()) {
				final double setupprogress = job.setupProgress();
				final double mapprogress = job.mapProgress();
				final double reduceprogress = job.reduceProgress();
	
				if (setupprogress != setup) {
					setup = setupprogress;
					System.err.println("SETUP : " + (setup * 100) + "%");
				}
	
				if (mapprogress != map) {
					map = mapprogress;
					System.err.println("MAP   : " + (map * 100) + "%");
				}
	
				if (reduceprogress != reduce) {
					reduce = reduceprogress;
					System.err.println("REDUCE: " + (reduce * 100) + "%");
				}
	
				try {
					Thread.sleep(500);
				} catch (final Exception e) { }
			}
	
			System.err.println("JOB FINISHED: " + (job.isSuccessful() ? "Success" : "Failed"));
	
			return job.isSuccessful() ? 0 : 1;
		} else {
			return 0;
		}
	}

	@Override
	public String getUsage() {
		return "<inputDir> <outputDir>";
	}

	static class QueryBoaMapper extends BoaMapper {
		static {
			// The same variable names are set in the mapper, combiner and reducer static blocks,
			// so they are in place whichever of the three classes is loaded.
			BoaPartitioner.setVariableNames(new String[] { "collect", "train" });
		}

		/**
		 * Two-field tuple of Longs. Its copy constructors box each value into a new Long.
		 */
		private class QueryTuple implements Tuple, Serializable {
			Long f0;
			Long f1;

			QueryTuple() { }
			QueryTuple(final Long f0, final Long f1) {
				this.f0 = new Long(f0);
				this.f1 = new Long(f1);
			}

			QueryTuple(final QueryTuple that) {
				this.f0 = new Long(that.f0);
				this.f1 = new Long(that.f1);
			}

			@Override
			public QueryTuple clone() {
				return new QueryTuple(this);
			}

			@Override
			public String toString() {
				// result starts as "{" of length 1, so the first check adds no comma and the
				// second does. For example, f0=1 and f1=2 give "{ f0 = 1, f1 = 2 }".
				String result = "{";
				if (result.length() > 1)
					result += ",";
				result += " f0 = " + f0;
				if (result.length() > 1)
					result += ",";
				result += " f1 = " + f1;
				result += " }";
				return result;
			}

			public byte[] serialize(final Object obj) throws IOException {
				final ByteArrayOutputStream bout = new ByteArrayOutputStream();
				final ObjectOutputStream out = new ObjectOutputStream(bout);
				out.writeObject(obj);
				out.close();
				return bout.toByteArray();
			}

			public String[] getValues() {
				return new String[] {
					String.valueOf(f0), String.valueOf(f1)
				};
			}

			public String[] getFieldNames() {
				return new String[] { "___f0", "___f1" };
			}

			/**
			 * Names other than ___f0 and ___f1 yield the string "empty", not null.
			 */
			public Object getValue(String name) {
				if (name.equals("___f0"))
					return f0;
				else if (name.equals("___f1"))
					return f1;
				else
					return "empty";
			}
		}

		/**
		 * Per-record state that map resets before each project is walked.
		 */
		Toplevel.Project project;
		String filename;
		long totalMethods;
		long totalClasses;
		long totalLoc;
		private interface LocCounter { Long invoke(Ast.ASTRoot ast) throws Exception; }
		LocCounter lloc;

		@Override
		protected void map(final Text key, final BytesWritable value, final Context context) throws IOException {
			try {
			// Reseeds the shared random from a fixed constant plus the key's hash, so draws based
			// on it repeat for the same project key on every run.
			BoaMathIntrinsics.random = new Random(1074762297 + key.hashCode());
			project = Toplevel.Project.parseFrom(
					CodedInputStream.newInstance(value.getBytes(), 0, value.getLength()));

			filename = null;
			totalMethods = 0;
			totalClasses = 0;
			totalLoc = 0;

			// counts the statements in an AST
			this.lloc = new LocCounter() {
				long count;

				@Override
				public Long invoke(Ast.ASTRoot node) throws Exception {
					count = 0;
					new BoaAbstractVisitor() {
						@Override protected boolean preVisit(final Ast.Statement node) throws Exception {

							count++;

							return true;

						}
					}.visit(node);
					return count;
				}
			};

			// Projects are walked only when rand() exceeds 0.8. The others still reach both writes
			// below with all counters at zero, e.g. key "[url][0][0]" with value 0 and train pair
			// {0, 0}.
			if (BoaMathIntrinsics.rand() > 0.8) {
				new BoaAbstractVisitor() {
					Diff.ChangedFile[] snapshot;

					@Override protected boolean preVisit(final Code.CodeRepository node) throws Exception {

						// Visits only the non-null changed files of the snapshot. Returning false
						// stops the default traversal of the repository's other children.
						this.snapshot = BoaIntrinsics.getSnapshot(node);
						for(int i = 0; i < snapshot.length; i++) {
							if(snapshot[i] != null) {
								visit(snapshot[i]);
							}
						}

						return false;

					}
					@Override protected boolean preVisit(final Ast.Declaration node) throws Exception {
						// Only declarations of kind CLASS raise totalClasses, but non-null method
						// entries are counted for every declaration kind. Returning true lets
						// nested declarations be counted too.
						if( Ast.TypeKind.CLASS.equals(node.getKind()) ) {
							totalClasses++;
						}
						for(int i = 0; i < node.getMethodsList().size(); i++) {
							if(node.getMethodsList().get(i) != null) {
								totalMethods++;
							}
						}

						return true;

					}
					@Override protected boolean preVisit(final Ast.ASTRoot node) throws Exception {

						totalLoc += lloc.invoke(node);

						return true;

					}
				}.visit(project);
			}
			
			// The "collect" and "train" names must match the aggregator keys registered in
			// QueryBoaReducer.
			context.write(new EmitKey("[" + this.project.getProjectUrl() + "][" + this.totalClasses + "][" + this.totalMethods + "]","collect"),new EmitValue(totalLoc));

			// Each project contributes one (classes, statements) sample to the regression
			// aggregator.
			context.write(new EmitKey("train"),new EmitValue(new long[] {this.totalClasses, this.totalLoc}));

			} catch (final Throwable e) {
				// Any failure is logged and stored in BoaOutputCommitter.lastSeenEx, then rethrown
				// as an IOException that names the failing key.
				LOG.error(e.getClass().getName() + " caught", e);
				BoaOutputCommitter.lastSeenEx = e;
				throw new IOException("map failure for key '" + key.toString() + "'", e);
			}
		}

		@Override
		protected void setup(final Context context) throws IOException, InterruptedException {
			// AST intrinsics are set up before the base mapper setup, and cleaned up before the
			// base cleanup.
			BoaAstIntrinsics.setup(context);
			super.setup(context);
		}

		@Override
		protected void cleanup(final Context context) throws IOException, InterruptedException {
			BoaAstIntrinsics.cleanup(context);
			super.cleanup(context);
		}
	}

	static class QueryBoaCombiner extends BoaCombiner {
		static {
			BoaPartitioner.setVariableNames(new String[] { "collect", "train" });
		}

		public QueryBoaCombiner() {
		}
	}

	static class QueryBoaReducer extends BoaReducer {
		static {
			BoaPartitioner.setVariableNames(new String[] { "collect", "train" });
		}

		public QueryBoaReducer() {
			// One aggregator per emitted variable name: "collect" gathers the entries, and "train"
			// fits a linear regression over the (classes, statements) pairs.
			aggregators.put("collect", new CollectionAggregator());
			aggregators.put("train", new LinearRegressionAggregator());
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Mapper getMapper() {
		// Factory methods give BoaRunner a fresh mapper, combiner or reducer instance on each
		// call.
		return new QueryBoaMapper();
	}

	/** {@inheritDoc} */
	@Override
	public BoaCombiner getCombiner() {
		return new QueryBoaCombiner();
	}

	/** {@inheritDoc} */
	@Override
	public BoaReducer getReducer() {
		return new QueryBoaReducer();
	}
}
