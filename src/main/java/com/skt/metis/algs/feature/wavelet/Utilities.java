package com.skt.metis.algs.feature.wavelet;

import java.util.Arrays;

/**
 * Array helpers shared by the forward and inverse transforms.
 */
class Utilities {

	/**
	 * Full convolution: the result has signal.length + filter.length - 1 samples.
	 */
	static double[] convolve(double[] signal, double[] filter) {
		double[] res = new double[signal.length + filter.length - 1];
		for (int i = 0; i < signal.length; i++) {
			for (int j = 0; j < filter.length; j++) {
				res[i + j] += signal[i] * filter[j];
			}
		}
		return res;
	}

	/**
	 * Keeps the odd-indexed samples: [a b c d] gives [b d].
	 */
	static double[] downsample(double[] signal) {
		double[] res = new double[signal.length / 2];
		for (int i = 0; i < res.length; i++) {
			res[i] = signal[2 * i + 1];
		}
		return res;
	}

	/**
	 * Puts a zero before every sample: [a b c] gives [0 a 0 b 0 c], the inverse of downsample.
	 */
	static double[] upsample(double[] signal) {
		double[] res = new double[2 * signal.length];
		for (int i = 0; i < signal.length; i++) {
			res[2 * i + 1] = signal[i];
		}
		return res;
	}

	static double[][] deepCopyOf(double[][] array) {
		double[][] res = new double[array.length][];
		for (int i = 0; i < array.length; i++) {
			res[i] = Arrays.copyOf(array[i], array[i].length);
		}
		return res;
	}
}
