/*
 * Trains Spark MLlib single trees, random forests and gradient-boosted trees on a DataFrame, and
 * returns either the model flattened into one row per node or a table of features ranked by
 * normalised split importance. Training runs DFtoRDD, then MLlib, then Tree2List and a Tuple2Row
 * overload into the matching node schema. Evaluation runs the other way: it collects node rows to
 * the driver, turns them into tuples with Row2Tuple and into nodes with List2Tree, then predicts
 * every input row. Node rows must stay in the pre-order Tree2List writes, because List2Tree reads
 * them by position. The short public wrappers pick algorithm, impurity and class count from the
 * "index" labels.
 */
package com.skt.metis.service.usecase.skh

import scala.collection.mutable.ListBuffer
import scala.collection.mutable.MutableList

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._
import org.apache.spark.mllib.tree.DecisionTree
import org.apache.spark.mllib.tree.RandomForest
import org.apache.spark.mllib.tree.GradientBoostedTrees
import org.apache.spark.mllib.tree.configuration.Algo
import org.apache.spark.mllib.tree.configuration.Algo._
import org.apache.spark.mllib.tree.configuration.FeatureType
import org.apache.spark.mllib.tree.configuration.Strategy
import org.apache.spark.mllib.tree.impurity.Gini
import org.apache.spark.mllib.tree.impurity.Variance
import org.apache.spark.mllib.tree.loss.AbsoluteError
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.tree.model.Node
import org.apache.spark.mllib.tree.model.Predict
import org.apache.spark.mllib.tree.model.Split
import org.apache.spark.mllib.tree.model.RandomForestModel
import org.apache.spark.mllib.tree.configuration.BoostingStrategy
import org.apache.spark.mllib.tree.model.GradientBoostedTreesModel
import org.apache.spark.mllib.tree.model.DecisionTreeModel

import com.skt.metis.algs.feature.model.FSModel
import com.skt.metis.util.Converters._
import com.skt.metis.util.external.OpenHashMap

object DecisionTreeAnalysis {

    /**
     * Every node schema below is a slice of this list, so reordering it changes each layout and
     * must stay in step with the Tuple2Row overloads and Row2Tuple's positions.
     */
    val decisionTreeScheme = List(
        StructField("treeID", IntegerType, nullable = true),
        StructField("treeWeight", DoubleType, nullable = true),
        StructField("id", IntegerType, nullable = true),
        StructField("isLeaf", BooleanType, nullable = true),
        StructField("predict", DoubleType, nullable = true),
        StructField("feature", IntegerType, nullable = true),
        StructField("threshold", DoubleType, nullable = true))
    /**
     * Single-tree layout: id, isLeaf, predict, feature, threshold, the five values of one
     * Tree2List tuple.
     */
    val treeNodeScheme = StructType(decisionTreeScheme.takeRight(5))
    /**
     * Forest rows prefix treeID and skip treeWeight, matching Tuple2Row(treeID, x).
     */
    val forestNodeScheme = StructType(decisionTreeScheme.take(1) ++ decisionTreeScheme.takeRight(5))
    /**
     * Boosted rows keep all seven columns, matching Tuple2Row(treeID, treeWeight, x).
     */
    val boostedTreesNodeScheme = StructType(decisionTreeScheme)
    /**
     * Output of every evaluate method: the input label under "true" beside the model's prediction.
     */
    val resultNodeScheme = StructType(List(
        StructField("true", DoubleType, nullable = true),
        StructField("predict", DoubleType, nullable = true)))
    val selectionResultScheme = StructType(List(
        StructField("feature", IntegerType, nullable = true),
        StructField("importance", DoubleType, nullable = true)))

    /**
     * Shared by the wrappers: trees of depth 4, forests of 10 trees, and boosting with 10
     * iterations at rate 0.1.
     */
    val defaultMaxDepth = 4
    val defaultNumTrees = 10
    val defaultNumIterations = 10
    val defaultLearningRate = 0.1

