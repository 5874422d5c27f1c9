package com.skt.metis.service.usecase.skh

import com.skt.metis.algs.stat.{HotellingTSquared, HotellingTSquaredModel}
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.entity.chart.{Chart, InfoItem, MatrixItem, ChartItem}
import com.skt.metis.util.{Converters, MathUtils, MatrixUtils}
import org.apache.spark.mllib.linalg.distributed.RowMatrix
import org.apache.spark.mllib.linalg.{DenseMatrix, Vector}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.mutable.{ArrayBuffer, WrappedArray}

/**
  * Fault detection classification trend analysis
  */
object FDCMtrendAnalysis {

  /**
    * 학습 데이터에 대한 모델 파라미터, 관리 항목 리스트, FDC 그래프를 계산한다.
    *
    * @param spark         Spark session
    * @param dataSet       전체 학습 데이터
    * @param filters       필터 조건 리스트
    * @param parameters    관리 항목 리스트
    * @param probability   모델 신뢰 수준
    * @param isSimultaneous   동시환산 수행 여부
    * @return Response entity
    */
  def run(spark: SparkSession,
          dataSet: DataFrame,
          filters: Array[Double],
          parameters: Array[String],
          probability: Double,
          isSimultaneous: Boolean): ResponseEntity = {

    val (filterRows, filterParameters, model) =
      makeHT2Model(spark, dataSet, filters, parameters, probability)

    val (tSquaredResult1, speResult1, ciResult1, mPhi) =
      model.computeContributionFactor(new RowMatrix(filterRows.map(r => r._2)))

    // Values and keys are collected in separate jobs on the uncached filterRows, so rows line up
    // only while it yields the same order each time.
    val matrixItem = new MatrixItem("dataSet",
      filterRows.map(r => r._2.toArray).collect(),
      filterRows.map(r => r._1).collect(),
      filterParameters)

    // 동시 환산이면 기여도 분석값 계산하여 차트 생성
    if(isSimultaneous) {
      // This needs mPhi from computeContributionFactor above, so it must run after that call.
      val (tSquaredResult2, speResult2, ciResult2) =
        model.computeContributionAnalysis(spark, new RowMatrix(filterRows.map(r => r._2)), mPhi)

      // Control charts (T2, SPE, CI) always come before the contribution charts in the result
      // array.
      new ResponseEntity(
        makeControlChart(filterRows, model, tSquaredResult1, speResult1, ciResult1) ++
        makeContributionChart(filterParameters, tSquaredResult2, speResult2, ciResult2),
        modelToInfoItem(model, mPhi),
        Array(matrixItem))
    }
    // 개별 환산이면 관리도에 대한 차트만 생성
    else {
      new ResponseEntity(
        makeControlChart(filterRows, model, tSquaredResult1, speResult1, ciResult1),
        modelToInfoItem(model, mPhi),
        Array(matrixItem))
    }
  }

  /**
    * 모델 파라미터만 계산한다.
    *
    * @param spark       Spark session
    * @param dataSet     전체 학습 데이터
    * @param filters     필터 조건 리스트
    * @param parameters  관리 항목 리스트
    * @param probability 모델 신뢰 수준
    * @return
    */
  def buildHT2Model(spark: SparkSession,
                    dataSet: DataFrame,
                    filters: Array[Double],
                    parameters: Array[String],
                    probability: Double): ResponseEntity = {

    val (_, _, model) = makeHT2Model(spark, dataSet, filters, parameters, probability)

    // No mPhi is passed, so phi is not stored. Feeding this result to measureByParameters fails at
    // paramValues(14) because the list has only 14 items.
    new ResponseEntity(modelToInfoItem(model))
  }

  /**
    * FDC 모델을 학습한다.
    *
    * @param spark         Spark session
    * @param dataSet       전체 학습 데이터
    * @param filters       필터 조건 리스트
    * @param parameters    관리 항목 리스트
    * @param probability   모델 신뢰 수준
    * @return (필터링 처리된 학습데이터, 사용된 관리 항목 리스트, 학습된 모델)
    */
  private def makeHT2Model(spark: SparkSession,
                           dataset: DataFrame,
                           filters: Array[Double],
                           parameters: Array[String],
                           probability: Double) : (RDD[(String, Vector)], Array[String], HotellingTSquaredModel) = {
    // Both bounds are inclusive.
    require(probability >= 0.0 && probability <= 1.0,
      "Probability should be set between 0.0 and 1.0")

    // 컬럼명이 'key', 'values'인 DataFrame을 (key, values) RDD로 변환
    val rows = Converters.DFtoRDD(dataset, "key", "values", true)

    // 이상치 제거
    val (filterRows, filterParameters) =
      // filters must hold at least two entries. Only filters(0) and filters(1) are used.
      WrangleAnalysis.filterHTDataset(rows, parameters, filters(0), filters(1))

    // HotellingT2 모델 학습
    val model =
      HotellingTSquared.fitModel(spark, new RowMatrix(filterRows.map(r => r._2)), probability)

    (filterRows, filterParameters, model)
  }

