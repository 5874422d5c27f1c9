/*
 * Finds the medoid of a set of numeric series under DTW distance on Spark, and also provides
 * single-pair and reference-to-all distance jobs. Series arrive either as Dataset rows, whose text
 * form is cut down to comma-separated numbers, or as lines of a text file. Each series is paired
 * with its position through zipWithIndex, so keys and values from separate selects are matched by
 * that index. The medoid search takes the cartesian product of the indexed series with itself and
 * computes DTW for every ordered pair. It then sums the distances per first index and sorts those
 * sums ascending, so the first entry is the series with the smallest total distance to all the
 * others.
 */
package com.skt.metis.algs.classification;

import com.skt.metis.algs.classification.model.KMedoidDTWModel;
import com.skt.metis.algs.feature.wavelet.Wavelet;
import com.skt.metis.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.Tuple2;

public class KMedoidDTW implements Serializable {

    private static final long serialVersionUID = 107270640948330535L;

    private static final int DEFAULT_PARTITION_NUMBER = 10;

    /**
     * Parses a comma-separated line into doubles keyed by its zipWithIndex position; a non-numeric
     * field makes Double.parseDouble throw and fails the task.
     */
    private static final PairFunction<Tuple2<String, Long>, Long, double[]> RECORD_MAPPER = new PairFunction<Tuple2<String, Long>, Long, double[]>() {

        private static final long serialVersionUID = -4531732255255103243L;

        @Override
        public Tuple2<Long, double[]> call(Tuple2<String, Long> tuple) throws Exception {
            String[] parts = tuple._1().split(",");

            int countOfValues = parts.length;
            double[] values = new double[countOfValues];

            for (int i = 0; i < countOfValues; i++) {
                // Double.parseDouble trims surrounding whitespace, so spaces after commas are
                // harmless.
                values[i] = Double.parseDouble(parts[i]);
            }

            return new Tuple2<Long, double[]>(tuple._2(), values);
        }
    };

    /**
     * Adds the per-key distances in reduceByKey; each key's sum includes the 0 contributed by its
     * cartesian self-pair.
     */
    private static final Function2<Double, Double, Double> SUM_REDUCER = new Function2<Double, Double, Double>() {

        private static final long serialVersionUID = -8617096725681571539L;

        @Override
        public Double call(Double a, Double b) throws Exception {
            return a + b;
        }

    };

    private static final Function<Double, Double> RETURN_SUM = new Function<Double, Double>() {

        private static final long serialVersionUID = -8004190058667140000L;

        public Double call(Double sum) {
            return sum;
        }
    };

    /**
     * Swaps (index, sum) to (sum, index) so sortByKey orders series by total distance.
     */
    private static final PairFunction<Tuple2<Long, Double>, Double, Long> REVERSE_MAPPER = new PairFunction<Tuple2<Long, Double>, Double, Long>() {

        private static final long serialVersionUID = 6979266625220185230L;

        public Tuple2<Double, Long> call(Tuple2<Long, Double> tuple) {
            return new Tuple2<Double, Long>(tuple._2(), tuple._1());
        }
    };

    /**
     * Keeps the text between the first "(" and the first ")" of the row's string form for the
     * comma split; a row without ")" makes substring throw.
     */
    private static final Function<Row, String> RECORD_DATAFRAME = new Function<Row, String>() {

        public String call(Row row) {
            String rowStr = row.toString();
            return rowStr.substring(rowStr.indexOf("(") + 1, rowStr.indexOf(")"));
        }
    };

    private static final Function<Row, String> KEY_DATAFRAME = new Function<Row, String>() {

        private static final long serialVersionUID = 1152732949029712796L;

        // Keeps the whole row text, including the enclosing characters that
        // computeReferencePattern strips later.
        public String call(Row row) {
            return row.toString();
        }
    };

    /**
     * Puts the position first so keys can be looked up by the same index as the series.
     */
    private static final PairFunction<Tuple2<String, Long>, Long, String> KEY_MAPPER = new PairFunction<Tuple2<String, Long>, Long, String>() {

        private static final long serialVersionUID = -3082509621414043356L;

        @Override
        public Tuple2<Long, String> call(Tuple2<String, Long> tuple) {
            return new Tuple2<Long, String>(tuple._2(), tuple._1());
        }
    };

