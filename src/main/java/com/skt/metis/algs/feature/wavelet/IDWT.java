/*
 * Rebuilds a signal from a Decomposition by reversing the forward steps level by level. At each
 * level the details and the approximation are upsampled, padded when periodization is used,
 * convolved with the wavelet's reconstruction filters, trimmed to a target length and summed. The
 * deepest level is processed first, and each result becomes the approximation for the next
 * shallower level. The input decomposition is copied on construction, so changes to it afterwards
 * do not affect the reconstruction.
 */
package com.skt.metis.algs.feature.wavelet;

import java.util.Arrays;

public class IDWT extends InverseTransform {
	
	private Decomposition decomposition_;
	
	/**
	 * Only PERIODIZATION pads before the convolution. The other paddings rely on trimming a
	 * centred window of exactly signalLength samples.
	 */
	private double[] rec1(double[] signal, int signalLength, double[] filter) {
		if (signal == null) {
			throw new NullPointerException("signal is null");
		}
		if (signalLength < 0) {
			throw new IllegalArgumentException("negative signal length");
		}
		if (filter == null) {
			throw new NullPointerException("filter is null");
		}
		
		Wavelet wavelet = decomposition_.getWavelet();
		SignalPadding signalPadding = decomposition_.getSignalPadding();
		
		double[] res = Utilities.upsample(signal);
		if (signalPadding.equals(SignalPadding.PERIODIZATION)) {
			res = signalPadding.extend(res, signalPadding.getMinExtensionLength(wavelet));
		}
		res = Utilities.convolve(res, filter);
		
		int length = signalLength;
		// An odd surplus is rounded up, so the extra sample is dropped from the left. For example,
		// an output of length 13 trimmed to 8 gives a start of ceil(5 / 2.0) = 3.
		int start = (int) Math.ceil((res.length - length) / 2.0); //should be an integer
		res = Arrays.copyOfRange(res, start, start + length);
		return res;
	}
	
	private double[] rec1Details(double[] signal, int signalLength) {
		if (signal == null) {
			throw new NullPointerException("signal is null");
		}
		if (signalLength < 0) {
			throw new IllegalArgumentException("negative signal length");
		}
		return rec1(signal, signalLength, decomposition_.getWavelet().getHrf());
	}
	
	private double[] rec1Approximation(double[] signal, int signalLength) {
		if (signal == null) {
			throw new NullPointerException("signal is null");
		}
		if (signalLength < 0) {
			throw new IllegalArgumentException("negative signal length");
		}
		return rec1(signal, signalLength, decomposition_.getWavelet().getLrf());
	}
	
	private double[] singleLevelReconstruction(double[] details, double[] approximation, int signalLength) {
		if (details == null) {
			throw new NullPointerException("details is null");
		}
		if (approximation == null) {
			throw new NullPointerException("approximation is null");
		}
		if (signalLength < 0) {
			throw new IllegalArgumentException("negative signal length");
		}
		
		double[] d = rec1Details(details, signalLength);
		double[] a = rec1Approximation(approximation, signalLength);
		// Both branches are trimmed to the same signalLength, so d and a have equal lengths and
		// can be summed element-wise.
		double[] res = new double[d.length];
		for (int i = 0; i < res.length; i++) {
			res[i] = d[i] + a[i];
		}
		return res;
	}
	
	/**
	 * Each intermediate result is trimmed to the length of the next shallower details array,
	 * d[i-1], so the two can be summed in the next step. The final step uses the stored original
	 * signal length instead. With no levels, the stored approximation is returned as is.
	 */
	private double[] reconstruction() {
		double[] a = decomposition_.getApproximation();
		double[][] d = decomposition_.getDetails();
		
		if (d.length == 0) { //no wavelet transform performed
			return a;
		}
		for (int i = d.length - 1; i > 0; i--) {
			a = singleLevelReconstruction(d[i], a, d[i-1].length);
		}
		return singleLevelReconstruction(d[0], a, decomposition_.getSignalLength());
	}
	
	// public api
	
	public IDWT(Decomposition decomposition) {
		if (decomposition == null) {
			throw new NullPointerException("decomposition is null");
		}
		decomposition_ = new Decomposition(decomposition);
	}
	
	@Override
	public double[] getReconstruction() {
		return reconstruction();
	}
	
}