  /**
    * Wafer의 FDC 그래프를 계산한다.
    *
    * @param dataset     Wafer 데이터
    * @param paramset    모델 파라미터
    * @param filters     필터 조건 리스트
    * @param parameters  관리 항목 리스트
    * @return Response entity
    */
  def measureByWafers(dataset: DataFrame,
                      paramset: DataFrame,
                      filters: Array[Double],
                      parameters: Array[String]):  ResponseEntity = {

    // 컬럼명이 'key', 'values'인 DataFrame을 (key, values) RDD로 변환
    val rows = Converters.DFtoRDD(dataset, "key", "values", true)

    // 이상치 제거
    val (filterRows, filterParameters) =
      // Scoring passes false as the extra argument, so filtering here differs from the training
      // path.
      WrangleAnalysis.filterHTDataset(rows, parameters, filters(0), filters(1), false)

    // 모델 파라미터 가져오기
    val (paramValue, paramValues) = getInfoParamValue(paramset)

    // 모델 파라미터를 이용해서 HotellingT2 모델 생성
    val model = dfToHT2Model(paramValue, paramValues)

    // 생성된 모델을 이용하여 기여도 환산
    val (tSquaredResult, speResult, ciResult, mPhi) =
      model.computeContributionFactor(new RowMatrix(filterRows.map(r => r._2)))

    // 원천 데이터셋
    val matrixItem = new MatrixItem("dataSet",
      filterRows.map(r=>r._2.toArray).collect(),
      filterRows.map(r=>r._1).collect(),
      filterParameters)

    new ResponseEntity(makeControlChart(filterRows, model, tSquaredResult, speResult, ciResult),
      modelToInfoItem(model, mPhi),
      Array(matrixItem))
  }

  /**
    * 모델 파라미터를 이용해 기여도 환산을 한다.
    *
    * @param spark       Spark session
    * @param dataset     Wafer 데이터
    * @param paramset    모델 파라미터
    * @param parameters  관리 항목 리스트
    * @return Response entity
    */
  def measureByParameters(spark: SparkSession,
                          dataset: DataFrame = null,
                          paramset: DataFrame,
                          parameters: Array[String]): ResponseEntity = {

    // 모델 파라미터 가져오기
    val (paramValue, paramValues) = getInfoParamValue(paramset)

    // Wafer 원천 데이터셋 가져오기
    val matrixD = paramset.select("matrix.data").collect()(0).getAs[TraversableOnce[Any]](0).toList
    // Only the first row of paramset is read, so an empty paramset throws. The row keys and column
    // entries serve only for their lengths, which give the row and column counts of the flattened
    // matrix.
    val matrixR = paramset.select("matrix.rows").collect()(0).getAs[TraversableOnce[Any]](0).toList
    val matrixC = paramset.select("matrix.cols").collect()(0).getAs[TraversableOnce[Any]](0).toList

    // 모델 파라미터를 이용해서 HotellingT2 모델 생성
    val model = dfToHT2Model(paramValue, paramValues)

    // 원천 데이터셋
    val orgWafers =
      (matrixD(0).asInstanceOf[WrappedArray[WrappedArray[Double]]].toArray, matrixR(0).asInstanceOf[WrappedArray[String]], matrixC(0).asInstanceOf[WrappedArray[Double]])

    // 모델 파라미터 Phi 가져오기
    val phi = paramValues(14).asInstanceOf[WrappedArray[Double]].toArray
    // Indexes 14–16 are the phi, phiRowsNum and phiColsNum items, in the order modelToInfoItem
    // adds them. Counts come back as Double and are truncated with toInt.
    val phiRowsNum = paramValue(15).asInstanceOf[Double]
    val phiColsNum = paramValue(16).asInstanceOf[Double]
    val mPhi =
      // The array is read as a phiColsNum × phiRowsNum column-major matrix and then transposed, so
      // mPhi ends up with phiRowsNum rows and phiColsNum columns.
      new DenseMatrix(phiColsNum.toInt, phiRowsNum.toInt, phi).transpose

    // 기여도 환산
    val (tSquaredResult, speResult, ciResult) =
      model.computeContributionAnalysis(spark,
        MatrixUtils.arrayToRowMatrix(orgWafers._1.flatten, orgWafers._2.length, orgWafers._3.length, spark), mPhi)

    // 원천 데이터셋
    val waferItem = new InfoItem("wafers", orgWafers._2.toArray)

    // Bar labels come from the given parameters list in order. If it is shorter than the results,
    // the zip in makeContributionChart drops the extra contributions.
    new ResponseEntity(makeContributionChart(parameters, tSquaredResult, speResult, ciResult),
      Array(waferItem))
  }