    /**
     * Same parsing as RECORD_MAPPER but without an index, for jobs that need only the values.
     */
    private static final Function<String, double[]> RECORD_VALUES_MAPPER = new Function<String, double[]>() {

        @Override
        public double[] call(String line) throws Exception {
            String[] parts = line.split(",");

            int countOfValues = parts.length;
            double[] values = new double[countOfValues];

            for (int i = 0; i < countOfValues; i++) {
                values[i] = Double.parseDouble(parts[i]);
            }

            return values;
        }
    };

    /**
     * Returns a model built from the medoid's index, its key text, its distance sum and its
     * values; every ordered pair is measured, so work grows with the square of the row count.
     */
    public static KMedoidDTWModel computeReferencePattern(Dataset<Row> dataSet, final double percentageOfWindowSize) {

        final double pwe = percentageOfWindowSize;
        String key = "";
        long medoidIndex = 0L;

        // Cached because lookup reads it after the sort job; it joins the values only through the
        // shared zipWithIndex position.
        JavaPairRDD<Long, String> keyRDD = dataSet.select("key").toJavaRDD().map(KEY_DATAFRAME).zipWithIndex().mapToPair(KEY_MAPPER).cache();

        JavaRDD<String> recordRDD = dataSet.select("values").toJavaRDD().map(RECORD_DATAFRAME);
        // Cached because cartesian reads it on both sides and lookup reads it again at the end.
        JavaPairRDD<Long, double[]> recordPairRDD = recordRDD.zipWithIndex().mapToPair(RECORD_MAPPER).cache();
        // Includes each series paired with itself and both orders of every pair, so each distinct
        // distance is computed twice.
        JavaPairRDD<Tuple2<Long, double[]>, Tuple2<Long, double[]>> matrixRDD = recordPairRDD.cartesian(recordPairRDD);

        JavaPairRDD<Long, Double> dtwPairRDD = matrixRDD
                .flatMapToPair(new PairFlatMapFunction<Tuple2<Tuple2<Long, double[]>, Tuple2<Long, double[]>>, Long, Double>() {

                    private static final long serialVersionUID = -815093965925247006L;

                    public Iterator<Tuple2<Long, Double>> call(Tuple2<Tuple2<Long, double[]>, Tuple2<Long, double[]>> tuple) throws Exception {
                        List<Tuple2<Long, Double>> distances = new ArrayList<Tuple2<Long, Double>>();

                        // Emits the distance under the first series' index only, so each index
                        // collects its distances to all series.
                        distances.add(new Tuple2<Long, Double>(tuple._1()._1(), DTW.measure(tuple._1()._2(), tuple._2()._2(), pwe)));

                        return distances.iterator();
                    }

                });


        JavaPairRDD<Long, Double> sumPairRDD = dtwPairRDD.reduceByKey(SUM_REDUCER).mapValues(RETURN_SUM);
        // Cached because first() is called three times below; ascending order puts the smallest
        // sum, the medoid, first.
        JavaPairRDD<Double, Long> reversePairRDD = sumPairRDD.mapToPair(REVERSE_MAPPER).sortByKey(true).cache();

        medoidIndex = reversePairRDD.first()._2();
        // zipWithIndex makes indices unique, so the lookup list holds one key.
        key = keyRDD.lookup(medoidIndex).get(0);

        // substring drops the first and last character of the row text, so "[a1]" becomes "a1".
        return new KMedoidDTWModel(reversePairRDD.first()._2(), key.substring(1, key.length() - 1), reversePairRDD.first()._1(), recordPairRDD
                .lookup(medoidIndex).get(0));

    }

    /**
     * Measures DTW only between the first row of dataSet and the first row of paramSet, without
     * wavelet reduction, and wraps the value in a model labelled "distance".
     */
    public static KMedoidDTWModel computeDTWDistance(Dataset<Row> dataSet, Dataset<Row> paramSet, final double percentageOfWindowSize) {

        JavaRDD<String> recordRDD = dataSet.select("values").toJavaRDD().map(RECORD_DATAFRAME);
        JavaRDD<double[]> recordValuesRDD = recordRDD.map(RECORD_VALUES_MAPPER);
        JavaRDD<String> paramRDD = paramSet.select("values").toJavaRDD().map(RECORD_DATAFRAME);
        JavaRDD<double[]> paramValuesRDD = paramRDD.map(RECORD_VALUES_MAPPER);

        // Each first() runs a small job; any further rows in either set are ignored.
        double distance = DTW.measure(recordValuesRDD.first(), paramValuesRDD.first(), percentageOfWindowSize);

        return new KMedoidDTWModel("distance", distance);

    }

