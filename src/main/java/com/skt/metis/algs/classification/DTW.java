/*
 * Computes a normalized dynamic time warping distance between two numeric series, optionally after
 * reducing both to wavelet approximation coefficients. The public measure builds an
 * absolute-difference table and places it inside an infinity-filled grid that is limited to a band
 * around the diagonal. It then hands that grid to normalized. normalized accumulates the cheapest
 * path cost cell by cell and records which neighbour each cell came from. It then walks those
 * records back from the last cell to count path steps, and divides the total cost by that count,
 * with getMinValue and getMinLocation choosing the cheapest neighbour while skipping NaN padding.
 */
package com.skt.metis.algs.classification;

import com.skt.metis.algs.feature.wavelet.DWT;
import com.skt.metis.algs.feature.wavelet.Wavelet;

public class DTW {

    /**
     * Lower bound on the band half-width: when neither series is longer than 21 points, every cell
     * falls inside the band.
     */
    private static final int DEFAULT_WINDOW_SIZE = 20;

    public static double measure(double[] ts1, double[] ts2, double percentageOfWindowSize, Wavelet filter,
                                 int decompositionLevel) {
        // Without a wavelet the raw series are compared directly and decompositionLevel is
        // ignored.
        if(filter == null) return measure(ts1, ts2, percentageOfWindowSize);
        // Each series is replaced by its DWT approximation coefficients at the requested level, so
        // the warping runs on those coefficients rather than the original samples.
        return measure(new DWT(filter, ts1).getDecomposition(decompositionLevel).getApproximation(),
                new DWT(filter, ts2).getDecomposition(decompositionLevel).getApproximation(), percentageOfWindowSize);
    }

    /**
     * Builds the banded (n+1)x(m+1) cost grid that normalized consumes; the result is accumulated
     * cost divided by warp path length.
     */
    public static double measure(double[] ts1, double[] ts2, double percentageOfWindowSize) {

        int i, j, ts1MatrixIndex, ts2MatrixIndex, w, min, max;

        // Point costs are filled before the length checks; with an empty series the loops simply
        // do not run.
        double[][] dP2P = new double[ts1.length][ts2.length];
        for (i = 0; i < ts1.length; i++)
            for (j = 0; j < ts2.length; j++)
                dP2P[i][j] = pointDistance(i, j, ts1, ts2);

        // An empty series yields NaN rather than a distance.
        if ((ts1.length == 0) || (ts2.length == 0))
            return Double.NaN;

        // Two single-point series skip the grid and return their absolute difference.
        if ((ts1.length == 1) && (ts2.length == 1))
            return dP2P[0][0];

        ts1MatrixIndex = ts1.length + 1;
        ts2MatrixIndex = ts2.length + 1;

        // The extra row and column give the grid a zero origin at [0][0]; every cell left at
        // infinity is unreachable, which is how the band excludes cells.
        double[][] distanceMatrix = new double[ts1MatrixIndex][ts2MatrixIndex];

        // Initialize DTW-matrix
        for (i = 0; i < ts1MatrixIndex; i++)
            for (j = 0; j < ts2MatrixIndex; j++)
                distanceMatrix[i][j] = Double.POSITIVE_INFINITY;
        distanceMatrix[0][0] = 0;

        // The half-width is at least the length difference, so the band always reaches the final
        // cell: lengths 10 and 40 with 0.1 give w = max(20, 30) = 30, and row 9 then spans up to
        // column 39.
        w = Math.max(getOptimalWindowSize(ts1.length, ts2.length, percentageOfWindowSize),
                Math.abs(ts1MatrixIndex - ts2MatrixIndex));

        // Windowing
        for (i = 0; i < ts1.length; i++) {
            min = Math.max(i - w, 0);
            max = Math.min(i + w, ts2.length - 1);
            // Only cells with |i - j| <= w get their point cost; the one-cell offset keeps row 0
            // and column 0 infinite except at the origin.
            for (j = min; j <= max; j++)
                distanceMatrix[i + 1][j + 1] = dP2P[i][j];
        }

        return normalized(distanceMatrix);
    }

