/*
 * Base type for transforms that turn a stored signal into a Decomposition at a requested level.
 */
package com.skt.metis.algs.feature.wavelet;

public abstract class ForwardTransform implements Transform {
	public abstract Decomposition getDecomposition(int decompositionLevel);
}
