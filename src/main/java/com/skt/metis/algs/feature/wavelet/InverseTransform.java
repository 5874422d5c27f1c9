/*
 * Base type for transforms that rebuild a signal array from a Decomposition.
 */
package com.skt.metis.algs.feature.wavelet;

public abstract class InverseTransform implements Transform {
	public abstract double[] getReconstruction();
}
