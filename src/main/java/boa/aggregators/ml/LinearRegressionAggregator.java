/*
 * Fits an ordinary least squares linear model to all values received for one key. Each value is
 * buffered as a row, and finish uses the row's last element as the response and the earlier
 * elements as predictors. It then emits the estimated coefficients as one bracketed list,
 * intercept first, followed by one slope per predictor.
 */
package boa.aggregators.ml;

import boa.aggregators.Aggregator;
import boa.io.EmitValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

public class LinearRegressionAggregator extends Aggregator {
	private final List<long[]> rows = new ArrayList<long[]>();

	@Override
	public void aggregate(final EmitValue value) {
		rows.add(value.getData());
	}

	@Override
	public void finish() throws IOException, InterruptedException {
		final double[] y = new double[rows.size()];
		final double[][] x = new double[rows.size()][];
		for (int i = 0; i < y.length; i++) {
			final long[] row = rows.get(i);
			y[i] = row[row.length - 1];
			x[i] = new double[row.length - 1];
			for (int j = 0; j < x[i].length; j++)
				x[i][j] = row[j];
		}

		final OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
		regression.newSampleData(y, x);
		collect(Arrays.toString(regression.estimateRegressionParameters()));
		// Emptying the buffer lets the same instance serve the next key without mixing in earlier
		// rows.
		rows.clear();
	}
}
