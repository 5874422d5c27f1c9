package com.skt.metis.algs.feature.wavelet;

import java.util.Arrays;

/**
 * wavelet filter bank
 * */
public enum Wavelet {

    /** Haar */
    HAAR(new double[] { 0.5, 0.5 }, Family.HAAR),

    /** Daubechies */
    D2(new double[] { 0.5, 0.5 }, Family.DAUBECHIES),
    /**
     * The taps are stored scaled to sum to about 1. normalize divides by their actual sum, so only
     * their ratios shape the resulting filters.
     */
    D4(new double[] { 0.34150635094622, 0.59150635094587, 0.15849364905378, -0.09150635094587 },
            Family.DAUBECHIES),
    D6(new double[] { 0.2352336038927, 0.57055845791731, 0.32518250026371, -0.09546720778426,
            -0.06041610415535, 0.02490874986589 }, Family.DAUBECHIES),
    D8(new double[] { 0.16290171402562, 0.50547285754565, 0.44610006912319, -0.01978751311791,
            -0.13225358368437, 0.02180815023739, 0.02325180053556, -0.00749349466513 },
            Family.DAUBECHIES),
    D10(new double[] { 0.11320949129173, 0.42697177135271, 0.51216347213016, 0.09788348067375,
            -0.17132835769133, -0.02280056594205, 0.05485132932108, -0.00441340005433,
            -0.00889593505093, 0.0023587139692 }, Family.DAUBECHIES),
    D12(new double[] { 0.07887121600143, 0.34975190703757, 0.53113187994121, 0.22291566146505,
            -0.15999329944587, -0.09175903203003, 0.0689440464872, 0.01946160485396,
            -0.02233187416548, 0.00039162557603, 0.00337803118151, -0.00076176690258 },
            Family.DAUBECHIES),
    D14(new double[] { 0.05504971537285, 0.28039564181304, 0.51557424581833, 0.33218624110566,
            -0.10175691123173, -0.15841750564054, 0.05042323250485, 0.05700172257986,
            -0.02689122629486, -0.01171997078235, 0.00887489618962, 0.00030375749776,
            -0.00127395235906, 0.00025011342658 }, Family.DAUBECHIES),
    D16(new double[] { 0.03847781105406, 0.22123362357624, 0.47774307521438, 0.41390826621166,
            -0.01119286766665, -0.20082931639111, 0.00033409704628, 0.09103817842345,
            -0.012281950523, -0.03117510332533, 0.00988607964808, 0.00618442240954,
            -0.00344385962813, -0.00027700227421, 0.00047761485533, -8.30686306e-05 },
            Family.DAUBECHIES),
    D18(new double[] { 0.02692517479416, 0.17241715192471, 0.42767453217028, 0.46477285717278,
            0.09418477475112, -0.20737588089628, -0.0684767745109, 0.10503417113714,
            0.0217263377299, -0.04782363205882, 0.00017744640673, 0.01581208292614,
            -0.00333981011324, -0.00302748028715, 0.00130648364018, 0.00016290733601,
            -0.00017816487955, 2.782275679e-05 }, Family.DAUBECHIES),
    D20(new double[] { 0.0188585787964, 0.13306109139687, 0.37278753574266, 0.4868140553661,
            0.1988188708844, -0.17666810089647, -0.13855493935993, 0.09006372426666, 0.0658014935507,
            -0.05048328559801, -0.02082962404385, 0.02348490704841, 0.00255021848393,
            -0.00758950116768, 0.00098666268244, 0.00140884329496, -0.00048497391996,
            -8.235450295e-05, 6.61771832e-05, -9.37920789e-06 }, Family.DAUBECHIES),

