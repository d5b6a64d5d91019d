package com.quariria.spark.ml.driver.dloc

import org.junit.Assert._
import org.junit.Test

class DriverLocationRulesTest {

  def at(time: String, lng: String, lat: String = "39.900", state: String = "1") = new dloc("d1", time, lng, lat, state, 1)

  def times(points: Array[dloc]): Seq[String] = points.map(_.loc_time).toSeq

  @Test def getrestKeepsAStayOfTwentyMinutesAtTheSameSpot(): Unit = {
    val stay = Seq(at("2015-01-01 08:00:00", "116.400"), at("2015-01-01 08:25:00", "116.400"))
    assertEquals(Seq("2015-01-01 08:00:00"), times(gs_driver_residence.getrest(stay)))
    assertEquals(Seq(), times(gs_driver_residence.getrest(Seq(at("2015-01-01 08:00:00", "116.400"), at("2015-01-01 08:25:00", "116.401")))))
    assertEquals(Seq(), times(gs_driver_residence.getrest(stay.take(1) :+ at("2015-01-01 08:19:59", "116.400"))))
    // An unparsable time is skipped; it sorts after the dated points.
    assertEquals(Seq("2015-01-01 08:00:00"), times(gs_driver_residence.getrest(stay :+ at("not a time", "116.400"))))
  }

  @Test def getrestCopiesDifferAfterAMove(): Unit = {
    // After a move gs_driver_residence advances both ends, testrest only the start, so testrest
    // still finds the stay that begins at the second point.
    val moved = Seq(at("2015-01-01 08:00:00", "116.400"), at("2015-01-01 08:10:00", "116.401"), at("2015-01-01 08:40:00", "116.401"))
    assertEquals(Seq(), times(gs_driver_residence.getrest(moved)))
    assertEquals(Seq("2015-01-01 08:10:00"), times(testrest.getrest(moved)))
    // gs_driver_residence_loc counts a stay within 650 m of its start, not only the same spot.
    val near = Seq(at("2015-01-01 08:00:00", "116.400"), at("2015-01-01 08:25:00", "116.405"))
    assertEquals(Seq("2015-01-01 08:00:00"), times(gs_driver_residence_loc.getrest(near)))
    assertEquals(Seq(), times(gs_driver_residence_loc.getrest(Seq(near.head, at("2015-01-01 08:25:00", "116.410")))))
  }

  @Test def getfirstlasttimeTakesTheFirst9999AndAStopFollowedBySixHours(): Unit = {
    def firstLast(points: Seq[dloc]) = daily_driver_fl_time.getfirstlasttime(points).head match {
      case (f, l) => (f.loc_time, l.loc_time)
    }
    val day = Seq(at("2015-01-01 08:00:00", "116.400"), at("2015-01-01 08:10:00", "116.401", state = "9999"),
      at("2015-01-01 12:00:00", "116.402", state = "999"), at("2015-01-01 18:00:00", "116.403"), at("2015-01-01 19:00:00", "116.404"))
    assertEquals(("2015-01-01 08:10:00", "2015-01-01 12:00:00"), firstLast(day))
    // A move after 359 minutes drops the only stop, so both are the NULL placeholder (no 9999).
    val short = day.updated(3, at("2015-01-01 17:59:00", "116.403")).updated(1, at("2015-01-01 08:10:00", "116.401"))
    assertEquals(("NULL", "NULL"), firstLast(short))
    assertEquals(359.0, daily_driver_fl_time.getminitespace("2015-01-01 12:00:00", "2015-01-01 17:59:00"), 0)
    // A stop state right after another one is no new transition: the stop keeps its first point.
    val twice = day.updated(1, at("2015-01-01 08:10:00", "116.401", state = "10000"))
    assertEquals(("NULL", "2015-01-01 08:10:00"), firstLast(twice))

    // testrest's copy counts only 10000 transitions, so the 999 stop leaves the NULL placeholder.
    val (f, l) = testrest.getfirstlasttime(day).head
    assertEquals(("2015-01-01 08:10:00", "NULL"), (f.loc_time, l.loc_time))
  }

  @Test def getfirstlastSplitsAtTheLastGapOfSixHours(): Unit = {
    val evening = (0 until 3).map(i => at(f"2015-01-01 20:$i%02d:00", "116.400"))
    val morning = (0 until 12).map(i => at(f"2015-01-02 06:$i%02d:00", "116.401"))
    // The first point is taken ten points into the morning when there are that many.
    val (f, l) = daily_driver_fl_time.getfirstlast(evening ++ morning).head
    assertEquals(("2015-01-02 06:09:00", "2015-01-01 20:02:00"), (f.loc_time, l.loc_time))
    val (f2, l2) = daily_driver_fl_time.getfirstlast(evening ++ morning.take(3)).head
    assertEquals(("2015-01-02 06:00:00", "2015-01-01 20:02:00"), (f2.loc_time, l2.loc_time))
    val (f3, l3) = daily_driver_fl_time.getfirstlast(morning).head
    assertEquals(("2015-01-02 06:09:00", "2015-01-02 06:11:00"), (f3.loc_time, l3.loc_time))
  }

  @Test def minutesDistancesAndClusterRoots(): Unit = {
    assertEquals(365.0, gs_driver_residence.getminitespace("2015-01-01 16:05:30", "2015-01-01 10:00:00"), 0)
    assertEquals(0.0, gs_driver_residence.getminitespace("2015-01-01 10:00:00", "2015-01-01 10:00:59"), 0)
    assertEquals(111.0, gs_driver_residence.sphere_distance(116.4, 39.9, 116.4, 39.901), 0)
    assertEquals(85.0, gs_driver_residence.sphere_distance(116.401, 39.9, 116.4, 39.9), 0)
    assertEquals(0.0, gs_driver_residence.sphere_distance(116.4, 39.9, 116.4, 39.9), 0)
    assertEquals(2, gs_driver_residence.find_set(0, Array(1, 2, 2, 3)))
    assertEquals(3, gs_driver_residence.find_set(3, Array(1, 2, 2, 3)))
  }
}
