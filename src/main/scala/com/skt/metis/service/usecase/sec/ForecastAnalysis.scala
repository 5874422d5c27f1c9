/*
 * Forecasts one numeric time series from a DataFrame of time-string keys and value arrays, and
 * returns a one-row DataFrame that holds chart data. readDataSet turns each row into a tuple of
 * (time, first value, calendar index for the granularity), and both model paths start from that
 * RDD. The Holt-Winters path fits an additive and a multiplicative model and keeps the one with
 * the lower SSE. The ARIMA path subtracts a mean for each calendar index, smooths with a 3-point
 * moving average, grid-searches p, d and q in 0..2 by in-sample MSE, and then adds the means back
 * in makeARIMAChart. Forecast timestamps come from stepping the last observed time forward one
 * granularity unit per point.
 */
package com.skt.metis.service.usecase.sec

import org.apache.commons.math3.linear.SingularMatrixException
import org.apache.commons.math3.stat.StatUtils._
import org.apache.spark.mllib.linalg._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.joda.time.{DateTime, DateTimeZone}

import scala.collection.mutable.{ArrayBuffer, WrappedArray}
import com.skt.metis.algs.forecast.{ARIMA, HoltWinters}
import com.skt.metis.algs.forecast.vo.{ARIMAVO, HoltWintersVO}
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.entity.chart.{Chart, ChartItem, InfoItem}
import com.skt.metis.exceptions.UnsupportedARIMAException

object ForecastAnalysis {

    // Config
    final private val TIME_ZONE = DateTimeZone.forID("UTC")

    /**
      * Build a Holt-Winters Model
      * @param   spark             SparkSession
      * @param   dataSet           DataFrame with Time(Sec.)
      * @return  Forecasts of the best fitted Holt-Winters Model (DataFrame)
      */
    def buildHoltWintersModel(spark:SparkSession, dataSet:DataFrame, numForecasts:String, granularity:String):DataFrame = {

        // 1. Read a rawData and extract key by granularity
        val rawData = readDataSet(dataSet, granularity)

        // 2. Build a Holt-Winters Model
        val HoltWintersVOs = new ArrayBuffer[HoltWintersVO]

        // additive vs multiplicative
        Array[String]("additive", "multiplicative").foreach { mode =>

            // The series keeps the order in which the DataFrame rows arrive, since nothing sorts
            // it. The season length comes from getPeriod, so DAY, WEEK and YEAR throw here even
            // though readDataSet accepts them.
            val model = HoltWinters.fitModel(Vectors.dense(rawData.map(_._2).collect), getPeriod(granularity), mode, "BOBYQA")
            // A zero-filled array of numForecasts entries is passed to model.forecast. A
            // non-numeric numForecasts throws NumberFormatException from toInt.
            val forecast = new DenseVector(new Array[Double](numForecasts.toInt))
            HoltWintersVOs += HoltWintersVO(model, model.sse(Vectors.dense(rawData.map(_._2).collect)), model.forecast(Vectors.dense(rawData.map(_._2).collect), forecast))
        }

        // lower SSE is better!!
        val sorted = HoltWintersVOs.sortWith((x, y) => x.SSE < y.SSE)
        // Indexing sorted(1) is safe because exactly two modes are fitted above.
        println(s"[INFO] ${sorted(0).model.modelType}=${sorted(0).SSE}:${sorted(1).model.modelType}=${sorted(1).SSE}")

        // 3. predict by best HoltWinters Model
        // last timestamp of rawData
        var lastDate = rawData.map(_._1).collect().last

        // lastDate is advanced before it is used, so the first forecast lands one step after the
        // last observation. For example, with HOUR and a last time of 10:00, the points fall at
        // 11:00, 12:00 and so on.
        val forecasts = (0 until sorted(0).forecast.size).map { i =>

            lastDate = computePlusTime(lastDate, granularity, 1)

            val predictX = lastDate.getMillis
            val predictY = sorted(0).forecast(i)

            (predictX, predictY)

        }.toArray

        // 4. Return ResponseEntity
        val observationsItem = ChartItem("observations", "dot", forecasts.map(_._1.toDouble), forecasts.map(_._2))
        // The single series is labelled "observations" but holds only forecast points. Its x
        // values are epoch milliseconds stored as Double.
        val hwChart = Chart("Holt-Winters Forecast Plot", "line", Array(observationsItem))

        spark.createDataFrame(Array(new ResponseEntity(Array(hwChart))))
    }