    /** Coiflets */
    C6(new double[] { -0.051429728471, 0.238929728471, 0.602859456942, 0.272140543058,
            -0.051429728471, -0.011070271529 }, Family.COIFLETS),
    C12(new double[] { 0.011587596739, -0.02932013798, -0.04763959031, 0.273021046535,
            0.574682393857, 0.294867193696, -0.054085607092, -0.042026480461, 0.016744410163,
            0.003967883613, -0.001289203356, -0.000509505399 }, Family.COIFLETS),
    C18(new double[] { -0.002682418671, 0.005503126709, 0.016583560479, -0.046507764479,
            -0.04322076356, 0.286503335274, 0.56128525687, 0.302983571773, -0.050770140755,
            -0.058196250762, 0.024434094321, 0.011229240962, -0.006369601011, -0.001820458916,
            0.000790205101, 0.000329665174, -5.0192775e-05, -2.4465734e-05 }, Family.COIFLETS),
    C24(new double[] { 0.000630961046, -0.001152224852, -0.005194524026, 0.011362459244,
            0.018867235378, -0.057464234429, -0.039652648517, 0.293667390895, 0.553126452562,
            0.307157326198, -0.047112738865, -0.068038127051, 0.027813640153, 0.017735837438,
            -0.010756318517, -0.004001012886, 0.002652665946, 0.000895594529, -0.000416500571,
            -0.000183829769, 4.4080354e-05, 2.2082857e-05, -2.304942e-06, -1.262175e-06 },
            Family.COIFLETS),
    C30(new double[] { -0.0001499638, 0.0002535612, 0.0015402457, -0.0029411108, -0.0071637819,
            0.0165520664, 0.0199178043, -0.0649972628, -0.0368000736, 0.2980923235, 0.5475054294,
            0.309706849, -0.0438660508, -0.0746522389, 0.0291958795, 0.023110777, -0.0139736879,
            -0.00648009, 0.0047830014, 0.0017206547, -0.0011758222, -0.000451227, 0.0002137298,
            9.93776e-05, -2.92321e-05, -1.5072e-05, 2.6408e-06, 1.4593e-06, -1.184e-07, -6.73e-08 },
            Family.COIFLETS),

    /** Symlets */
    S2(new double[] { 0.5, 0.5 }, Family.SYMLETS),
    /**
     * S4 and S6 hold the same taps as D4 and D6, and S2, D2 and HAAR all hold {0.5, 0.5}. These
     * pairs therefore produce identical filters and differ only in their family.
     */
    S4(new double[] { 0.34150635094622, 0.59150635094587, 0.15849364905378, -0.09150635094587 },
            Family.SYMLETS),
    S6(new double[] { 0.2352336038927, 0.57055845791731, 0.32518250026371, -0.09546720778426,
            -0.06041610415535, 0.02490874986589 }, Family.SYMLETS),
    S8(new double[] { 0.022785172948, -0.00891235072085, -0.0701588120895, 0.210617267102,
            0.568329121705, 0.351869534328, -0.02095548256255, -0.053574450709 }, Family.SYMLETS),
    S10(new double[] { 0.01381607647893, -0.01492124993438, -0.12397568130675, 0.01173946156807,
            0.44829082419092, 0.51152648344605, 0.14099534842729, -0.02767209305836,
            0.02087343221079, 0.01932739797744 }, Family.SYMLETS),
    S12(new double[] { -0.00551593375469, 0.00124996104639, 0.03162528132994, -0.01489187564922,
            -0.0513624849309, 0.23895218566605, 0.55694639196396, 0.34722898647835,
            -0.03416156079324, -0.08343160770584, 0.00246830618592, 0.01089235016328 },
            Family.SYMLETS),
    S14(new double[] { 0.00726069738101, 0.00283567134288, -0.07623193594814, -0.09902835340368,
            0.20409196986287, 0.54289135490599, 0.37908130098269, 0.01233282974432,
            -0.03503914561106, 0.04800738396784, 0.02157772629104, -0.00893521582557,
            -0.0007406129573, 0.0018963292671 }, Family.SYMLETS),
    S16(new double[] { 0.0013363966964, -0.00021419715012, -0.01057284326418, 0.00269319437688,
            0.03474523295559, -0.01924676063167, -0.03673125438038, 0.25769933518654,
            0.54955331526901, 0.34037267359439, -0.04332680770282, -0.10132432764282,
            0.00537930587524, 0.02241181152181, -0.00038334544811, -0.00239172925575 },
            Family.SYMLETS),
    S18(new double[] { 0.0007562436546810972, -0.0003345707545655981, -0.007257789276472,
            0.006264448120929, 0.04389562577714, -0.012893222964712, -0.13544689175223,
            0.024941415479063, 0.436524203674742, 0.507629895416755, 0.168829461801126,
            -0.038586080548729, 0.000412570464355027, 0.021372216801228, -0.008151675612794,
            -0.009384698418212, 0.0004382512694515122, 0.0009905968682437814 }, Family.SYMLETS),
    S20(new double[] { -0.0003247949483908888, 4.033060149895613e-05, 0.003247864189341,
            -0.0005687676553368172, -0.014393115971929, 0.00407640839189, 0.035351783781145,
            -0.022620386152108, -0.025128270170304, 0.271406505551404, 0.544125765368737,
            0.333535669214577, -0.050120107506467, -0.112779486159984, 0.008209434708171,
            0.032475462301483, -0.001036181960273, -0.006110321317045, 6.762250997113039e-05,
            0.0005445852236221937 }, Family.SYMLETS),