    /**
     * Pads the grid once more with a NaN row and column so the three-neighbour lookup below never
     * leaves the array, accumulates costs in place and returns cost per warp step.
     */
    private static double normalized(double[][] distanceMatrix) {

        int nts1MatrixIndex = distanceMatrix.length + 1;
        int nts2MatrixIndex = distanceMatrix[0].length + 1;

        double[][] normDistanceMatrix = new double[nts1MatrixIndex][nts2MatrixIndex];

        // copy dTW-distance to normalized matrix
        for (int i = 0; i < nts1MatrixIndex; i++)
            for (int j = 0; j < nts2MatrixIndex; j++)
                if (i == 0 || j == 0)
                    normDistanceMatrix[i][j] = Double.NaN;
                else
                    normDistanceMatrix[i][j] = distanceMatrix[i - 1][j - 1];
        // The origin is zero, not NaN, so the first accumulation step has a real neighbour to
        // start from.
        normDistanceMatrix[0][0] = 0;

        int phi1MatrixIndex = distanceMatrix.length;
        int phi2MatrixIndex = distanceMatrix[0].length;
        // Normalize by wrap length
        int[][] PHI = new int[phi1MatrixIndex][phi2MatrixIndex];

        double minValue = 0D;
        int minLocation = 0;

        // Accumulate costs and record the step direction taken into each cell
        for (int i = 0; i < phi1MatrixIndex; i++) {// ts1
            for (int j = 0; j < phi2MatrixIndex; j++) {// ts2
                // Neighbours of target cell [i+1][j+1], in the order diagonal, above, left; their
                // 1-based position is what PHI stores and the traceback decodes.
                double[] steps = {normDistanceMatrix[i][j], normDistanceMatrix[i][j + 1], normDistanceMatrix[i + 1][j]};

                minValue = getMinValue(steps);
                minLocation = getMinLocation(steps, minValue);

                // Out-of-band cells hold infinity and stay infinite; row and column 1 also stay
                // infinite apart from [1][1], so real costs start at [2][2] with the first pair's
                // point cost.
                normDistanceMatrix[i + 1][j + 1] = normDistanceMatrix[i + 1][j + 1] + minValue;
                PHI[i][j] = minLocation;
            }
        }

        // The traceback starts at PHI[n][m], the direction recorded for the cell holding the total
        // cost.
        int x = phi1MatrixIndex - 1;
        int y = phi2MatrixIndex - 1;

        int warpLength = 0, loc = 0;

        // Each pass counts one step, and the walk ends once x or y reaches 0 after leaving the
        // first point pair, so for a finite path warpLength equals the number of aligned pairs.
        while ((x > 0) && (y > 0)) {
            // Get wrap direction
            loc = PHI[x][y];
            if (loc == 1) {
                x = x - 1;
                y = y - 1;
            } else if (loc == 2) {
                x = x - 1;
            } else if (loc == 3) {
                y = y - 1;
            } else
                continue;
            warpLength += 1;
        }

        // Example: ts1 {0,1} and ts2 {0,3} give point costs 0,3 / 1,2; the diagonal path costs 0 +
        // 2 = 2 over 2 steps, so the result is 1.0.
        return normDistanceMatrix[nts1MatrixIndex - 1][nts2MatrixIndex - 1] / warpLength;
    }

    /**
     * Returns the smallest non-NaN step, and NaN only when all three are NaN; a NaN first entry is
     * replaced by whatever follows it.
     */
    private static double getMinValue(double[] steps) {

        double temp;
        temp = steps[0];

        for (int i = 1; i < steps.length; i++)
            if (Double.isNaN(temp) || (!Double.isNaN(steps[i]) && (steps[i] < temp)))
                temp = steps[i];

        return temp;
    }

    /**
     * Returns the 1-based index of the first step equal to minValue, so the diagonal wins ties; a
     * NaN minimum matches nothing and yields 0.
     */
    private static int getMinLocation(double[] steps, double minValue) {
        int location = 0;
        for (int i = 0; i < steps.length; i++)
            if (steps[i] == minValue) {
                location = i + 1;
                break;
            }
        return location;
    }

    private static double pointDistance(int i, int j, double[] ts1, double[] ts2) {
        double diff = ts1[i] - ts2[j];
        // The square root of the squared difference is the absolute difference.
        return Math.sqrt(diff * diff);
    }

    private static int getOptimalWindowSize(int length1, int length2, double percentageOfWindowSize) {

        // Rounds the shorter length times the fraction and raises the result to
        // DEFAULT_WINDOW_SIZE if smaller: lengths 300 and 500 with 0.1 give 30, while lengths 100
        // and 500 give 10, raised to 20.
        return (int) Math.round((length1 <= length2 ? length1 : length2) * percentageOfWindowSize) < DEFAULT_WINDOW_SIZE
                ? DEFAULT_WINDOW_SIZE
                : (int) Math.round((length1 <= length2 ? length1 : length2) * percentageOfWindowSize);
    }
}
