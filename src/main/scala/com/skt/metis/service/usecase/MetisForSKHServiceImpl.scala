package com.skt.metis.service.usecase

import java.util. { List => JList, Map => JMap }
import java.util.concurrent.TimeUnit

import org.apache.spark.HashPartitioner
import org.apache.spark.sql. { DataFrame, SparkSession }
import org.apache.spark.mllib.linalg.Vector
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.tree.configuration.Algo
import org.apache.spark.rdd.RDD

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.concurrent. { Await, Future }
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util. { Failure, Success }

import com.skt.metis.algs.preprocessing.FilterPivotMatrix._
import com.skt.metis.algs.feature.model.FSModel
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.entity.chart. { Chart, ChartItem, InfoItem, MatrixItem }
import com.skt.metis.service.MetisForSKHService
import com.skt.metis.service.usecase.skh._
import com.skt.metis.util.RDDUtils
import com.skt.metis.util.Converters._

class MetisForSKHServiceImpl extends MetisForSKHService {

  /**
    * PCA Train
    *
    * @param spark SparkSession
    * @param dataset Dataset[Row]
    * @param parameters JMap[String, Any]
    * @return DataFrame
    */
  override def trainPCA(spark: SparkSession
               , dataset: DataFrame
               , parameters: JMap[String, Object]): DataFrame = {
    // Each key must be present, otherwise asScala lookup throws NoSuchElementException. A value of
    // the wrong boxed type throws ClassCastException.
    val grpNames = WrangleAnalysis.convert2DArray(parameters.asScala("grpNames").asInstanceOf[JList[JList[String]]].asScala.toArray)
    val colNames = parameters.asScala("colNames").asInstanceOf[JList[String]].asScala.toArray
    val stepIds = parameters.asScala("stepIds").asInstanceOf[JList[String]].asScala.toArray[String]
    val isDataset = parameters.asScala("isDataset").asInstanceOf[Boolean]
    // The munged data is cached because a run with several steps maps over it once per step,
    // inside concurrent futures.
    val mungeDataset = WrangleAnalysis.mungeDGGDataset(dataset, grpNames).cache()

    val responses = executeDGG(mungeDataset
      , grpNames
      , colNames
      , stepIds
      , isDataset)

    // The cache is released only after executeDGG has returned, because every step has finished
    // using the data by then.
    mungeDataset.unpersist()

    ResToDF(spark, responses)
  }

  /**
    * DTW K-Medois Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param parameters JMap[String, Any]
    * @return DataFrame
    */
  override def trainKDTW(spark: SparkSession
                    , dataSet: DataFrame
                    , parameters: JMap[String, Object]): DataFrame = {
    // windowSize must arrive as a boxed Double. An Integer value throws ClassCastException.
    val windowSize = parameters.asScala("windowSize").asInstanceOf[Double]

    ResToDF(spark, Array[ResponseEntity](ClassificationAnalysis.buildKMedoidDTWModel(spark, dataSet, windowSize)))
  }

  /**
    * DTW K-Medois Eval
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param paramSet Dataset[Row]
    * @param parameters JMap[String, Any]
    * @return DataFrame
    */
  override def evaluateKDTW(spark: SparkSession
                   , dataSet: DataFrame
                   , paramSet: DataFrame
                   , parameters: JMap[String, Object]): DataFrame = {
    val windowSize = parameters.asScala("windowSize").asInstanceOf[Double]

    ResToDF(spark, Array[ResponseEntity](ClassificationAnalysis.measureDTWDistance(spark, dataSet, paramSet, windowSize)))
  }

  /**
    * Hoteling T2 Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param parameters JMap[String, Object]
    * @return DataFrame
    */
  override def trainHT2(spark: SparkSession
               , dataSet: DataFrame
               , parameters: JMap[String, Object]): DataFrame = {
    // The list cast is unchecked, so a list element that is not a Double fails only later, when it
    // is read.
    val limitFilters = parameters.asScala("limitFilters").asInstanceOf[JList[Double]].asScala.toArray
    val colNames = parameters.asScala("colNames").asInstanceOf[JList[String]].asScala.toArray
    val probability = parameters.asScala("probability").asInstanceOf[Double]

    ResToDF(spark, Array[ResponseEntity](FDCMtrendAnalysis.buildHT2Model(spark, dataSet, limitFilters, colNames, probability)))
  }

