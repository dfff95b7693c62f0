/*
 * Extends Hadoop's file output committer so that committing or aborting a job also prints a
 * one-line outcome to standard error. The nested OutputFormat installs this committer for text
 * output. setJobID maps a Hadoop job ID to a numeric ID that appears in the message, and
 * lastSeenEx is a shared slot whose current value is appended to failure messages.
 */
package boa.io;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class BoaOutputCommitter extends FileOutputCommitter {
	/**
	 * Nothing here assigns it, so abortJob prints whatever it holds at that moment, null included.
	 */
	public static Throwable lastSeenEx;
	/**
	 * Static, so IDs registered in this JVM are visible to every committer instance.
	 */
	private static final Map<String, String> jobIds = new HashMap<String, String>();

	public static class OutputFormat extends TextOutputFormat<Text, NullWritable> {
		@Override
		public synchronized OutputCommitter getOutputCommitter(final TaskAttemptContext context) throws IOException {
			return new BoaOutputCommitter(getOutputPath(context), context);
		}
	}

	public BoaOutputCommitter(final Path output, final TaskAttemptContext context) throws IOException {
		super(output, context);
	}

	public static void setJobID(final String hadoopJobId, final int jobId) {
		jobIds.put(hadoopJobId, String.valueOf(jobId));
	}

	@Override
	public void commitJob(final JobContext context) throws IOException {
		super.commitJob(context);
		report(context, "succeeded");
	}

	@Override
	public void abortJob(final JobContext context, final JobStatus.State runState) throws IOException {
		super.abortJob(context, runState);
		report(context, "failed: " + lastSeenEx);
	}

	private void report(final JobContext context, final String outcome) {
		final String id = context.getJobID().toString();
		// Falls back to the Hadoop job ID when setJobID was never called for it; after
		// setJobID(id, 7), a commit prints "Job 7 succeeded".
		System.err.println("Job " + jobIds.getOrDefault(id, id) + " " + outcome);
	}
}