    /**
     * Reads by position, so the row's first five columns must be id, isLeaf, predict, feature,
     * threshold in that order; getAs here does not look at column names.
     */
    def Row2Tuple(x: Row): (Int, Boolean, Double, Int, Double) = {
        (x.getAs[Int](0), x.getAs[Boolean](1), x.getAs[Double](2), x.getAs[Int](3), x.getAs[Double](4))
    }

    /**
     * One (feature, importance) row for selectionResultScheme.
     */
    def Tuple2Row(x: (Int, Double)): Row = {
        Row(x._1, x._2)
    }

    def Tuple2Row(x: (Int, Boolean, Double, Int, Double)): Row = {
        Row(x._1, x._2, x._3, x._4, x._5)
    }

    /**
     * Prefixes the 0-based tree index for forestNodeScheme.
     */
    def Tuple2Row(treeID: Int, x: (Int, Boolean, Double, Int, Double)): Row = {
        Row(treeID, x._1, x._2, x._3, x._4, x._5)
    }

    /**
     * The boosting weight is repeated on every node row of the same tree.
     */
    def Tuple2Row(treeID: Int, treeWeight: Double, x: (Int, Boolean, Double, Int, Double)): Row = {
        Row(treeID, treeWeight, x._1, x._2, x._3, x._4, x._5)
    }

    /**
     * Rebuilds a subtree from a pre-order list starting at index i and returns it with the index
     * just past its last entry. For example, [(1, false, 0.0, 2, 0.5), (2, true, 1.0, 0, 0.0), (3,
     * true, 0.0, 0, 0.0)] read from 0 gives node 1 splitting feature 2 at 0.5 with leaves 2 and 3,
     * plus index 3. A list that ends early throws IndexOutOfBoundsException.
     */
    def List2Tree(l: List[(Int, Boolean, Double, Int, Double)], i: Int): (Node, Int) = {
        // Only isLeaf decides the shape, and a leaf's feature and threshold are ignored.
        // Probability, impurity and stats are not stored in the rows, so they come back as 0 and
        // None; prediction needs only predict and the split.
        if (l(i)._2) {
            (new Node(l(i)._1, new Predict(l(i)._3, 0), 0, l(i)._2,
                   None,
                   None,
                   None,
                   None), i + 1)
        } else {
            // Left before right, mirroring Tree2List; the right subtree's start is only known once
            // the left one has been read. Every split is rebuilt as continuous with no categories.
            val leftNode = List2Tree(l, i + 1)
            val rightNode = List2Tree(l, leftNode._2)
            (new Node(l(i)._1, new Predict(l(i)._3, 0), 0, l(i)._2,
                   Some(new Split(l(i)._4, l(i)._5, FeatureType.Continuous, List())),
                   Some(leftNode._1),
                   Some(rightNode._1),
                   None), rightNode._2)
        }
    }

    /**
     * Flattens a subtree in pre-order: the node, then its whole left subtree, then its whole right
     * subtree, the order List2Tree expects.
     */
    def Tree2List(n: Node): MutableList[(Int, Boolean, Double, Int, Double)] = {
        if (n.isLeaf) {
            // Leaves have no split, so feature 0 and threshold 0.0 fill their columns.
            MutableList((n.id, n.isLeaf, n.predict.predict, 0, 0.0))
        } else {
            // split, leftNode and rightNode are Options, and toList(0) takes the value, which an
            // internal node has.
            MutableList((n.id, n.isLeaf, n.predict.predict, n.split.toList(0).feature, n.split.toList(0).threshold)) ++ Tree2List(n.leftNode.toList(0)) ++ Tree2List(n.rightNode.toList(0))
        }
    }