    /**
      * Build an ARIMA Model
      * @param   spark             SparkSession
      * @param   dataSet           DataFrame with Time(Sec.)
      * @return  A fitted ARIMA Model and forecasts (DataFrame)
      */
    def buildARIMAModel(spark:SparkSession, dataSet:DataFrame, numForecasts:String, granularity:String):DataFrame = {

        // 1. Read a rawData and extract key by granularity
        val rawData = readDataSet(dataSet, granularity)

        // 2. Scaling by mean of each key(time)
        val meanByPeriod = rawData.map(v => (v._3, v._2)).mapValues(x => (x, 1)).reduceByKey((x, y) => (x._1 + y._1, x._2 + y._2)).mapValues(X => X._1 / X._2)
        // Builds the per-index means. For example, with HOUR, observations of 10 and 14 at hour 3
        // give a mean of 12, so a later hour-3 value of 13 is scaled to 1.
        val meanByPeriodArray = meanByPeriod.collect()
        val scaledData = rawData.map(x => {
            // The collected means are searched linearly for each row. head cannot fail here,
            // because every index in x._3 came from rawData itself.
            val mean = meanByPeriodArray.filter(_._1 == x._3).map(_._2).head

            (x._1, x._2 - mean)
        })

        // 3. calculate moving average(MA) for removing trends of Time-Series
        val scaledDataArray = scaledData.collect()
        // Averages each run of three consecutive scaled values, which gives n-2 values from n
        // rows. For example, 1, 2, 6, 3 gives 3 and 11/3. Fewer than three rows gives an empty
        // range.
        val movingAverage = (0 to scaledDataArray.length - 3 by 1).map(i => {
            (scaledDataArray(i)._2 + scaledDataArray(i+1)._2 + scaledDataArray(i+2)._2) / 3
        })
        val trendTsData = Vectors.dense(movingAverage.toArray)

        // 4. Find best Arima Model with grid search(p, d, q)
        val ARIMAVOs = new ArrayBuffer[ARIMAVO]

        (0 until 3).map(p => {
            (0 until 3).map(d => {
                (0 until 3).map(q => {
                    try {
                        val model = ARIMA.fitModel(p, d, q, trendTsData)
                        // The trend has n-2 values for n raw points, and makeARIMAChart starts
                        // reading at index n. If the returned vector is the trend length plus the
                        // requested count, the +2 leaves numForecasts entries from that start
                        // onward.
                        val forecasts = model.forecast(trendTsData, numForecasts.toInt+2) // MA data is 2 shorter than original, so needs to be extra few values.

                        val MSE = calculateMSE(trendTsData, forecasts)

                        ARIMAVOs += ARIMAVO(model, MSE, forecasts)
                    }
                    catch {
                        // A singular matrix aborts the whole search. Any other exception only
                        // prints its message and skips that (p, d, q) combination.
                        case e:SingularMatrixException => throw UnsupportedARIMAException("matrix is singular")
                        case e:Exception => println(e.getMessage)
                    }
                })
            })
        })

        // Reached only when all 27 combinations failed without a singular-matrix error.
        if(ARIMAVOs.size < 1)
            throw UnsupportedARIMAException("Invalid ARIMA model")

        // lower MSE is better!!
        val sorted = ARIMAVOs.sortWith((x, y) => x.MSE < y.MSE)

        println(s"[INFO] ${sorted(0).model.p}:${sorted(0).model.d}:${sorted(0).model.q}:${sorted(0).MSE}:${sorted(0).model.coefficients.length}")

        // 5. Forecasts by ARIMA model
        makeARIMAChart(spark, rawData, sorted(0), granularity, meanByPeriod)

    }

    /**
      * Evaluate a ARIMA Model
      * @param   spark               SparkSession
      * @param   dataSet             DataFrame with Time(Sec.)
      * @param   paramSet            DataFrame for building ARIMA Model
      * @return  null (not implemented)
      */
    def evaluateARIMAModel(spark:SparkSession, dataSet:DataFrame, paramSet:DataFrame):DataFrame = {

        println("Not implemented.")
        null
    }

    private def readDataSet(dataSet:DataFrame, granularity:String):RDD[(DateTime, Double, Int)] = {

        // Expects a "key" column holding a time string, parsed in UTC, and a "values" array
        // column, of which only the first element is used. An unsupported granularity throws
        // inside this map, so the error surfaces at the first Spark action rather than at this
        // call.
        dataSet.select("key", "values").rdd.map(row => {
            val time = new DateTime(row.getString(0), TIME_ZONE)
            val value = row.getAs[WrappedArray[Double]](1)(0)

            val timeIdx = getTimeIndex(time, granularity)

            (time, value, timeIdx)
        })
    }