  /**
    * Hoteling T2 Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param parameters JMap[String, Object]
    * @return DataFrame
    */
  override def trainHT2OnWafers(spark: SparkSession
                       , dataSet: DataFrame
                       , parameters: JMap[String, Object]): DataFrame = {
    val limitFilters = parameters.asScala("limitFilters").asInstanceOf[JList[Double]].asScala.toArray
    val colNames = parameters.asScala("colNames").asInstanceOf[JList[String]].asScala.toArray
    val probability = parameters.asScala("probability").asInstanceOf[Double]
    // A missing key throws, and a null value unboxes to false.
    val isSimultaneous = parameters.asScala("isSimultaneous").asInstanceOf[Boolean]

    ResToDF(spark, Array[ResponseEntity](FDCMtrendAnalysis.run(spark, dataSet, limitFilters, colNames, probability, isSimultaneous)))
  }

  /**
    * Hoteling T2 Eval
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param paramSet Dataset[Row]
    * @param parameters JMap[String, Object]
    * @return DataFrame
    */
  override def evaluateHT2OnWafers(spark: SparkSession
                          , dataSet: DataFrame
                          , paramSet: DataFrame
                          , parameters: JMap[String, Object]): DataFrame = {
    val limitFilters = parameters.asScala("limitFilters").asInstanceOf[JList[Double]].asScala.toArray
    val colNames = parameters.asScala("colNames").asInstanceOf[JList[String]].asScala.toArray

    ResToDF(spark, Array[ResponseEntity](FDCMtrendAnalysis.measureByWafers(dataSet, paramSet, limitFilters, colNames)))
  }

  /**
    * Hoteling T2 Eval
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param paramSet Dataset[Row]
    * @param parameters JMap[String, Object]
    * @return DataFrame
    */
  override def evaluateHT2OnParameters(spark: SparkSession
                              , dataSet: DataFrame
                              , paramSet: DataFrame
                              , parameters: JMap[String, Object]): DataFrame = {
    val colNames = parameters.asScala("colNames").asInstanceOf[JList[String]].asScala.toArray

    ResToDF(spark, Array[ResponseEntity](FDCMtrendAnalysis.measureByParameters(spark, dataSet, paramSet, colNames)))
  }

  /**
    * LASSO Regression Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param parameters Array[Any]
    * @return DataFrame
    */
  override def trainLASSO(spark: SparkSession
                 , dataSet: DataFrame
                 , parameters: Array[Object]) : DataFrame = {

    ResToDF(spark, Array[ResponseEntity](RegressionAnalysis.buildLASSOModel(dataSet)))
  }

  /**
    * LASSO Regression Eval
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param paramSet Dataset[Row]
    * @return DataFrame
    */
  override def evaluateLASSO(spark: SparkSession
                    , dataSet: DataFrame
                    , paramSet: DataFrame) : DataFrame = {

    RegressionAnalysis.computeResidual(spark, dataSet, paramSet)
  }

  /**
    * Decision Tree Classifier Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainDTClassifier(spark: SparkSession
                        , dataSet: DataFrame) : DataFrame = {

    DecisionTreeAnalysis.trainTreeClassifier(spark, dataSet)
  }

  /**
    * Decision Tree Classifier Eval
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param paramSet Dataset[Row]
    * @return DataFrame
    */
  override def evaluateDTClassifier(spark: SparkSession
                           , dataSet: DataFrame
                           , paramSet: DataFrame) : DataFrame = {

    DecisionTreeAnalysis.evaluateTreeClassifier(spark, dataSet, paramSet)
  }