    /** Biorthogonal */
    BIOR1_1(new double[] { 0.5, 0.5 }, new double[] { 0.5, 0.5 }, Family.BIORTHOGONAL),
    BIOR1_5(new double[] { 0.5, 0.5 }, new double[] { 0.01171875, -0.01171875, -0.0859375,
            0.0859375, 0.5, 0.5, 0.0859375, -0.0859375, -0.01171875, 0.01171875 },
            Family.BIORTHOGONAL),
    BIOR2_2(new double[] { 0.25, 0.5, 0.25 }, new double[] { -0.125, 0.25, 0.75, 0.25, -0.125 },
            Family.BIORTHOGONAL),
    BIOR3_7(new double[] { 0.125, 0.375, 0.375, 0.125 }, new double[] { 0.00213623046875,
            -0.00640869140625, -0.01190185546875, 0.05279541015625, 0.02215576171875,
            -0.21295166015625, -0.01873779296875, 0.67291259765625, 0.67291259765625,
            -0.01873779296875, -0.21295166015625, 0.02215576171875, 0.05279541015625,
            -0.01190185546875, -0.00640869140625, 0.00213623046875 }, Family.BIORTHOGONAL);

    /** symmetry */
    private enum Symmetry {
        SYMMETRIC, NEAR_SYMMETRIC, ASYMMETRIC
    }

    /** wavelet family */
    private enum Family {

        /**
         * Symmetry and the orthogonal flag are read only by toStringVerbose. The getters choose
         * filters by the family constant itself, and isBiorthogonal_ is also checked by the
         * two-filter constructor.
         */
        HAAR(Symmetry.SYMMETRIC, true, true), 	// Haar
        DAUBECHIES(Symmetry.ASYMMETRIC, true, true), 	// Daubechies
        COIFLETS(Symmetry.NEAR_SYMMETRIC, true, true), // Coiflets
        SYMLETS(Symmetry.NEAR_SYMMETRIC, true, true), 	// Symlets
        BIORTHOGONAL(Symmetry.SYMMETRIC, false, true), // Biorthogonal
        REVERSE_BIORTHOGONAL(Symmetry.SYMMETRIC, false, true); // Reverse Biorthogonal

        // symmetry
        private final Symmetry symmetry_;
        // is orthogonal
        private final boolean isOrthogonal_;
        // is biorthogonal
        private final boolean isBiorthogonal_;

        Family(Symmetry symmetry, boolean isOrthogonal, boolean isBiorthogonal) {
            symmetry_ = symmetry;
            isOrthogonal_ = isOrthogonal;
            isBiorthogonal_ = isBiorthogonal;
        }

        /** verbose output */
        String toStringVerbose() {
            String res = "";
            res += "Symmetry: " + symmetry_.toString() + "\n";
            res += "Orthogonal: " + isOrthogonal_ + "\n";
            res += "Biorthogonal: " + isBiorthogonal_ + "\n";
            return res;
        }
    };

    /**
     * QMF norming factor (1/sqrt(2))
     */
    private static final double FACTOR = 1 / Math.sqrt(2);

