/*
 * Defines the boundary extension rules that DWT and IDWT apply before convolving. Each constant's
 * extend returns a new array with the signal in the middle and extensionLength extra samples on
 * each side. The two helper methods give the padding length and the number of coefficients per
 * level for a wavelet. Periodization differs from the other modes in both helpers and builds on
 * PERIODIC for its extension.
 */
package com.skt.metis.algs.feature.wavelet;

import java.util.Arrays;

public enum SignalPadding {
	
	ZERO {
		@Override
		double[] extend(double[] signal, int extensionLength) {
			if (signal == null) {
				throw new NullPointerException("signal is null");
			}
			if (extensionLength < 0) {
				throw new IllegalArgumentException("negative extension length");
			}
			double[] res = new double[signal.length + 2 * extensionLength];
			Arrays.fill(res, 0);
			System.arraycopy(signal, 0, res, extensionLength, signal.length);
			return res;
		}
	},
	HALF_POINT_SYMMETRIC {
		@Override
		double[] extend(double[] signal, int extensionLength) {
			if (signal == null) {
				throw new NullPointerException("signal is null");
			}
			if (extensionLength < 0) {
				throw new IllegalArgumentException("negative extension length");
			}
			// Mirrors the signal including its edge samples. For example, [1,2,3] with extension 2
			// becomes [2,1,1,2,3,3,2].
			double[] res = new double[signal.length + 2 * extensionLength];
			System.arraycopy(signal, 0, res, extensionLength, signal.length);
			
			int leftBoundary = extensionLength;
			int rightBoundary = extensionLength + signal.length - 1;
			for (int i = 0; i < extensionLength; i++) {
				res[leftBoundary - 1 - i] = res[leftBoundary + i];
				res[rightBoundary + 1 + i] = res[rightBoundary - i];
			}
			return res;
		}
	},
	WHOLE_POINT_SYMMETRIC {
		@Override 
		double[] extend(double[] signal, int extensionLength) {
			if (signal == null) {
				throw new NullPointerException("signal is null");
			}
			if (extensionLength < 0) {
				throw new IllegalArgumentException("negative extension length");
			}
			// Mirrors the signal about its edge samples without repeating them. For example,
			// [1,2,3] with extension 2 becomes [3,2,1,2,3,2,1].
			double[] res = new double[signal.length + 2 * extensionLength];
			System.arraycopy(signal, 0, res, extensionLength, signal.length);
			
			int leftBoundary = extensionLength;
			int rightBoundary = extensionLength + signal.length - 1;
			for (int i = 0; i < extensionLength; i++) {
				res[leftBoundary - 1 - i] = res[leftBoundary + 1 + i];
				res[rightBoundary + 1 + i] = res[rightBoundary - 1 - i];
			}
			return res;
		}
	},
	PERIODIC {
		@Override
		double[] extend(double[] signal, int extensionLength) {
			if (signal == null) {
				throw new NullPointerException("signal is null");
			}
			if (extensionLength < 0) {
				throw new IllegalArgumentException("negative extension length");
			}
			double[] res = new double[signal.length + 2 * extensionLength];
			System.arraycopy(signal, 0, res, extensionLength, signal.length);
			
			// Full copies of the signal are placed on each side first, and then a partial copy
			// covers the remainder. For example, [1,2,3] with extension 4 gives one full copy and
			// a remainder of 1, producing [3,1,2,3,1,2,3,1,2,3,1]. An empty signal makes this
			// division throw ArithmeticException.
			int count = extensionLength / signal.length;
			
			int leftBoundary = extensionLength;
			int rightBoundary = extensionLength + signal.length - 1;
			for (int j = 0; j < count; j++) {
				System.arraycopy(signal, 0, res, rightBoundary + 1 + j * signal.length, signal.length);
				System.arraycopy(signal, 0, res, leftBoundary - (j+1) * signal.length, signal.length);
			}
			
			int remainderLength = extensionLength % signal.length;
			if (remainderLength > 0) {
				// The right edge takes the start of the signal and the left edge takes its end,
				// which continues the periodic pattern.
				System.arraycopy(signal, 0, res, res.length - remainderLength, remainderLength);
				System.arraycopy(signal, signal.length - remainderLength, res, 0, remainderLength);
			}
			
			return res;
		}
	},
	PERIODIZATION {
		@Override
		double[] extend(double[] signal, int extensionLength) {
			if (signal == null) {
				throw new NullPointerException("signal is null");
			}
			if (extensionLength < 0) {
				throw new IllegalArgumentException("negative extension length");
			}
			// An odd-length signal is first made even by repeating its last sample, so [1,2,3] is
			// extended as [1,2,3,3].
			if (signal.length % 2 == 1) {
				double[] res = Arrays.copyOf(signal, signal.length + 1);
				res[signal.length] = signal[signal.length-1];
				return PERIODIC.extend(res, extensionLength);
			} else {
				return PERIODIC.extend(signal, extensionLength);
			}
		}
	};
	
	abstract double[] extend(double[] signal, int extensionLength);
	
	/**
	 * Periodization gives ceil(n / 2) coefficients. The other modes give (n + filterLength - 1) /
	 * 2 with integer division. For example, n = 8 and a filter of length 4 give 4 and 5
	 * respectively.
	 */
	int getDecompositionCoeffsNo(int signalLength, Wavelet wavelet) // returns number of coefficients
	{
		if (signalLength < 0) {
			throw new IllegalArgumentException("negative signal length");
		}
		if (wavelet == null) {
			throw new NullPointerException("wavelet is null");
		}
		if (this == SignalPadding.PERIODIZATION) {
			return (int) Math.ceil(signalLength / 2.0);
		} else {
			return (signalLength + wavelet.getFilterLength() - 1) / 2;
		}
	}
	
	/**
	 * Periodization pads by half the filter length, rounded down. The other modes pad by
	 * filterLength - 1, which is 2 and 3 respectively for a filter of length 4.
	 */
	int getMinExtensionLength(Wavelet wavelet) {
		if (wavelet == null) {
			throw new NullPointerException("wavelet is null");
		}
		if (this == SignalPadding.PERIODIZATION) {
			return wavelet.getFilterLength() / 2;
		} else {
			return wavelet.getFilterLength() - 1;
		}
	}

}