  /**
    * Decision Tree Regressor Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainDTRegressor(spark: SparkSession
                       , dataSet: DataFrame) : DataFrame = {

    DecisionTreeAnalysis.trainTreeRegressor(spark, dataSet)
  }

  /**
    * Decision Tree Regressor Eval
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param paramSet Dataset[Row]
    * @return DataFrame
    */
  override def evaluateDTRegressor(spark: SparkSession
                          , dataSet: DataFrame
                          , paramSet: DataFrame) : DataFrame = {

    DecisionTreeAnalysis.evaluateTreeRegressor(spark, dataSet, paramSet)
  }

  /**
    * Random Forest Classifier Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainRFClassifier(spark: SparkSession
                        , dataSet: DataFrame) : DataFrame = {

    DecisionTreeAnalysis.trainForestClassifier(spark, dataSet)
  }

  /**
    * Random Forest Classifier Eval
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param paramSet Dataset[Row]
    * @return DataFrame
    */
  override def evaluateRFClassifier(spark: SparkSession
                           , dataSet: DataFrame
                           , paramSet: DataFrame) : DataFrame = {

    DecisionTreeAnalysis.evaluateForestClassifier(spark, dataSet, paramSet)
  }

  /**
    * Random Forest Regressor Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainRFRegressor(spark: SparkSession
                       , dataSet: DataFrame) : DataFrame = {

    DecisionTreeAnalysis.trainForestRegressor(spark, dataSet)
  }

  /**
    * Random Forest Regressor Eval
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param paramSet Dataset[Row]
    * @return DataFrame
    */
  override def evaluateRFRegressor(spark: SparkSession
                          , dataSet: DataFrame
                          , paramSet: DataFrame) : DataFrame = {

    DecisionTreeAnalysis.evaluateForestRegressor(spark, dataSet, paramSet)
  }

  /**
    * Gradient-Boosted Tree Classifier Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainGBTClassifier(spark: SparkSession
                         , dataSet: DataFrame) : DataFrame = {

    DecisionTreeAnalysis.trainBoostedTreesClassifier(spark, dataSet)
  }

  /**
    * Gradient-Boosted Tree Classifier Eval
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param paramSet Dataset[Row]
    * @return DataFrame
    */
  override def evaluateGBTClassifier(spark: SparkSession
                            , dataSet: DataFrame
                            , paramSet: DataFrame) : DataFrame = {

    DecisionTreeAnalysis.evaluateBoostedTreesClassifier(spark, dataSet, paramSet)
  }

  /**
    * Gradient-Boosted Tree Regressor Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainGBTRegressor(spark: SparkSession
                        , dataSet: DataFrame) : DataFrame = {

    DecisionTreeAnalysis.trainBoostedTreesRegressor(spark, dataSet)
  }

  /**
    * Gradient-Boosted Tree Regressor Eval
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param paramSet Dataset[Row]
    * @return DataFrame
    */
  override def evaluateGBTRegressor(spark: SparkSession
                           , dataSet: DataFrame
                           , paramSet: DataFrame) : DataFrame = {

    DecisionTreeAnalysis.evaluateBoostedTreesRegressor(spark, dataSet, paramSet)
  }

