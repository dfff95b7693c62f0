/*
 * Builds a Hadoop job for a query. Subclasses supply the mapper, combiner, reducer and usage text.
 * job wires in the emit key and value types for map output, text lines for final output, the
 * name-based partitioner and the reporting output format. A shared option set covers blocking, a
 * job ID, the AST and comments map locations, and profiling; parseArgs reads it and, on bad input,
 * prints help and ends the process.
 */
package boa.runtime;

import boa.io.BoaOutputCommitter;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;

public abstract class BoaRunner extends Configured implements Tool {
	/**
	 * Filled once in the static block and shared by every runner through getOptions.
	 */
	private static final Options options = new Options();

	static {
		options.addOption("block", false, "wait for the job, printing its progress");
		options.addOption("job", true, "the job ID");
		options.addOption("ast", true, "the AST map (default <inputDir>/ast)");
		options.addOption("comments", true, "the comments map");
		options.addOption("profile", false, "profile a map task");
	}

	public static Options getOptions() {
		return options;
	}

	public Job job(final Path[] in, final Path out) throws IOException {
		final Job job = Job.getInstance(getConf());

		FileInputFormat.setInputPaths(job, in);
		FileOutputFormat.setOutputPath(job, out);
		job.setMapOutputKeyClass(EmitKey.class);
		job.setMapOutputValueClass(EmitValue.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setPartitionerClass(BoaPartitioner.class);
		// Only the classes of the returned instances are kept; Hadoop creates its own instances of
		// them.
		job.setMapperClass(getMapper().getClass());
		job.setCombinerClass(getCombiner().getClass());
		job.setReducerClass(getReducer().getClass());
		job.setOutputFormatClass(BoaOutputCommitter.OutputFormat.class);

		return job;
	}

	protected CommandLine parseArgs(final String[] args, final String usage) {
		try {
			return new DefaultParser().parse(options, args);
		} catch (final ParseException e) {
			System.err.println(e.getMessage());
			printHelp(usage);
			// Not reached in practice, because printHelp exits the process first.
			return null;
		}
	}

	protected void printHelp(final String usage) {
		// The usage line starts with the concrete runner's class name.
		new HelpFormatter().printHelp(getClass().getName() + " [options] " + usage, options);
		System.exit(1);
	}

	public abstract String getUsage();

	@SuppressWarnings("rawtypes")
	public abstract Mapper getMapper();

	public abstract BoaCombiner getCombiner();

	public abstract BoaReducer getReducer();
}
