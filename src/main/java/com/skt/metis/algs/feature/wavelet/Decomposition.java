/*
 * Holds the result of a forward transform: the original signal length, one details array per
 * level, the final approximation, and the wavelet and padding that were used. The detail and
 * approximation arrays are copied on the way in and on the way out, so callers can never alter the
 * stored coefficients. IDWT reads all five values to rebuild the signal.
 */
package com.skt.metis.algs.feature.wavelet;

import java.util.Arrays;
 
public class Decomposition {
	
	private int signalLength_;
	private double[][] details_;
	private double[] approximation_;
	private Wavelet wavelet_;
	private SignalPadding signalPadding_;
	
	/**
	 * Detail and approximation arrays are copied. The wavelet and padding are kept by reference.
	 */
	public Decomposition(int signalLength, double[][] details, 
			double[] approximation, Wavelet wavelet, SignalPadding signalPadding) {
		if (signalLength < 0) {
			throw new IllegalArgumentException("negative signal length");
		}
		if (details == null) {
			throw new NullPointerException("details is null");
		}
		if (approximation == null) {
			throw new NullPointerException("approximation is null");
		}
		if (wavelet == null) {
			throw new NullPointerException("wavelet is null");
		}
		if (signalPadding == null) {
			throw new NullPointerException("signal padding is null");
		}
		// Java assignments are by reference: shallow copying will not suffice!
		signalLength_ = signalLength;
		details_ = Utilities.deepCopyOf(details);
		approximation_ = new double[approximation.length];
		System.arraycopy(approximation, 0, approximation_, 0, approximation_.length);
		wavelet_ = wavelet;
		signalPadding_ = signalPadding;
	}
	
	/**
	 * The getters already return copies, and the main constructor copies them again, so the new
	 * object shares no coefficient arrays with the source.
	 */
	public Decomposition(Decomposition decomposition) {
		this(decomposition.getSignalLength(), decomposition.getDetails(), 
				decomposition.getApproximation(), decomposition.getWavelet(),
				decomposition.getSignalPadding());
	}
	
	public double[][] getDetails() {
		return Utilities.deepCopyOf(details_);
	}
	
	/**
	 * Levels are 1-based: level 1 maps to details_[0], which DWT computes directly from the
	 * original signal. Valid input runs from 1 to getLevel().
	 */
	public double[] getDetails(int decompositionLevel) {
		if (decompositionLevel < 1) {
			throw new IllegalArgumentException("non-positive decomposition level");
		}
		if (decompositionLevel > details_.length) {
			throw new IllegalArgumentException("decomposition level is too big: " + decompositionLevel + ", " +
					"max decomposition level: " + details_.length);
		}
		return Arrays.copyOf(details_[decompositionLevel-1], details_[decompositionLevel-1].length);
	}
	
	public double[] getApproximation() {
		return Arrays.copyOf(approximation_, approximation_.length);
	}
	
	public SignalPadding getSignalPadding() {
		return signalPadding_;
	}
	
	public int getSignalLength() {
		return signalLength_;
	}
	
	/**
	 * The level equals the number of detail arrays, so a level-0 decomposition reports 0.
	 */
	public int getLevel() {
		return details_.length;
	}
	
	public Wavelet getWavelet() {
		return wavelet_;
	}
	
	@Override
	public String toString() {
		String str = "";
		str += "Wavelet: " + wavelet_.toString() + "\n";
		str += "Signal Padding: " + signalPadding_.toString() + "\n";
		str += "Signal Length: " + signalLength_ + "\n";
		str += "Decomposition Level: " + details_.length + "\n";
		str += "Details:\n";
		for (int i = 0; i < details_.length; i++) {
			str += "Level " + (i+1) + ": " + Arrays.toString(details_[i]) + "\n";
		}
		str += "Approximation: " + Arrays.toString(approximation_) + "\n";
		return (str);
	}

}