    /**
     * Turns the chosen ARIMA result into forecast, upper and lower series that are back on the
     * original scale, plus the coefficients and MSE as info items.
     */
    private def makeARIMAChart(spark:SparkSession, rawData:RDD[(DateTime, Double, Int)],
                               arimaVO:ARIMAVO, granularity:String, meanByPeriod:RDD[(Int, Double)]):DataFrame = {

        // number of rawData points
        val beginIdxOfForecast = rawData.collect().size

        // CI is related with variance
        val upper = ArrayBuffer[Double]()
        val lower = ArrayBuffer[Double]()

        // check var
        (beginIdxOfForecast until arimaVO.forecast.size).map( i => {
            val normal = arimaVO.forecast(i)
            // StatUtils.variance takes a start and a length, so this uses the first i-1 entries.
            // For example, i = 100 uses entries 0..98. The band is plus or minus one standard
            // deviation of those earlier entries, so it changes as more entries are included.
            val varOfCurrent = math.sqrt(variance(arimaVO.forecast.toArray, 0, i-1))
            (upper += normal + varOfCurrent, lower += normal - varOfCurrent)
        })

        // last timestamp of rawData
        var lastDate = rawData.map(_._1).collect().last

        val forecasts = (beginIdxOfForecast until arimaVO.forecast.size).map { i =>

            lastDate = computePlusTime(lastDate, granularity, 1)

            val predictX = lastDate.getMillis
            val predictY = arimaVO.forecast(i)
            // upper and lower were filled in the same i order starting at beginIdxOfForecast, so
            // subtracting that offset aligns them with position 0.
            val predictUpper = upper(i - beginIdxOfForecast)
            // The forecast and its band then get back the step-2 mean for the new timestamp's
            // index. For example, an HOUR forecast at 03:00 gets the mean of all hour-3
            // observations.
            val predictLower = lower(i - beginIdxOfForecast)

            // restore (x + mean) and (predict + mean)
            val mean = getMeanByPeriod(lastDate, granularity, meanByPeriod)
            (predictX, predictY + mean, predictUpper + mean, predictLower + mean)

        }.toArray

        // return ResponseEntity
        val observationsItem = ChartItem("observations", "dot", forecasts.map(_._1.toDouble), forecasts.map(_._2))
        val upperItem = ChartItem("upper", "dot", forecasts.map(_._1.toDouble), forecasts.map(_._3))
        val lowerItem = ChartItem("lower", "dot", forecasts.map(_._1.toDouble), forecasts.map(_._4))

        // All three series share the same millisecond x values.
        val arimaChart = Chart("ARIMA Forecast Plot", "line", Array(observationsItem, upperItem, lowerItem))

        val coefficients = new InfoItem("coefficients", arimaVO.model.coefficients)
        val MSE = new InfoItem("MSE", arimaVO.MSE)

        // The result is one ResponseEntity row, with the chart and two info items.
        spark.createDataFrame(Array(new ResponseEntity(Array(arimaChart), Array(coefficients, MSE))))
    }

    /**
     * Returns the season length for Holt-Winters: 60 for SECOND and MINUTE, 24 for HOUR and 12 for
     * MONTH. Every other granularity throws.
     */
    private def getPeriod(granularity:String):Int = {

        // Quarter Case is not supported
        granularity match {
            case "SECOND" => 60
            case "MINUTE" => 60
            case "HOUR" => 24 // Day
            case "MONTH" => 12
            case _ => throw UnsupportedARIMAException("Invalid granularity of time-series")
        }
    }

    /**
     * Index ranges are 0-59 for seconds and minutes, 0-23 for hours, 1-31 for days, 1-53 for ISO
     * weeks, 1-12 for months and 0-99 for years of the century. An index groups together every
     * observation that shares it.
     */
    private def getTimeIndex(time:DateTime, granularity:String):Int = {

        // Quarter Case is not supported
        granularity match {
            case "SECOND" => time.getSecondOfMinute
            case "MINUTE" => time.getMinuteOfHour
            case "HOUR" => time.getHourOfDay
            case "DAY" => time.getDayOfMonth
            case "WEEK" => time.getWeekOfWeekyear
            case "MONTH" => time.getMonthOfYear
            case "YEAR" => time.getYearOfCentury
            case _ => throw UnsupportedARIMAException("Invalid granularity of time-series")

        }
    }