  /**
    * Decision Tree Feature Importance Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainDTSelector(spark: SparkSession
                      , dataSet: DataFrame) : DataFrame = {

    ResToDF(spark, Array[ResponseEntity](toFSEntity("Decision Tree", DecisionTreeAnalysis.trainTreeSelector(spark, dataSet))))
  }

  /**
    * Random Forest Feature Importances Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainRFSelector(spark: SparkSession
                      , dataSet: DataFrame
                      , parameters: JMap[String, Object]) : DataFrame = {
    // Filtering, scaling and removal of correlated columns happen before the forest is trained.
    // The selection count is already clamped to the number of groups that remain.
    val (validDataset, validColNames, validSelection, validInstance, isDataset) = filterFS(dataSet, parameters.asScala)

    val rf = computeRFFS(spark
      , validDataset
      , validColNames
      , validSelection
      , validInstance
      , isDataset)

    ResToDF(spark, Array[ResponseEntity](rf))
  }

  /**
    * Gradient Boost Tree Feature Importances Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainGBTSelector(spark: SparkSession
                       , dataSet: DataFrame) : DataFrame = {

    ResToDF(spark, Array[ResponseEntity](toFSEntity("Gradient Boosted Trees", DecisionTreeAnalysis.trainBoostedTreesSelector(spark, dataSet))))
  }

  /**
    * Mutual Information Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainMutualInfoFS(spark: SparkSession
                        , dataSet: DataFrame
                        , parameters: JMap[String, Object]) : DataFrame = {
    // The full parameter map is passed on so that computeMIFS can read its MI.* keys.
    val (validDataset, validColNames, validSelection, validInstance, isDataset) = filterFS(dataSet, parameters.asScala)

    val mi = computeMIFS(spark
      , validDataset
      , validColNames
      , validSelection
      , validInstance
      , isDataset
      , parameters.asScala)

    ResToDF(spark, Array[ResponseEntity](mi))
  }

  /**
    * SVM Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainSVM(spark: SparkSession
               , dataSet: DataFrame) : DataFrame = {

    ClassificationAnalysis.buildSVMModel(spark, dataSet)
  }

  /**
    * SVM Eval
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param paramSet Dataset[Row]
    * @return DataFrame
    */
  override def evaluateSVM(spark: SparkSession
                  , dataSet: DataFrame
                  , paramSet: DataFrame) : DataFrame = {

    ClassificationAnalysis.evaluateSVM(spark, dataSet, paramSet)
  }

  /**
    * ANOVA Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param parameters Array[String]
    * @return DataFrame
    */
  override def trainANOVA(spark: SparkSession
                 , dataSet: DataFrame
                 , parameters: Array[String]) : DataFrame = {

    ANOVAAnalysis.obtainANOVA(spark, dataSet, parameters)
  }

  /**
    * ANOVA Evaluate
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @param paramSet Dataset[Row]
    * @return DataFrame
    */
  override def evaluateANOVA(spark: SparkSession
                    , dataSet: DataFrame
                    , paramSet: DataFrame) : DataFrame = {

    ANOVAAnalysis.evaluateANOVA(spark, dataSet, paramSet)
  }

  /**
    * Correlation Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainCorrelation(spark: SparkSession
                       , dataSet: DataFrame) : DataFrame = {

    CorrelationAnalysis.run(spark, dataSet)
  }

  /**
    * Association
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainAssociation(spark: SparkSession
                       , dataSet: DataFrame) : DataFrame = {

    AssociationAnalysis.run(spark, dataSet)
  }

  /**
    * Feature Selection
    *
    * @param spark SparkSession
    * @param dataset Dataset[Row]
    * @param parameters JMap[String, Object]
    * @return DataFrame
    */
  override def trainFS(spark: SparkSession
              , dataset: DataFrame
              , parameters: JMap[String, Object]): DataFrame = {
    val (validDataset, validColNames, validSelection, validInstance, isDataset) = filterFS(dataset, parameters.asScala)
    // The algorithm type is decided from the "index" column of the unfiltered input, before any
    // rows or columns are dropped by filterFS.
    val results: Array[ResponseEntity] = if (discriminateAlgoType(dataset, "index") == Algo.Regression) {
        executeFSReg(spark
          , validDataset
          , validColNames
          , validSelection
          , validInstance
          , isDataset
          , parameters.asScala)
      } else {
        executeFSCls(spark
          , validDataset
          , validColNames
          , validSelection
          , validInstance
          , isDataset
          , parameters.asScala)
    }

    ResToDF(spark, results)
  }