    /** scaling filter */
    private final double[] scalingFilter1_;

    /** second scaling filter (for biorthogonal wavelets only) */
    private final double[] scalingFilter2_;

    /** wavelet family */
    private final Family family_;

    /**
     * @param scalingFilter
     *            scaling filter for orthogonal wavelets
     * @param family
     *            wavelet family
     */
    Wavelet(double[] scalingFilter, Family family) {
        if (scalingFilter == null) {
            throw new NullPointerException("scaling filter is null");
        }
        // Each constant keeps its own copy of the taps. Every getter builds fresh arrays from it,
        // so callers may modify returned filters without affecting the constant.
        scalingFilter1_ = Arrays.copyOf(scalingFilter, scalingFilter.length);
        scalingFilter2_ = null;
        family_ = family;
    }

    /**
     * @param scalingFilter1
     *            inverse scaling filter for biorthogonal wavelets
     * @param scalingFilter2
     *            forward scaling filter for biorthogonal wavelets
     * @param family
     *            wavelet family
     */
    Wavelet(double[] scalingFilter1, double[] scalingFilter2, Family family) {

        // wavelet family must be biorthogonal
        if (!family.isBiorthogonal_) {
            // The family is read before the filter null checks, so a null family fails here with a
            // NullPointerException.
            throw new IllegalArgumentException("wavelt is not biorthogonal");
        }

        // scaling filter 1 must not null
        if (scalingFilter1 == null) {
            throw new NullPointerException("scaling filter 1 is null");
        }

        // scaling filter 2 must not null
        if (scalingFilter2 == null) {
            throw new NullPointerException("scaling filter 2 is null");
        }

        scalingFilter1_ = Arrays.copyOf(scalingFilter1, scalingFilter1.length);
        scalingFilter2_ = Arrays.copyOf(scalingFilter2, scalingFilter2.length);
        family_ = family;
    }

    /**
     * flip operation
     * <p>
     * a new array that mirrors the order of the given array will be returned.
     * the values are copied, the old array is unchanged.
     * </p>
     * 
     * @param array
     *            input array
     * @return flipped array
     */
    private static double[] flip(double[] array) {

        if (array == null) {
            throw new NullPointerException("array is null");
        }

        double[] res = new double[array.length];
        for (int i = 0; i < res.length; i++) {
            // Index i goes to length - 1 - i, so {1, 2, 3} becomes {3, 2, 1}. An empty array
            // yields an empty array.
            res[res.length - 1 - i] = array[i];
        }
        return res;
    }

    /**
     * change signs in array
     * <p>
     * each element with an even index is kept, each element with an uneven index
     * gets multiplied with -1. a new array will be returned. values are copied,
     * the old array is unchanged
     * </p>
     * 
     * @param array
     *            input array
     * @return array with changed signs
     */
    private static double[] changeSigns(double[] array) {

        if (array == null) {
            throw new NullPointerException("array is null");
        }

        double[] res = new double[array.length];

        // keep elements with even index
        for (int i = 0; i < res.length; i += 2) {
            // For {1, 2, 3, 4} the result is {1, -2, 3, -4}. An empty array gives an empty array.
            res[i] = array[i];
        }

        // flip signs of elements with uneven index
        for (int i = 1; i < res.length; i += 2) {
            res[i] = -array[i];
        }

        return res;
    }

    /**
     * QMF
     * <p>
     * the array is flipped, then each element with an uneven index gets
     * multiplied with -1. a new array is returned, the old array is unchanged.
     * </p>
     * 
     * @param filter
     *            low reconstruction filter
     * @return high reconstruction filter
     */
    private static double[] qmf(double[] filter) {

        if (filter == null) {
            throw new NullPointerException("filter is null");
        }

        // The order matters: the negated taps are the odd positions of the reversed filter. For
        // {1, 2, 3} the result is {3, -2, 1}.
        return changeSigns(flip(filter));
    }