    /**
     * Each call runs a Spark job on meanByPeriod, and makeARIMAChart makes one call per forecast
     * point.
     */
    private def getMeanByPeriod(time:DateTime, granularity:String, meanByPeriod:RDD[(Int, Double)]):Double = {

        // Quarter Case is not supported
        try granularity match {
            case "SECOND" => meanByPeriod.filter(_._1 == time.getSecondOfMinute).map(_._2).first()
            case "MINUTE" => meanByPeriod.filter(_._1 == time.getMinuteOfHour).map(_._2).first()
            case "HOUR" => meanByPeriod.filter(_._1 == time.getHourOfDay).map(_._2).first()// Day
            case "DAY" => meanByPeriod.filter(_._1 == time.getDayOfMonth).map(_._2).first()
            case "WEEK" => meanByPeriod.filter(_._1 == time.getWeekOfWeekyear).map(_._2).first()
            case "MONTH" => meanByPeriod.filter(_._1 == time.getMonthOfYear).map(_._2).first()
            case "YEAR" => meanByPeriod.filter(_._1 == time.getYearOfCentury).map(_._2).first()
            case _ => throw UnsupportedARIMAException("Invalid granularity of time-series")
        } catch {
            // first() finds nothing for a period that never occurred in the data, which then
            // takes the mean over every period.
            case _: UnsupportedOperationException => meanByPeriod.values.mean()
        }
    }

    /**
     * Mirrors computePlusTime by stepping back `by` units through Joda's calendar-aware minus
     * methods.
     */
    private def computeMinusTime(time:DateTime, granularity:String, by:Int): DateTime = {

        // Quarter Case is not supported
        granularity match {
            case "SECOND" => time.minusSeconds(by)
            case "MINUTE" => time.minusMinutes(by)
            case "HOUR" => time.minusHours(by)
            case "DAY" => time.minusDays(by)
            case "WEEK" => time.minusWeeks(by)
            case "MONTH" => time.minusMonths(by)
            case "YEAR" => time.minusYears(by)
            case _ => throw UnsupportedARIMAException("Invalid granularity of time-series")
        }
    }

    /**
     * Joda adds calendar units, so month lengths vary. For example, with MONTH, 31 Jan plus one
     * month gives the last day of February, and the next step then gives the 28th or 29th of
     * March.
     */
    private def computePlusTime(time:DateTime, granularity:String, by:Int): DateTime = {

        // Quarter Case is not supported
        granularity match {
            case "SECOND" => time.plusSeconds(by)
            case "MINUTE" => time.plusMinutes(by)
            case "HOUR" => time.plusHours(by)
            case "DAY" => time.plusDays(by)
            case "WEEK" => time.plusWeeks(by)
            case "MONTH" => time.plusMonths(by)
            case "YEAR" => time.plusYears(by)
            case _ => throw UnsupportedARIMAException("Invalid granularity of time-series")
        }
    }

    /**
     * Uses fixed lengths: MONTH is 31 days, QUARTER is 124 days and YEAR is 365 days. Unlike the
     * calendar methods above, this one accepts QUARTER.
     */
    private def computeIncreaseTime(granularity:String): Long = {

        // step length in milliseconds
        granularity match {
            case "SECOND" => 1000L
            case "MINUTE" => 60000L
            case "HOUR" => 3600000L
            case "DAY" => 86400000L
            case "WEEK" => 604800000L
            case "MONTH" => 2678400000L
            case "QUARTER" => 10713600000L
            case "YEAR" => 31536000000L
            case _ => throw UnsupportedARIMAException("Invalid granularity of time-series")
        }
    }

    // Calculate Mean Squared Error
    def calculateMSE(original:Vector, forecast:Vector):Double = {
        // Pairs the values over original.size only, so forecast must be at least that long or
        // indexing throws. For example, original (1, 2) and forecast (1, 4) give (0 + 4) / 2 = 2.
        // An empty original makes reduce throw UnsupportedOperationException.
        val valuesAndPreds = (0 until original.size).map(i => (original(i), forecast(i)))
        valuesAndPreds.map { case (v, p) => math.pow((v - p), 2) }.reduce(_ + _) / valuesAndPreds.size
    }
}