  private def executeFSReg(spark: SparkSession
                           , dataset: RDD[LabeledPoint]
                           , colNames: Array[Array[String]]
                           , numSelection: Int
                           , rowNames: Array[String]
                           , isDataset: Boolean
                           , parameters: mutable.Map[String, Object]): Array[ResponseEntity] = {
    val start = System.nanoTime

    // The three futures start as soon as they are created on the global execution context, so MI,
    // RF and LARS run at the same time against one SparkSession. The for-comprehension further
    // down only joins their results.
    val miFuture = Future {
      computeMIFS(spark
        , dataset
        , colNames
        , numSelection
        , rowNames
        , isDataset
        , parameters)
    }

    miFuture onComplete {
      // Elapsed time is measured from a start shared by all three tasks, and toSeconds truncates
      // it, so a task that took 0.9s reports 0s.
      case Success(results) => println(s"MI completed: ${TimeUnit.NANOSECONDS.toSeconds(System.nanoTime - start)}s");
      case Failure(e) => new ResponseEntity("Mutual Information", null,
        Array[InfoItem](new InfoItem("error", Array[String](e.getMessage))))
    }

    val rfFuture = Future {
      computeRFFS(spark
        , dataset
        , colNames
        , numSelection
        , rowNames
        , isDataset)
    }

    rfFuture onComplete {
      case Success(results) => println(s"RF completed: ${TimeUnit.NANOSECONDS.toSeconds(System.nanoTime - start)}s");
    case Failure(e) => new ResponseEntity("Random Forest", null,
      Array[InfoItem](new InfoItem("error", Array[String](e.getMessage))))
    }

    val larsFuture = Future {
      computeLARSFS(spark
        , dataset
        , colNames
        , numSelection
        , rowNames
        , isDataset)
    }

    larsFuture onComplete {
      case Success(results) => println(s"LARS completed: ${TimeUnit.NANOSECONDS.toSeconds(System.nanoTime - start)}s");
      case Failure(e) => new ResponseEntity("LARS", null,
        Array[InfoItem](new InfoItem("error", Array[String](e.getMessage))))
    }

    val tasks = for {
      mi <- miFuture
      rf <- rfFuture
      lars <- larsFuture
    } yield (mi, rf, lars)

    // If any one of the three futures fails, the combined future fails and Await rethrows that
    // error here. If the tasks take longer than one hour, a TimeoutException is thrown. The Seq
    // holds a single element, so head is the only result.
    val response = Await.result(Future.sequence(Seq(tasks)), 1.hours)
    // The order of the returned array is MI, then RF, then LARS.
    Array[ResponseEntity](response.head._1, response.head._2, response.head._3)
  }

  private def executeFSCls(spark: SparkSession
                           , dataset: RDD[LabeledPoint]
                           , colNames: Array[Array[String]]
                           , numSelection: Int
                           , rowNames: Array[String]
                           , isDataset: Boolean
                           , parameters: mutable.Map[String, Object]): Array[ResponseEntity] = {
    val start = System.nanoTime

    // The classification path computes only the random-forest selector. MI and LARS are run only
    // for regression labels.
    val rfFuture = Future {
      computeRFFS(spark
        , dataset
        , colNames
        , numSelection
        , rowNames
        , isDataset)
    }

    rfFuture onComplete {
      case Success(results) => println(s"RF completed: ${TimeUnit.NANOSECONDS.toSeconds(System.nanoTime - start)}s");
      case Failure(e) => new ResponseEntity("Random Forest", null,
        Array[InfoItem](new InfoItem("error", Array[String](e.getMessage))))
    }

    val tasks = for {
      rf <- rfFuture
    } yield rf

    // Same rules as the regression path: the wait is one hour at most, and a failure in RF is
    // rethrown here.
    val response = Await.result(Future.sequence(Seq(tasks)), 1.hours)
    Array[ResponseEntity](response.head)
  }