    /**
     * sum over all elements
     * 
     * @param array
     *            input array
     * @return sum
     */
    private static double sum(double[] array) {

        if (array == null) {
            throw new NullPointerException("array is null");
        }

        // An empty array sums to 0, and normalize would then divide by zero.
        double sum = 0;
        for (int i = 0; i < array.length; i++) {
            sum += array[i];
        }

        return sum;
    }

    /**
     * normalize filter to given norm
     * 
     * @param filter
     *            filter coefficients
     * @param factor
     *            normalization factor
     * @return normalized filter
     */
    private static double[] normalize(double[] filter, double factor) {

        if (filter == null) {
            throw new NullPointerException("filter is null");
        }

        // new array for resulting filter
        double[] res = new double[filter.length];

        // Dividing by sum * factor rescales the taps so they add up to 1 / factor, whatever their
        // stored scale. With FACTOR the Haar taps {0.5, 0.5} become about {0.7071, 0.7071}, which
        // sum to sqrt(2). A filter summing to zero would give infinite or NaN coefficients under
        // double division.
        double d = sum(filter) * factor;
        for (int i = 0; i < res.length; i++) {
            res[i] = filter[i] / d;
        }

        return res;
    }

    /**
     * @return low decomposition filter for orthogonal wavelets
     */
    private double[] orthLdf() {
        return flip(orthLrf());
    }

    /**
     * @return high decomposition filter for orthogonal wavelets
     */
    private double[] orthHdf() {
        return flip(orthHrf());
    }

    /**
     * @return low reconstruction filter for orthogonal wavelets
     */
    private double[] orthLrf() {
        // Every orthogonal filter derives from this one: LDF is its mirror, HRF its QMF, and HDF
        // the mirror of HRF. For Haar this gives LRF {a, a}, HRF {a, -a} and HDF {-a, a}, with a
        // about 0.7071.
        return normalize(scalingFilter1_, FACTOR);
    }

    /**
     * @return high reconstruction filter for orthogonal wavelets
     */
    private double[] orthHrf() {
        return qmf(orthLrf());
    }

    /**
     * @return low decomposition filters for biorthogonal wavelets
     */
    private double[] biorLdf() {

        // scalingFilter2_ is null for constants built with the one-filter constructor. This method
        // and the other bior methods are therefore reached only through the BIORTHOGONAL branch of
        // the getters.
        double[] res = normalize(scalingFilter2_, FACTOR);

        // for filters with odd length, make them even and add a zero at the
        // beginning
        if (res.length % 2 == 1) {
            // BIOR2_2 has five taps and so becomes six, with every tap shifted one position later.
            // biorHdf, biorLrf and biorHrf all size their results from this padded length.
            double[] ext = new double[res.length + 1];
            System.arraycopy(res, 0, ext, 1, res.length);
            return ext;
        } else {
            return res;
        }

    }

    /**
     * @return high decomposition filters for biorthogonal wavelets
     */
    private double[] biorHdf() {

        // high-pass filter derived from the normalized first scaling filter
        double[] tmp = flip(qmf(normalize(scalingFilter1_, FACTOR)));

        // make both filters the same length
        double[] res = new double[biorLdf().length];
        // The offset centres the shorter first filter inside the padded decomposition length. For
        // BIOR2_2 the lengths are 5 and 3, so i = 1 and the three taps land at indices 1 to 3 of a
        // six-element array. For BIOR3_7, i = (16 - 4) / 2 = 6. The first filter must not be
        // longer than the second, or i goes negative and arraycopy throws.
        int i = (scalingFilter2_.length - scalingFilter1_.length) / 2;
        System.arraycopy(tmp, 0, res, i, tmp.length);

        return res;
    }

    /**
     * @return low reconstruction filters for biorthogonal wavelets
     */
    private double[] biorLrf() {

        // normalized first scaling filter
        double[] tmp = normalize(scalingFilter1_, FACTOR);

        // make both filters the same length
        double[] res = new double[biorLdf().length];
        // This is the same centring as in biorHdf, so the reconstruction filters line up with the
        // decomposition filters. For BIOR1_5, i = (10 - 2) / 2 = 4 in a ten-element array.
        int i = (scalingFilter2_.length - scalingFilter1_.length) / 2;
        System.arraycopy(tmp, 0, res, i, tmp.length);

        return res;
    }