    /**
     * Per-feature importances of one tree, scaled to sum to 1. A tree with no splits, or whose
     * splits all have zero scaled gain, yields an empty map.
     */
    def getFeatureImportance(tree: DecisionTreeModel): OpenHashMap[Int, Double] = {
        val totalImportances = new OpenHashMap[Int, Double]()
        val importances: OpenHashMap[Int, Double] = new OpenHashMap[Int, Double]()

        computeFeatureImportance(tree.topNode, importances)

        val treeNorm = importances.map(_._2).sum
        // Guards the division; with a zero sum nothing is copied.
        if (treeNorm != 0) {
            val keys = importances.iterator.map(_._1).toArray
            importances.foreach { case (idx, impt) =>
                val normImpt = impt / treeNorm
                totalImportances.changeValue(idx, normImpt, _ + normImpt)
            }
        }

        totalImportances
    }

    /**
     * Each tree is normalised to sum 1 as in the single-tree overload, the shares are added per
     * feature, and the totals are rescaled to sum 1, so each tree weighs the same whatever its raw
     * gains. Example: tree A gives feature 1 a share of 0.75 and feature 2 a share of 0.25, while
     * tree B gives feature 1 all of it; totals 1.75 and 0.25 over 2 become 0.875 and 0.125.
     */
    def getFeatureImportance(trees: Array[DecisionTreeModel]): OpenHashMap[Int, Double] = {
        val totalImportances = new OpenHashMap[Int, Double]()

        trees.foreach { tree =>
            val importances: OpenHashMap[Int, Double] = new OpenHashMap[Int, Double]()

            computeFeatureImportance(tree.topNode, importances)

            val treeNorm = importances.map(_._2).sum
            if (treeNorm != 0) {
                val keys = importances.iterator.map(_._1).toArray
                importances.foreach { case (idx, impt) =>
                    val normImpt = impt / treeNorm
                    totalImportances.changeValue(idx, normImpt, _ + normImpt)
                }
            }
        }

        // Equals the number of trees that had any nonzero scaled gain, since each of those adds
        // shares summing to 1.
        val treeNorm = totalImportances.map(_._2).sum
        totalImportances.foreach { x =>
            val normImpt = x._2 / treeNorm
            // Each key here comes from the map itself, and the division is passed as the update.
            totalImportances.changeValue(x._1, normImpt, _ / treeNorm)
        }

        totalImportances
    }

    // Accumulates gain scaled by impurity per split feature over the subtree
    def computeFeatureImportance(n: Node, importances: OpenHashMap[Int, Double]): Unit = {
        if (!n.isLeaf) {
            val feature = n.split.toList(0).feature
            // Needs node stats, which freshly trained MLlib trees carry and List2Tree leaves as
            // None, so importances can only come from trained models.
            val scaledGain = n.stats.get.gain * n.stats.get.impurity
            // A feature split on at several nodes collects the sum of their scaled gains.
            importances.changeValue(feature, scaledGain, _ + scaledGain)
            computeFeatureImportance(n.leftNode.toList(0), importances)
            computeFeatureImportance(n.rightNode.toList(0), importances)
        }
    }

    def getNumClasses(data: DataFrame, label: String): Int = {
        // Labels are read from the "index" column as strings and collected to the driver. MLlib
        // takes labels 0 to numClasses - 1, so labels {0, 2} or {1, 2} give 3. Empty data makes
        // max throw.
        val labels = data.select(label).rdd.map(_.getString(0).toDouble.toInt).collect
        labels.max + 1
    }

    /**
     * Labels are truncated to Int and the largest plus one is the class count; all labels are
     * collected to the driver, and an empty RDD makes max throw.
     */
    def getNumClasses(data: RDD[LabeledPoint]): Int = {
        val labels = data.map(_.label.toInt).collect
        labels.max + 1
    }

    /**
     * Any label with a fractional part makes the whole column a regression target: "1", "2", "2.5"
     * sum to 0.5 and give Regression, while "0", "1", "3" give Classification. The column must
     * hold strings, and reduce throws on empty data.
     */
    def getLabelType(data: DataFrame, label: String): Algo = {
        if (data.select(label).rdd.map(_.getString(0).toDouble).map(x => (x.toInt - x).abs).reduce(_ + _) > 0) {
            Algo.Regression
        } else {
            Algo.Classification
        }
    }

