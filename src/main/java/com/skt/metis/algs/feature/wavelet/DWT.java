/*
 * Computes a multilevel forward wavelet decomposition of a signal held in the object. Each level
 * pads the current approximation with the chosen SignalPadding, convolves it with the wavelet's
 * decomposition filters, keeps a centred slice and downsamples it. That yields one details array
 * and a new approximation. The loop repeats on the approximation, and the results are packed into
 * a Decomposition. A signal must be supplied through a constructor or setSignal before
 * getDecomposition or getMaxDecompositionLevel is called; otherwise they throw
 * IllegalStateException.
 */
package com.skt.metis.algs.feature.wavelet;

import java.util.Arrays;

public class DWT extends ForwardTransform {

	private Wavelet wavelet_;
	private SignalPadding signalPadding_ = SignalPadding.HALF_POINT_SYMMETRIC;

	private double[] signal_;
	
	/**
	 * Pads by the padding's minimum extension length, convolves and then keeps the central 2 *
	 * nCoeffs samples before downsampling. For example, with the default half-point symmetric
	 * padding, a signal of length 8 and a filter of length 4, nCoeffs is (8 + 4 - 1) / 2 = 5, so
	 * 10 samples are kept.
	 */
	private double[] singleLevelDecomposition(double[] signal, double[] filter) {
		if (signal == null) {
			throw new NullPointerException("signal is null");
		}
		if (filter == null) {
			throw new NullPointerException("filter is null");
		}
		
		int extLen = signalPadding_.getMinExtensionLength(wavelet_);
		
		double[] extSignal = signalPadding_.extend(signal, extLen);
		double[] conv = Utilities.convolve(extSignal, filter);
		
		int nCoeffs = signalPadding_.getDecompositionCoeffsNo(signal.length, wavelet_) * 2;
		
		// Centres the kept window in the convolution output by dropping equal margins on each
		// side.
		int startIndex = (conv.length - nCoeffs) / 2; //should be an integer
		double[] sub = Arrays.copyOfRange(conv, startIndex, startIndex + nCoeffs);
		return Utilities.downsample(sub);
	}
	
	private double[] singleLevelDetails(double[] signal) {
		if (signal == null) {
			throw new NullPointerException("signal is null");
		}
		return singleLevelDecomposition(signal, wavelet_.getHdf());
	}
	
	private double[] singleLevelApproximation(double[] signal) {
		if (signal == null) {
			throw new NullPointerException("signal is null");
		}
		return singleLevelDecomposition(signal, wavelet_.getLdf());
	}
	
	/**
	 * Within an iteration, details are taken from the current approximation before that
	 * approximation is replaced, so both come from the same input. Level 0 skips the loop and
	 * returns the whole signal as the approximation, with no details.
	 */
	private Decomposition decomposition(int level) {
		if (level < 0) {
			throw new IllegalArgumentException("negative decomposition level");
		}
		double[] a = signal_;
		double[][] d = new double[level][];
		for (int i = 0; i < level; i++) {
			d[i] = singleLevelDetails(a);
			a = singleLevelApproximation(a);
		}
		return new Decomposition(signal_.length, d, a, wavelet_, signalPadding_);
	}
	
	// public api
	
	public DWT(Wavelet wavelet) {
		if (wavelet == null) {
			throw new NullPointerException("wavelet is null");
		}
		wavelet_ = wavelet;
	}
	
	/**
	 * The signal is copied, so later changes to the caller's array do not affect the
	 * decomposition.
	 */
	public DWT(Wavelet wavelet, double[] signal) {
		this(wavelet);
		if (signal == null) {
			throw new NullPointerException("signal is null");
		}
		wavelet_ = wavelet;
		signal_ = Arrays.copyOf(signal, signal.length);
	}
	
	public DWT(Wavelet wavelet, SignalPadding signalPadding) {
		this(wavelet);
		if (signalPadding == null) {
			throw new NullPointerException("signal padding is null");
		}
		signalPadding_ = signalPadding;
	}
	
	/**
	 * The null check on the padding runs only after the signal has been validated and copied by
	 * the chained constructor.
	 */
	public DWT(Wavelet wavelet, SignalPadding signalPadding, double[] signal) {
		this(wavelet, signal);
		if (signalPadding == null) {
			throw new NullPointerException("signal padding is null");
		}
		signalPadding_ = signalPadding;
	}
	
	public void setSignal(double[] signal) {
		if (signal == null) {
			throw new NullPointerException("signal is null");
		}
		signal_ = Arrays.copyOf(signal, signal.length);
	}
	
	@Override
	public Decomposition getDecomposition(int decompositionLevel) {
		if (decompositionLevel < 0) {
			throw new IllegalArgumentException("negative decomposition level");
		}
		if (signal_ == null) {
			throw new IllegalStateException("signal is not set");
		}
		return decomposition(decompositionLevel);
	}
	
	public int getMaxDecompositionLevel() {
		if (signal_ == null) {
			throw new IllegalStateException("signal is not set");
		}
		return wavelet_.getMaxDecompositionLevel(signal_.length);
	}

}