  /**
    * LARS Selector Train
    *
    * @param spark SparkSession
    * @param dataSet Dataset[Row]
    * @return DataFrame
    */
  override def trainLARSSelector(spark: SparkSession
                        , dataSet: DataFrame
                        , parameters: JMap[String, Object]) : DataFrame = {
    // LARS runs on the same filtered and standardized features as the other selectors.
    val (validDataset, validColNames, validSelection, validInstance, isDataset) = filterFS(dataSet, parameters.asScala)

    val lars = computeLARSFS(spark
      , validDataset
      , validColNames
      , validSelection
      , validInstance
      , isDataset)

    ResToDF(spark, Array[ResponseEntity](lars))
  }

  private def computeMIFS(spark: SparkSession
                          , dataset: RDD[LabeledPoint]
                          , params: Array[Array[String]]
                          , selection: Int
                          , instances: Array[String]
                          , isDataset: Boolean
                          , parameters: mutable.Map[String, Object]) : ResponseEntity = {
    // Every MI.* key must be present, otherwise the lookup throws NoSuchElementException. The
    // labelGroupBin entries can be of any type, because they are turned into strings.
    val mode = parameters("MI.mode").asInstanceOf[String]
    val labelBin = parameters("MI.labelBin").asInstanceOf[String]
    val featBin = parameters("MI.featBin").asInstanceOf[String]
    val labelGroupBin: Array[Object] = parameters("MI.labelGroupBin").asInstanceOf[JList[Object]].asScala.toArray
    // The instance count passed here is the number of collected instance names.
    val mi: FSModel = FDCParaAnalysis.buildMIFSModel(
      dataset
      , instances.length
      , selection
      , mode
      , labelBin
      , featBin
      , labelGroupBin.map(_.toString))

    makeFSEntity(mi, params, instances, isDataset, dataset)
  }

  private def computeRFFS(spark: SparkSession
                          , dataset: RDD[LabeledPoint]
                          , params: Array[Array[String]]
                          , selection: Int
                          , instances: Array[String]
                          , isDataset: Boolean) : ResponseEntity = {
  
    // The instance count passed here is the number of collected instance names.
    val model = DecisionTreeAnalysis.trainRFSelector(spark
      , dataset
      , instances.length
      , selection)
   
    makeFSEntity(model, params, instances, isDataset, dataset)
  }

  private def computeLARSFS(spark: SparkSession
                            , dataset: RDD[LabeledPoint]
                            , params: Array[Array[String]]
                            , selection: Int
                            , instances: Array[String]
                            , isDataset: Boolean) : ResponseEntity = {
    // LARS receives only the rows and the selection count. Names and instances are used only when
    // the response is built.
    val model = RegressionAnalysis.buildLARSFSModel(dataset
      , selection)

    makeFSEntity(model, params, instances, isDataset, dataset)
  }

  private def computeLASSOFS(spark: SparkSession
                             , rows: RDD[LabeledPoint]
                             , params: Array[String]
                             , selection: Int
                             , parameters: Array[Object]) : ResponseEntity = {
    RegressionAnalysis.buildLASSOFSModel(rows, params, selection)
  }

  private def toFSEntity(title: String, dataSet: DataFrame): ResponseEntity = {
    // Feature ids and importances are collected in two separate passes and paired by position. The
    // "feature" column must hold Int values and the "importance" column must hold Double values.
    val featureOrderings = dataSet.select("feature").rdd.map(r => r.getInt(0).toString).collect
    val featureScore = dataSet.select("importance").rdd.map(r => r.getDouble(0)).collect
    val fsItem = ChartItem("Feature importance", "bar", null, featureScore)
    val chart = Chart(title, "histogram", Array[ChartItem](fsItem), axis = featureOrderings)

    new ResponseEntity(Array[Chart](chart))
  }