    /**
     * Same fractional-part test on LabeledPoint labels.
     */
    def getLabelType(data: RDD[LabeledPoint]): Algo = {
        if (data.map(x => (x.label.toInt - x.label).abs).reduce(_ + _) > 0) {
            Algo.Regression
        } else {
            Algo.Classification
        }
    }

    /**
     * Returns node rows in treeNodeScheme for out "model", or features by descending importance in
     * selectionResultScheme for "feature"; any other out throws MatchError.
     */
    def trainTree(spark: SparkSession,
                  data: DataFrame,
                  strategy: Strategy,
                  out: String): DataFrame = {
        // DFtoRDD builds the LabeledPoints MLlib trains on from the "index" and "values" columns.
        val rdd = DFtoRDD(data, "index", "values")
        val tree = DecisionTree.train(rdd, strategy)
        out match {
            case "model" =>
                // parallelize slices the list into contiguous partitions, so collecting this
                // DataFrame returns the nodes in pre-order, as evaluateTree needs.
                val rowRDD = spark.sparkContext.parallelize(Tree2List(tree.topNode).toList).map(Tuple2Row(_))
                spark.createDataFrame(rowRDD, treeNodeScheme)
            case "feature" =>
                val totalImportances = getFeatureImportance(tree)
                val rowRDD = spark.sparkContext.parallelize(totalImportances.iterator.toSeq.sortBy(-_._2).map(Tuple2Row(_)))
                spark.createDataFrame(rowRDD, selectionResultScheme)
        }
    }

    /**
     * Rebuilds one tree from node rows and returns label and prediction for every labelled row.
     */
    def evaluateTree(spark: SparkSession,
                     data: DataFrame,
                     model: DataFrame,
                     algo: Algo): DataFrame = {
        val rdd = DFtoRDD(data, "index", "values")
        // The model's columns must be in treeNodeScheme order, since select("*") keeps them as
        // stored and Row2Tuple reads by position; its rows must be in Tree2List's pre-order.
        val tree = new DecisionTreeModel(List2Tree(model.select("*").collect.map(Row2Tuple(_)).toList, 0)._1,
                                         algo)
        val rowRDD = rdd.map { x => Row(x.label, tree.predict(x.features)) }
        spark.createDataFrame(rowRDD, resultNodeScheme)
    }

    /**
     * A regressor when the strategy says Regression, else a classifier, with "auto" feature
     * subsets and seed 123 so the same data gives the same forest.
     */
    def trainTrees(spark: SparkSession,
                   data: DataFrame,
                   strategy: Strategy,
                   numTrees: Int,
                   out: String): DataFrame = {
        val rdd = DFtoRDD(data, "index", "values")
        val trees = if (strategy.getAlgo == Regression) {
            RandomForest.trainRegressor(rdd, strategy, numTrees, "auto", 123)
        } else {
            RandomForest.trainClassifier(rdd, strategy, numTrees, "auto", 123)
        }
        out match {
            case "model" =>
                val rowRDD = new ListBuffer[RDD[Row]]()
                // One small RDD per tree, each node row tagged with its 0-based tree index,
                // unioned into one table.
                for (i <- 1 to trees.trees.length) {
                    rowRDD += spark.sparkContext.parallelize(Tree2List(trees.trees(i - 1).topNode).toList).map(x => Tuple2Row(i - 1, x))
                }
                spark.createDataFrame(rowRDD.reduceLeft(_ union _), forestNodeScheme)
            case "feature" =>
                val totalImportances = getFeatureImportance(trees.trees)
                val rowRDD = spark.sparkContext.parallelize(totalImportances.iterator.toSeq.sortBy(-_._2).map(Tuple2Row(_)))
                spark.createDataFrame(rowRDD, selectionResultScheme)
        }
    }