  /**
    * DataFrame 타입의 모델 정보를 HotellingTSquaredModel 객체로 변환 한다.
    *
    * @param paramValue  Row 타입의 모델 정보
    * @param paramValues Row 타입의 모델 정보
    * @return HotellingTSquaredModel
    */
  private def dfToHT2Model(paramValue: List[Any],
                           paramValues: List[Any]) : HotellingTSquaredModel = {
    // Each index is the position of an item as modelToInfoItem adds it. Scalars are read from the
    // value list and arrays from the values list at the same position, so both lists must stay
    // aligned item by item.
    val t2 = paramValue(0).asInstanceOf[Double]
    val spe = paramValue(1).asInstanceOf[Double]
    val ci = paramValue(2).asInstanceOf[Double]

    val mean = paramValues(3).asInstanceOf[WrappedArray[Double]].toArray

    val variance = paramValues(4).asInstanceOf[WrappedArray[Double]].toArray

    val p = paramValues(5).asInstanceOf[WrappedArray[Double]].toArray
    val pRowsNum = paramValue(6).asInstanceOf[Double]
    val pColsNum = paramValue(7).asInstanceOf[Double]

    val pb = paramValues(8).asInstanceOf[WrappedArray[Double]].toArray
    val pbRowsNum = paramValue(9).asInstanceOf[Double]
    val pbColsNum = paramValue(10).asInstanceOf[Double]

    val invLamda = paramValues(11).asInstanceOf[WrappedArray[Double]].toArray
    val invLamdaRowsNum = paramValue(12).asInstanceOf[Double]
    val invLamdaColsNum = paramValue(13).asInstanceOf[Double]

    new HotellingTSquaredModel(t2, spe, ci,
      mean, variance, p, pRowsNum, pColsNum,
      pb, pbRowsNum, pbColsNum,
      invLamda, invLamdaRowsNum, invLamdaColsNum)
  }

  /**
    * FDC 모델을 InfoItem 타입으로 전환한다.
    *
    * @param model  Hotelling T2 모델
    * @param mPhi   기여도 분석에 필요한 모델 정보
    * @return InfoItem 리스트
    */
  private def modelToInfoItem(model: HotellingTSquaredModel,
                              mPhi: DenseMatrix = null): Array[InfoItem] = {

    // The order of the items below fixes the indexes that dfToHT2Model and measureByParameters
    // read back. Reordering or inserting items breaks both readers.
    val infoItems = ArrayBuffer[InfoItem]()

    infoItems += new InfoItem("t2", model.t2)
    infoItems += new InfoItem("spe", model.spe)
    infoItems += new InfoItem("ci", model.ci)

    infoItems += new InfoItem("mean", model.mean)
    infoItems += new InfoItem("variance", model.variance)

    infoItems += new InfoItem("p", model.p)
    infoItems += new InfoItem("pRowsNum", model.pRowsNum)
    infoItems += new InfoItem("pColsNum", model.pColsNum)

    infoItems += new InfoItem("pb", model.pb)
    infoItems += new InfoItem("pbRowsNum", model.pbRowsNum)
    infoItems += new InfoItem("pbColsNum", model.pbColsNum)

    infoItems += new InfoItem("invLamda", model.invLamda)
    infoItems += new InfoItem("invLamdaRowsNum", model.invLamdaRowsNum)
    infoItems += new InfoItem("invLamdaColsNum", model.invLamdaColsNum)

    // Phi is written only when a contribution-factor result exists, as in run and measureByWafers.
    if (mPhi != null) {
      infoItems += new InfoItem("phi", mPhi.toArray)
      infoItems += new InfoItem("phiRowsNum", mPhi.numRows)
      infoItems += new InfoItem("phiColsNum", mPhi.numCols)
    }

    infoItems.toArray
  }

