package com.quariria.spark.ml.DBSCAN

import org.apache.spark.graphx.{Edge, Graph, VertexId}
import org.apache.spark.rdd.RDD

// TODO: optimize paramater broadcast
class DbscanModel(val eps: Double,
                  val minPts: Double = 5,
                  val points: RDD[(VertexId,(Double,Double))]) extends Serializable{

  private var model = train()

  /**
   *  Compute DBSCAN on data
   *  @return clusterIdOfPoints
   */
  def train(): RDD[(VertexId, (VertexId,Double,Double))] = {
    val eps_squared = eps*eps
    val vertex = points

    // Distances are compared squared, so no sqrt is needed and the boundary counts as inside. With
    // eps=0.5, (0,0) and (0.3,0.4) give 0.09+0.16=0.25 <= 0.25, so they are neighbours.
    val edge = vertex.cartesian(vertex).map{
      // compare srcId to avoid self join
      case (src,dst)=> Edge(src._1,dst._1,(src._2._1-dst._2._1)*(src._2._1-dst._2._1) +
        (src._2._2-dst._2._2)*(src._2._2-dst._2._2) <= eps_squared)
    }.filter(edge => edge.attr && edge.srcId != edge.dstId)

    // Self-edges are filtered out, so outDegrees counts only other points. Points with no
    // neighbour never appear there.
    val graph = Graph(vertex, edge)
    // P: Vertices statisfy core point, which means it have at least minPts in eps-range
    val P = graph.outDegrees.filter(_._2 >= minPts).
      innerJoin(vertex)((id, clust, p) => (id,p)).
      map(x => (x._1, (x._2._2._1, x._2._2._2))).cache()

    val final_edges = P.cartesian(vertex).map{
      case (src,dst) =>
        Edge(src._1, dst._1, (src._2._1 - dst._2._1) * (src._2._1 - dst._2._1) +
          (src._2._2 - dst._2._2) * (src._2._2 - dst._2._2) <= eps_squared)
    }.filter(edge => edge.attr && edge.srcId != edge.dstId).cache()

    // Cores within eps of each other form one component, which takes its smallest core id as its
    // cluster id; a non-core point within eps of cores joins the smallest such cluster, so it links
    // no two clusters. Points that are neither core nor within eps of a core are absent, so noise
    // is left out of the model.
    val core_cluster = Graph(P, final_edges).subgraph(vpred = (id, p) => p != null).connectedComponents.vertices
    val cluster = final_edges.map(e => (e.srcId, e.dstId)).join(core_cluster).map(_._2).union(core_cluster).reduceByKey(_ min _)
    val pt_clust = cluster.join(vertex)

    pt_clust.map(x => (x._1,(x._2._1,x._2._2._1,x._2._2._2)))
  }

  /**
   * Predict cluster for new data points
   * @param point data point need to be predicted
   * @return predicted clusterId
   */
  def predict(point:(VertexId,(Double,Double))):VertexId={
    val eps_squared = eps*eps
    var cluster_max:VertexId = -1
    // all points in eps-range
    val dist = model.map(x => (x._1,x._2._1,
      (x._2._2 - point._2._1)*(x._2._2 - point._2._1) + (x._2._3 - point._2._2)*(x._2._3 - point._2._2))
    ).filter(pre_clustered => pre_clustered._3 <= eps_squared)
    // cluster which have maximal elements in eps-range
    val clusters = dist.map(nearPoints=>(nearPoints._2,1))
      .reduceByKey(_ + _).filter(clusterWithCount => clusterWithCount._2 >= minPts)
    // Checking count first avoids max on an empty RDD, which throws. -1 means no cluster.
    if(clusters.count != 0) cluster_max = clusters.max()(Ordering.by[(VertexId, Int), Int](_._2))._1
    cluster_max
  }

  /**
   * Predict cluster for new data points
   * @param points data points need to be predicted
   * @return predicted clusterId
   */
  def predict(points:RDD[(VertexId,(Double,Double))]):RDD[(VertexId,VertexId)]={
    val eps_squared = eps*eps
    val dist = points.cartesian(model).map(x => ((x._1._1,x._2._2._1),
      (x._1._2._1 - x._2._2._2)*(x._1._2._1 - x._2._2._2) +
        (x._1._2._2 - x._2._2._3)*(x._1._2._2 - x._2._2._3))
    ).filter(pre_clusterered => pre_clusterered._2 <= eps_squared)
    // cluster which have maximal elements in eps-range
    val clusters = dist.map(new_pt_with_clusterid => (new_pt_with_clusterid._1,1))
      .reduceByKey(_ + _).filter(clusterWithCount => clusterWithCount._2 >= minPts)
    // On equal counts the first argument wins, and reduce order is not fixed.
    val cluster_max = clusters.map(x => (x._1._1, (x._1._2, x._2)))
      .reduceByKey((c1,c2)=> if (c1._2 >= c2._2) c1 else c2)
    // left join former reslut then return
    points.map(pt=>(pt._1,pt._1)).
      leftOuterJoin(cluster_max.map(res=>(res._1, res._2._1))).
      map(x => (x._1,x._2._2.getOrElse(-1)))
  }
}