    /**
     * MLlib's forest averages the trees for regression and takes a majority vote for
     * classification.
     */
    def evaluateTrees(spark: SparkSession,
                      data: DataFrame,
                      model: DataFrame,
                      algo: Algo): DataFrame = {
        val rdd = DFtoRDD(data, "index", "values")
        val tree = new ListBuffer[DecisionTreeModel]()
        // Tree IDs are read as dense from 0 to the maximum, as trainTrees writes them; an ID with
        // no rows hands List2Tree an empty list, which throws.
        val maxTreeID = model.select("treeID").collect.map(_.getInt(0)).max
        for (i <- 0 to maxTreeID) {
            // One filter and collect per tree, so one Spark job each; columns are chosen by name,
            // so treeID's position in the table does not matter.
            tree += new DecisionTreeModel(List2Tree(model.filter("treeID = %d".format(i)).select("id", "isLeaf", "predict", "feature", "threshold").collect.map(Row2Tuple(_)).toList, 0)._1,
                                          algo)
        }
        val trees = new RandomForestModel(algo, tree.toArray)
        val rowRDD = rdd.map { x => Row(x.label, trees.predict(x.features)) }
        spark.createDataFrame(rowRDD, resultNodeScheme)
    }

    /**
     * The number of trees comes from the strategy's iterations, not from numTrees.
     */
    def trainBoostedTrees(spark: SparkSession,
                          data: DataFrame,
                          strategy: BoostingStrategy,
                          numTrees: Int,
                          out: String): DataFrame = {
        val rdd = DFtoRDD(data, "index", "values")
        val trees = GradientBoostedTrees.train(rdd, strategy)
        out match {
            case "model" =>
                val rowRDD = new ListBuffer[RDD[Row]]()
                for (i <- 1 to trees.trees.length) {
                    rowRDD += spark.sparkContext.parallelize(Tree2List(trees.trees(i - 1).topNode).toList).map(x => Tuple2Row(i - 1, trees.treeWeights(i - 1), x))
                }
                spark.createDataFrame(rowRDD.reduceLeft(_ union _), boostedTreesNodeScheme)
            case "feature" =>
                val totalImportances = getFeatureImportance(trees.trees)
                val rowRDD = spark.sparkContext.parallelize(totalImportances.iterator.toSeq.sortBy(-_._2).map(Tuple2Row(_)))
                spark.createDataFrame(rowRDD, selectionResultScheme)
        }
    }

    def evaluateBoostedTrees(spark: SparkSession,
                             data: DataFrame,
                             model: DataFrame,
                             algo: Algo): DataFrame = {
        val rdd = DFtoRDD(data, "index", "values")
        val tree = new ListBuffer[DecisionTreeModel]()
        val treeWeights = new ListBuffer[Double]()
        val maxTreeID = model.select("treeID").collect.map(_.getInt(0)).max
        for (i <- 0 to maxTreeID) {
            tree += new DecisionTreeModel(List2Tree(model.filter("treeID = %d".format(i)).select("id", "isLeaf", "predict", "feature", "threshold").collect.map(Row2Tuple(_)).toList, 0)._1,
                                          algo)
            // All rows of one tree carry the same weight, so max just recovers it.
            treeWeights += model.filter("treeID = %d".format(i)).select("treeWeight").collect.map(_.getDouble(0)).max
        }
        val trees = new GradientBoostedTreesModel(algo, tree.toArray, treeWeights.toArray)
        val rowRDD = rdd.map { x => Row(x.label, trees.predict(x.features)) }
        spark.createDataFrame(rowRDD, resultNodeScheme)
    }

    /**
     * Gini tree of depth 4 with as many classes as the largest label plus one.
     */
    def trainTreeClassifier(spark: SparkSession,
                            data: DataFrame): DataFrame = {
        trainTree(spark,
                  data,
                  new Strategy(Classification, Gini, defaultMaxDepth, getNumClasses(data, "index")),
                  "model")
    }