    /**
     * Command-line job whose arguments are file path, window fraction, Wavelet constant name and
     * decomposition level; it writes the sorted (sum, index) pairs instead of returning a model.
     */
    public static void main(String[] args) {

        SparkConf sparkConf;

        sparkConf = new SparkConf().setAppName("KMedoidDTW").setMaster("local[*]").set("spark.driver.host", "localhost")
                .set("spark.scheduler.mode", "FAIR");

        SparkContext ctx = new SparkContext(sparkConf);
        JavaSparkContext jsc = new JavaSparkContext(ctx);

        final String filePath = args[0];
        final double pwe = Double.parseDouble(args[1]);
        // Enum.valueOf throws IllegalArgumentException for an unknown name; filter is never null
        // here, so every distance takes the wavelet path.
        final Wavelet filter = Enum.valueOf(Wavelet.class, args[2]);
        final int decompositionLevel = Integer.parseInt(args[3]);

        JavaRDD<String> recordRDD = jsc.textFile(filePath);
        // Each text line is one series, indexed by its line position.
        JavaPairRDD<Long, double[]> recordPairRDD = recordRDD.zipWithIndex().mapToPair(RECORD_MAPPER);
        JavaPairRDD<Tuple2<Long, double[]>, Tuple2<Long, double[]>> matrixRDD = recordPairRDD.cartesian(recordPairRDD);

        JavaPairRDD<Long, Double> dtwPairRDD = matrixRDD
                .flatMapToPair(new PairFlatMapFunction<Tuple2<Tuple2<Long, double[]>, Tuple2<Long, double[]>>, Long, Double>() {

                    private static final long serialVersionUID = -815093965925247006L;

                    @Override
                    public Iterator<Tuple2<Long, Double>> call(Tuple2<Tuple2<Long, double[]>, Tuple2<Long, double[]>> tuple) throws Exception {
                        List<Tuple2<Long, Double>> distances = new ArrayList<Tuple2<Long, Double>>();

                        // pwe, filter and decompositionLevel are captured by this closure and
                        // shipped to executors with it.
                        distances.add(new Tuple2<Long, Double>(tuple._1()._1(), DTW.measure(tuple._1()._2(), tuple._2()._2(), pwe, filter,
                                decompositionLevel)));

                        return distances.iterator();
                    }
                });


        JavaPairRDD<Long, Double> sumPairRDD = dtwPairRDD.reduceByKey(SUM_REDUCER).mapValues(RETURN_SUM);
        JavaPairRDD<Double, Long> reversePairRDD = sumPairRDD.mapToPair(REVERSE_MAPPER).sortByKey(true);

        // The directory name combines the input file name and the current time in milliseconds, so
        // a rerun does not hit an existing output directory, which saveAsTextFile rejects.
        reversePairRDD.saveAsTextFile("/tmp/spark/" + StringUtils.getFileName(filePath) + "_" + String.valueOf(System.currentTimeMillis()));

        ctx.stop();

    }

    /**
     * Uses the same argument layout, but measures the first line's series against every line,
     * including itself, and writes one distance per line.
     */
    public static void main2(String[] args) {

        SparkConf sparkConf;

        sparkConf = new SparkConf().setAppName("KMedoidDTW").setMaster("local[*]").set("spark.driver.host", "localhost")
                .set("spark.scheduler.mode", "FAIR");

        SparkContext ctx = new SparkContext(sparkConf);
        JavaSparkContext jsc = new JavaSparkContext(ctx);

        final String filePath = args[0];
        final double pwe = Double.parseDouble(args[1]);
        final Wavelet filter = Enum.valueOf(Wavelet.class, args[2]);
        final int decompositionLevel = Integer.parseInt(args[3]);

        JavaRDD<String> recordRDD = jsc.textFile(filePath);
        JavaRDD<double[]> recordValuesRDD = recordRDD.map(RECORD_VALUES_MAPPER);

        // Pulled to the driver and captured by the map closure, so every task compares against the
        // same array.
        final double[] referencePattern = recordValuesRDD.first();

        JavaRDD<Double> distanceRDD = recordValuesRDD.map(new Function<double[], Double>() {

            @Override
            public Double call(double[] series) throws Exception {

                return DTW.measure(referencePattern, series, pwe, filter, decompositionLevel);
            }
        });

        // coalesce(1) writes all distances into a single part file.
        distanceRDD.coalesce(1).saveAsTextFile("/tmp/spark/" + StringUtils.getFileName(filePath) + "_" + String.valueOf(System.currentTimeMillis()));

        ctx.stop();

    }

}