    /**
     * @return high reconstruction filters for biorthogonal wavelets
     */
    private double[] biorHrf() {
        // Flip followed by qmf flips twice, so the result equals biorLdf with every odd-index
        // entry negated.
        return qmf(flip(biorLdf()));
    }

    /**
     * @return low decomposition filter this depends on the wavelet family
     */
    double[] getLdf() {

        if (family_ == Family.HAAR || family_ == Family.DAUBECHIES || family_ == Family.COIFLETS
                || family_ == Family.SYMLETS) {
            return orthLdf();
        }
        else if (family_ == Family.BIORTHOGONAL) {
            return biorLdf();
        }
        else {
            // This is reached by any family without a branch above, such as REVERSE_BIORTHOGONAL.
            throw new UnsupportedOperationException("unsupported wavelet family");
        }
    }

    /**
     * @return high decomposition filter this depends on the wavelet family
     */
    double[] getHdf() {

        if (family_ == Family.HAAR || family_ == Family.DAUBECHIES || family_ == Family.COIFLETS
                || family_ == Family.SYMLETS) {
            return orthHdf();
        }
        else if (family_ == Family.BIORTHOGONAL) {
            return biorHdf();
        }
        else {
            throw new UnsupportedOperationException("unsupported wavelet family");
        }
    }

    /**
     * @return low reconstruction filter this depends on the wavelet family
     */
    double[] getLrf() {

        if (family_ == Family.HAAR || family_ == Family.DAUBECHIES || family_ == Family.COIFLETS
                || family_ == Family.SYMLETS) {
            return orthLrf();
        }
        else if (family_ == Family.BIORTHOGONAL) {
            return biorLrf();
        }
        else {
            throw new UnsupportedOperationException("unsupported wavelet family");
        }
    }

    /**
     * @see Wavelet#getLrf()
     * @return high reconstruction filter this depends on the wavelet family
     */
    double[] getHrf() {

        if (family_ == Family.HAAR || family_ == Family.DAUBECHIES || family_ == Family.COIFLETS
                || family_ == Family.SYMLETS) {
            return orthHrf();
        }
        else if (family_ == Family.BIORTHOGONAL) {
            return biorHrf();
        }
        else {
            throw new UnsupportedOperationException("unsupported wavelet family");
        }
    }

    /**
     * @return maximum level of wavelet decomposition for signal of given length
     */
    int getMaxDecompositionLevel(int signalLength) {

        if (signalLength <= 0) {
            throw new IllegalArgumentException("signal length is <= 0");
        }

        // This is the floor of log2(signalLength / (filterLength - 1)), and the double cast keeps
        // the division from truncating. For 1024 samples, Haar gives log2(1024 / 1) = 10 and D4
        // gives floor(log2(341.33)) = 8. Biorthogonal wavelets use the padded filter length, for
        // example 16 for BIOR3_7, which gives floor(log2(1024 / 15)) = 6.
        int res = (int) Math
                .floor(Math.log((double) signalLength / (getFilterLength() - 1)) / Math.log(2));
        // A signal shorter than filterLength - 1 gives a negative logarithm, which is reported as
        // level 0. For example, 10 samples with D20 gives log2(10 / 19) < 0.
        if (res < 0) {
            return 0;
        }
        return res;
    }

    /** get the filter length */
    int getFilterLength() {
        // For biorthogonal wavelets this is the padded length, not the length of either stored
        // scaling filter. For example, it is 6 for BIOR2_2 and 10 for BIOR1_5.
        return getLrf().length;
    }

    /** verbose output */
    public String toStringVerbose() {

        String res = "";
        res += "Family: " + family_.toString() + "\n";
        res += "Name: " + toString() + "\n";
        res += "LDF: " + Arrays.toString(getLdf()) + "\n";
        res += "HDF: " + Arrays.toString(getHdf()) + "\n";
        res += "LRF: " + Arrays.toString(getLrf()) + "\n";
        res += "HRF: " + Arrays.toString(getHrf()) + "\n";
        res += family_.toStringVerbose();
        return res;
    }
}