    def trainTreeRegressor(spark: SparkSession,
                           data: DataFrame): DataFrame = {
        trainTree(spark,
                  data,
                  new Strategy(Regression, Variance, defaultMaxDepth),
                  "model")
    }

    def trainTreeSelector(spark: SparkSession,
                          data: DataFrame): DataFrame = {
        // Train a DecisionTree model.
        //  Empty categoricalFeaturesInfo indicates all is features are continuous.
        val labelType = getLabelType(data, "index")
        trainTree(spark,
                  data,
                  if (labelType == Regression) {
                  new Strategy(Regression, Variance, defaultMaxDepth)
                  } else {
                  new Strategy(Classification, Gini, defaultMaxDepth, getNumClasses(data, "index"))
                  },
                  "feature")
    }

    def evaluateTreeClassifier(spark: SparkSession,
                               data: DataFrame,
                               model: DataFrame): DataFrame = {
        evaluateTree(spark, data, model, Classification)
    }

    def evaluateTreeRegressor(spark: SparkSession,
                              data: DataFrame,
                              model: DataFrame): DataFrame = {
        evaluateTree(spark, data, model, Regression)
    }

    /**
     * Ten-tree Gini forest with the class count read from the labels.
     */
    def trainForestClassifier(spark: SparkSession,
                              data: DataFrame): DataFrame = {
        trainTrees(spark,
                   data,
                   new Strategy(Classification, Gini, defaultMaxDepth, getNumClasses(data, "index")),
                   defaultNumTrees,
                   "model")
    }

    def trainForestRegressor(spark: SparkSession,
                             data: DataFrame): DataFrame = {
        trainTrees(spark,
                   data,
                   new Strategy(Regression, Variance, defaultMaxDepth),
                   defaultNumTrees,
                   "model")
    }

    /**
     * The ranking sums normalised importances over all ten trees.
     */
    def trainForestSelector(spark: SparkSession,
                            data: DataFrame): DataFrame = {
        // Train a RandomForest model.
        //  Empty categoricalFeaturesInfo indicates all features are continuous.
        val labelType = getLabelType(data, "index")
        trainTrees(spark,
                   data,
                   if (labelType == Regression) {
                   new Strategy(Regression, Variance, defaultMaxDepth)
                   } else {
                   new Strategy(Classification, Gini, defaultMaxDepth, getNumClasses(data, "index"))
                   },
                   defaultNumTrees,
                   "feature")
    }

    def evaluateForestClassifier(spark: SparkSession,
                                 data: DataFrame,
                                 model: DataFrame): DataFrame = {
        evaluateTrees(spark, data, model, Classification)
    }

    def evaluateForestRegressor(spark: SparkSession,
                                data: DataFrame,
                                model: DataFrame): DataFrame = {
        evaluateTrees(spark, data, model, Regression)
    }

    /**
     * Binary boosting: the class count is fixed at 2, with AbsoluteError loss and 10 iterations.
     */
    def trainBoostedTreesClassifier(spark: SparkSession,
                                    data: DataFrame): DataFrame = {
        val boostingStrategy = new BoostingStrategy(new Strategy(Classification, Gini, defaultMaxDepth, 2),
                                                    AbsoluteError,
                                                    defaultNumIterations,
                                                    defaultLearningRate)

        trainBoostedTrees(spark, data, boostingStrategy, defaultNumTrees, "model")
    }

    /**
     * Variance trees boosted with AbsoluteError loss, 10 iterations at rate 0.1.
     */
    def trainBoostedTreesRegressor(spark: SparkSession,
                                   data: DataFrame): DataFrame = {
        val boostingStrategy = new BoostingStrategy(new Strategy(Regression, Variance, defaultMaxDepth),
                                                    AbsoluteError,
                                                    defaultNumIterations,
                                                    defaultLearningRate)

        trainBoostedTrees(spark, data, boostingStrategy, defaultNumTrees, "model")
    }