  /**
    * FDC 모델에 대한 Control 차트를 생성한다.
    *
    * @param rows              Wafer 정보
    * @param model             Hotelling T2 모델
    * @param tSquaredResult    T2 기여도 분석 결과
    * @param speResult         SPE 기여도 분석 결과
    * @param ciResult          CI 분석 결과
    * @return 생성된 Control 차트 리스트
    */
  private def makeControlChart(rows: RDD[(String, Vector)],
                               model: HotellingTSquaredModel,
                               tSquaredResult: Array[Double],
                               speResult: Array[Double],
                               ciResult: Array[Double]): Array[Chart] = {

    // The x axis is the 1-based sample position. For example, three results give 1.0, 2.0, 3.0.
    val t2Seq = (1 to tSquaredResult.length).map(_.toDouble).toArray
    val t2ChartItem = new ChartItem("T2", "dot", t2Seq, tSquaredResult, rows.map(r => r._1).collect())
    val t2sChartItem = new ChartItem("T2S", "dot", t2Seq, MathUtils.normalizeByThreshold(tSquaredResult, model.t2), rows.map(r => r._1).collect())
    // The UCL is drawn as a flat line at the model threshold, with one point per sample.
    val t2UCL = new ChartItem("T2 UCL", "line", t2Seq, Array.fill[Double](tSquaredResult.length)(model.t2))

    val speSeq = (1 to speResult.length).map(_.toDouble).toArray
    val speChartItem = new ChartItem("SPE", "dot", speSeq, speResult, rows.map(r=>r._1).collect())
    val spesChartItem = new ChartItem("SPES", "dot", speSeq, MathUtils.normalizeByThreshold(speResult, model.spe), rows.map(r => r._1).collect())
    val speUCL = new ChartItem("SPE UCL", "line", speSeq, Array.fill[Double](speResult.length)(model.spe))

    val ciSeq = (1 to ciResult.length).map(_.toDouble).toArray
    val ciChartItem = new ChartItem("CI", "dot", ciSeq, ciResult, rows.map(r=>r._1).collect())
    val cisChartItem = new ChartItem("CIS", "dot", ciSeq, MathUtils.normalizeByThreshold(ciResult, model.ci), rows.map(r=>r._1).collect())
    val ciUCL = new ChartItem("CI UCL", "line", ciSeq, Array.fill[Double](ciResult.length)(model.ci))

    val t2Chart = new Chart("Contribution factor (T2)", "scatter", Array(t2ChartItem, t2sChartItem, t2UCL))
    val speChart = new Chart("Contribution factor (SPE)", "scatter", Array(speChartItem, spesChartItem, speUCL))
    val ciChart = new Chart("Contribution factor (CI)", "scatter", Array(ciChartItem, cisChartItem, ciUCL))

    Array(t2Chart, speChart, ciChart)
  }

  /**
    * FDC 모델에 대한 기여도 분석 차트를 생성한다.
    *
    * @param parameters        관리 항목 리스트
    * @param tSquaredResult    T2 기여도 분석 결과
    * @param speResult         SPE 기여도 분석 결과
    * @param ciResult          CI 분석 결과
    * @return 생성된 기여도 분석 차트 리스트
    */
  private def makeContributionChart(parameters: Array[String],
                                    tSquaredResult: Array[Double],
                                    speResult: Array[Double],
                                    ciResult: Array[Double]): Array[Chart] = {

    // Names are zipped before sorting so each stays with its value. Ascending sort plus reverse
    // gives largest contribution first.
    val tSquare = tSquaredResult.zip(parameters).sortBy(r => r._1).reverse
    // Bar items have no x values. Category labels go on the Chart instead.
    val t2ChartItem = new ChartItem("T2", "bar", null, tSquare.map(r=>r._1))

    val spe = speResult.zip(parameters).sortBy(r => r._1).reverse
    val speChartItem = new ChartItem("SPE", "bar", null, spe.map(r => r._1))

    val ci = ciResult.zip(parameters).sortBy(r => r._1).reverse
    val ciChartItem = new ChartItem("CI", "bar", null, ci.map(r => r._1))

    val t2Chart = new Chart("Contribution analysis (T2)", "histogram",
      Array(t2ChartItem), tSquare.map(r=>r._2))

    val speChart = new Chart("Contribution analysis (SPE)", "histogram",
      Array(speChartItem), spe.map(r => r._2))

    val ciChart = new Chart("Contribution analysis (CI)", "histogram",
      Array(ciChartItem), ci.map(r => r._2))

    Array(t2Chart, speChart, ciChart)
  }

  /**
    * InfoItem의 value, values 값을 조회한다.
    *
    * @param paramset   모델 파라미터
    * @return value, values 정보
    */
  private def getInfoParamValue(paramset: DataFrame): (List[Any], List[Any]) = {
    (paramset.select("info.value").collect()(0).getAs[TraversableOnce[Any]](0).toList,
      paramset.select("info.values").collect()(0).getAs[TraversableOnce[Any]](0).toList)
  }
}