  private def makeFSEntity(model: FSModel
                           , parameters: Array[Array[String]]
                           , instances: Array[String]
                           , isDataset: Boolean = false
                           , dataset: RDD[LabeledPoint] = null) : ResponseEntity = {
    // The first names and second names returned by getFeatureNamesHeadBy are split into two
    // parallel arrays for the chart item.
    val colNames = model.getFeatureNamesHeadBy(parameters).unzip

    // layer 1
    val fsItem = new ChartItem("Feature importance", "bar", null, model.validFeatureScore, colNames._1.toArray, colNames._2.toArray)
    val fsChart = Chart(model.algo, "histogram", Array[ChartItem](fsItem))

    // Predictions and observations are collected in two separate passes and then paired by
    // position.
    val yyItem = new ChartItem("Prediction vs Observations", "dot"
      , model.predictionAndObservations.map(_._1).collect()
      , model.predictionAndObservations.map(_._2).collect()
      , instances)
    val yyChart = Chart(s"${model.algo}(Y-Y^)", "scatter", Array[ChartItem](yyItem), axis = Array("prediction", "observations"))

    // layer 2
    val infoItems = new ArrayBuffer[InfoItem]()
    infoItems += new InfoItem("numWafers", model.predictionAndObservations.count())
    infoItems += new InfoItem("numParameters", model.numValidFeatures)

    // Only the Regression and Classification cases add metrics, so the info items differ by
    // algorithm type.
    model.algoType match {
      case Algo.Regression => {
        infoItems += new InfoItem("r2", model.R2)
        infoItems += new InfoItem("RMSE", model.RMSE)
      }
      case Algo.Classification => {
        infoItems += new InfoItem("Precision", model.PRECISION)
        infoItems += new InfoItem("Recall", model.RECALL)
        infoItems += new InfoItem("FMeasure", model.FMEASURE)
        infoItems += new InfoItem("Accuracy", model.ACCURACY)
      }
    }
    
    // layer 3
    val matrixItems = new ArrayBuffer[MatrixItem]()

    // When isDataset is set, the whole dataset is collected to the driver. A caller that sets
    // isDataset must pass a dataset, because the default for dataset is null.
    if (isDataset) {
      val data = dataset.collect
      matrixItems += MatrixItem("dataSet"
        , data.map(_.features.toArray)
        , data.map(_.label)
        , instances
        , colNames._1.toArray)
    }

    new ResponseEntity(Array(fsChart, yyChart), infoItems.toArray[InfoItem], matrixItems.toArray[MatrixItem])
  }

  private def filterFS(dataSet: DataFrame, parameters: mutable.Map[String, Object]): (RDD[LabeledPoint], Array[Array[String]], Int, Array[String], Boolean) = {
    // Both the instance names and the feature rows are taken from this RDD, so it is cached.
    val rows = RDDUtils.DFtoKeyRDD(dataSet, "key", "index", "values").cache
    val colNames = parameters("colNames").asInstanceOf[JList[String]].asScala.toArray
    val numSelection = parameters("numSelection").asInstanceOf[Int]
    val isDataset = parameters("isDataset").asInstanceOf[Boolean]

    // Rows and columns are filtered here, and the result is then standardized by mean and standard
    // deviation before correlated columns are removed.
    val (filterRows, filterColNames) = WrangleAnalysis.filterFSKeyDataset(rows, colNames, 0.001)
    // The requested count is clamped to the number of columns that survive filtering. With 5
    // columns and a request of 10, the count becomes 5.
    val selection = compareNumSelection(filterColNames, numSelection)
    val (validDataset, validColNames, validSelection) = removeHighCorrelation(
      RDDUtils.scalingWithMeanAndStd(filterRows.map(_._2))
      , filterColNames
      , selection)
    // The instance names are collected from the same filtered rows that produce validDataset, so
    // names and rows line up by position.
    val validInstance = filterRows.map(_._1).collect
    rows.unpersist()

    (validDataset, validColNames, validSelection, validInstance, isDataset)
  }