    def trainBoostedTreesSelector(spark: SparkSession,
                                  data: DataFrame): DataFrame = {
        // Train a GradientBoostedTrees model.
        //  Empty categoricalFeaturesInfo indicates all features are continuous.
        //  Boosted classification is binary only, so other labels are boosted as a regression.
        val labelType = getLabelType(data, "index")
        val numClasses = getNumClasses(data, "index")
        // Labels 0, 1, 2 give 3 classes and so a regression; labels 0 and 1 give a binary Gini
        // classifier.
        val boostingStrategy = new BoostingStrategy(if (labelType == Regression || numClasses > 2) {
                                                    new Strategy(Regression, Variance, defaultMaxDepth)
                                                    } else {
                                                    new Strategy(Classification, Gini, defaultMaxDepth, numClasses)
                                                    },
                                                    AbsoluteError,
                                                    defaultNumIterations,
                                                    defaultLearningRate)

        trainBoostedTrees(spark, data, boostingStrategy, defaultNumTrees, "feature")
    }

    def evaluateBoostedTreesClassifier(spark: SparkSession,
                                       data: DataFrame,
                                       model: DataFrame): DataFrame = {
        evaluateBoostedTrees(spark, data, model, Classification)
    }

    def evaluateBoostedTreesRegressor(spark: SparkSession,
                                      data: DataFrame,
                                      model: DataFrame): DataFrame = {
        evaluateBoostedTrees(spark, data, model, Regression)
    }

    /**
     * Keeps the numSelection most important features of a forest trained on the LabeledPoints.
     * slice clips, so asking for more returns every ranked feature, and features never split on
     * are absent.
     */
    def trainRFSelector(spark: SparkSession,
                        data: RDD[LabeledPoint],
                        numRows: Int,
                        numSelection: Int,
                        numTrees: Int = 50): FSModel = {
        val (trees, algoType) = trainRandomForest(data, numRows, numTrees)
        val totalImportances = getFeatureImportance(trees.trees)

        // unzip gives feature indices and importances in the same descending order.
        val ti = totalImportances.toArray.sortBy(-_._2).slice(0, numSelection).unzip
        val model = new FSModel("Random Forest", ti._1.toArray, ti._2.toArray)
        // predictRF is run with the forest, data and algo before the selector itself is returned.
        model.predictRF(trees, data, algoType)

        model
    }

    /**
      * The forest behind trainRFSelector, also used to evaluate other selectors' features
      *
      * @return the forest and whether it is a regression or a classification
      */
    def trainRandomForest(data: RDD[LabeledPoint],
                          numRows: Int,
                          numTrees: Int = 50): (RandomForestModel, Algo) = {
        // Train a RandomForest model.
        //  Empty categoricalFeaturesInfo indicates all features are continuous.
        val numInstancesPerNode = scala.math.ceil(numRows * 0.05).toInt // at least 5% of total instances
        // Each node must keep ceil(5% of numRows) instances: 1000 rows need 50 and 30 rows need 2.
        // numRows is taken as given, not counted from data.
        val algoType = getLabelType(data)
        // featureSubsetStrategy "all" lets every split consider every feature, so trees differ
        // only through row sampling, fixed by seed 123.
        val trees = if (algoType.equals(Regression)) {
            RandomForest.trainRegressor(data,
                                        new Strategy(algo = Regression,
                                                     impurity = Variance,
                                                     maxDepth = defaultMaxDepth,
                                                     minInstancesPerNode = numInstancesPerNode),
                                        numTrees = numTrees,
                                        featureSubsetStrategy = "all",
                                        seed = 123)
        } else {
            // getNumClasses collects every label to the driver once more.
            RandomForest.trainClassifier(data,
                                         new Strategy(algo = Classification,
                                                      impurity = Gini,
                                                      maxDepth = defaultMaxDepth,
                                                      numClasses = getNumClasses(data),
                                                      minInstancesPerNode = numInstancesPerNode),
                                         numTrees = numTrees,
                                         featureSubsetStrategy = "all",
                                         seed = 123)
        }
        (trees, algoType)
    }

}
