/*
 * Empty marker interface that serves as the common supertype of the forward and inverse
 * transforms.
 */
package com.skt.metis.algs.feature.wavelet;

public interface Transform {}
