/*
 * Local, single-threaded counterparts of the Spark medoid search: one method picks the series with
 * the smallest total DTW distance to all others, and another finds which series is nearest to a
 * given one.
 */
package com.skt.metis.algs.classification;

import com.skt.metis.algs.feature.wavelet.Wavelet;

public class SingleKMedoidDTW {

    /**
     * Returns the medoid index, or 0 when sequences is empty.
     */
    public static int getReferencePattenIndex(double[][] sequences, double percentageOfWindowSize, Wavelet filter,
            int decompositionLevel) {

        int num = 0;
        double sum = 0D;
        double temp_sum;

        double[][] distances = new double[sequences.length][sequences.length];

        for (int i = 0; i < sequences.length; i++) {
            temp_sum = 0D;
            for (int j = 0; j < sequences.length; j++) {
                // Only the upper triangle is measured and the lower half is mirrored; this works
                // because row j < i was filled earlier, and the diagonal stays 0.
                if (i < j) {
                    distances[i][j] = DTW.measure(sequences[i], sequences[j], percentageOfWindowSize, filter, decompositionLevel);
                } else if (i > j)
                    distances[i][j] = distances[j][i];
                temp_sum += distances[i][j];
            }
            // sum starts at zero, so row 0 is always taken first; a later row replaces the choice
            // when its total is smaller.
            if ((sum == 0D) || (temp_sum < sum)) {
                sum = temp_sum;
                num = i;
            }
        }

        return num;
    }

    public static int getReferencePattenIndex(double[][] sequences, double percentageOfWindowSize) {
        // A null filter makes DTW.measure compare the raw series, so the level -1 is never used.
        return getReferencePattenIndex(sequences, percentageOfWindowSize, null, -1);
    }

    /**
     * Index of the series nearest to sequence under raw-series DTW; the strict comparison keeps
     * the lowest index on ties, and an empty array gives 0.
     */
    public static int getMedoidIndex(double[] sequence, double[][] sequences, double percentageOfWindowSize) {

        int num = 0;
        double minDistance = 0D;
        double distance = 0D;

        for (int i = 0; i < sequences.length; i++) {
            distance = DTW.measure(sequence, sequences[i], percentageOfWindowSize);
            if ((i == 0) || (distance < minDistance)) {
                minDistance = distance;
                num = i;
            }
        }

        return num;
    }
    
}