  private def removeHighCorrelation(dataset: RDD[LabeledPoint], params: Array[String], selection: Int): (RDD[LabeledPoint], Array[Array[String]], Int) = {
    val resultsIdx = WrangleAnalysis.computeCorrelationIdx(dataset)
    // Each group from computeCorrelationIdx keeps its first index as the survivor and drops every
    // later index. With groups [[0,3],[1],[2,4]] the dropped columns are 3 and 4, and three
    // columns remain.
    val rIdx = for (i <- resultsIdx.indices) yield resultsIdx(i).slice(1, resultsIdx(i).length)
    val frIdx = rIdx.flatten.distinct.toArray
    val validDataset = dataset.removeCols(frIdx)
    // Names in a group follow their order in params, not their order inside the group. For the
    // groups [[0,3],[1],[2,4]] over names a..e this gives [[a,d],[b],[c,e]], one entry per
    // surviving column.
    val validColNames = for (i <- resultsIdx.indices) yield (params.zipWithIndex.filter(p => resultsIdx(i).contains(p._2))).map(_._1)
    val validColNamesArr = validColNames.toArray
    // The selection is clamped again, this time to the number of correlation groups, because
    // removing columns can leave fewer features than were asked for.
    val validSelection = compareNumSelection(validColNamesArr, selection)

    (validDataset, validColNamesArr, validSelection)
  }

  /**
    * run the data grouping and generating
    *
    * @param dataset munged rows whose last element is the step
    * @param groups the parameters for grouping
    * @return Array[ResponseEntity] one result per step
    */
  private def executeDGG(dataset: RDD[(String, Vector, Int, String)]
                         , groups: Array[Array[String]]
                         , colNames: Array[String]
                         , steps: Array[String]
                         , isReceived: Boolean = false): Array[ResponseEntity] = {
    // A single step skips the grouping by step and just drops the step field from each row.
    if (steps.length == 1) {
      val response = FDCEqAnalysis.runDGG(
        dataset.map(v => (v._1, v._2, v._3))
        , groups
        , colNames
        , steps.head
        , isReceived)

      Array[ResponseEntity](response)
    } else {
      val tasks = for {
        i <- steps.toSeq
      } yield Future {
        // Each step's future rebuilds the grouped RDD from the cached input and keeps only rows
        // whose step equals that future's step. Rows are keyed on all four fields, so reduceByKey
        // keeps one copy of a row repeated within a step, and a row repeated in two steps stays in
        // both. The partition count grows with the step count, so 3 steps give 30 partitions.
        val partitioner = new HashPartitioner(steps.length * 10)
        FDCEqAnalysis.runDGG(
          dataset.map(v => ((v._1, v._2, v._3, v._4), v._4)).reduceByKey(partitioner, (x, y) => x).filter(f => f._2 == i).map(f => (f._1._1, f._1._2, f._1._3))
          , groups
          , colNames
          , i
          , isReceived)
      }

      // The step futures run at the same time. The results keep the order of stepIds, and one
      // failure or a wait longer than one hour makes this call throw.
      val response = Await.result(Future.sequence(tasks), 1.hours)

      response.toArray
    }
  }

  /**
   * This returns the smaller of the column count and the requested count.
   */
  private def compareNumSelection(filterParameter: Array[String]
                                  , numSelection: Int): Int = if (filterParameter.length < numSelection) filterParameter.length else numSelection

  /**
   * For grouped names this counts groups, not individual names. With 3 groups and a request of 5,
   * it returns 3.
   */
  private def compareNumSelection(filterParameter: Array[Array[String]]
                                  , numSelection: Int): Int = if (filterParameter.length < numSelection) filterParameter.length else numSelection

  // labels with a fractional part mean regression, whole numbers mean classification
  private def discriminateAlgoType(data: DataFrame, label: String): Algo.Algo = {
    // Labels are read as strings and parsed, so a non-numeric label throws NumberFormatException.
    // An empty dataset makes reduce throw. Labels 1.0 and 2.5 sum to 0 + 0.5 = 0.5, which means
    // regression. Labels 0.0 and 1.0 sum to 0, which means classification.
    val sum = data.select(label).rdd
      .map(_.getString(0).toDouble)
      .map(d => (d.toInt - d).abs)
      .reduce(_ + _)

    if (sum > 0) Algo.Regression else Algo.Classification
  }
}
