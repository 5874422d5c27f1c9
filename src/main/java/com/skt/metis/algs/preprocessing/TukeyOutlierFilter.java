package com.skt.metis.algs.preprocessing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The lowest and highest data values that are not suspected outliers, and then add
 * and subtract 1.5x the IQR from the 1st and 3rd quartiles, respectively, you
 * find the actual minimum and maximum "valid" data points. After calculating the
 * IQR, subtract 1.5(IQR) from Q1 and add 1.5(IQR) to Q3, to find the largest and
 * smallest data points that aren't suspicious.
 */
public class TukeyOutlierFilter {

	// 25 and 75% quartiles
	private static final int ONE_QUARTER = 25;
	private static final int THREE_QUARTERS = 75;

	/**
	 * Returns indices of sequences whose length lies outside [Q1 - scale*IQR, Q3 + scale*IQR];
	 * lengths exactly on a bound are kept.
	 */
	public static List<Integer> getOutliersIndex(double[][] sequences, double scale) {
		int q1 = 0;
		int q3 = 0;
		int iqr = 0;

		double min = 0.0;
		double max = 0.0;

		int lengthOfSequences = sequences.length;
		List<Integer> outliersIndex = new ArrayList<>();

		// With two lengths the 75% position would round to index 2, past the end, so fewer than
		// three returns an empty, unmodifiable list.
		if (lengthOfSequences < 3) {
			return Collections.emptyList();
		}

		int[] lengths = new int[lengthOfSequences];

		for (int i = 0; i < lengthOfSequences; i++) {
			lengths[i] = sequences[i].length;
		}

		// Quartiles are picked by position, so lengths must be ascending first.
		Arrays.sort(lengths);

		q1 = quartile(lengths, ONE_QUARTER);
		q3 = quartile(lengths, THREE_QUARTERS);
		iqr = q3 - q1;

		min = q1 - (scale * iqr);
		max = q3 + (scale * iqr);

		for (int k = 0; k < sequences.length; k++) {
			if (sequences[k].length < min || sequences[k].length > max) {
				outliersIndex.add(k);
			}
		}

		return outliersIndex;
	}

	private static int quartile(int[] lengths, double percentage) {
		// Index is round(n * p / 100); for n = 4, 25% gives 1 and 75% gives 3.
		return lengths[(int) Math.round(lengths.length * percentage / 100)];
	}
}
