package mira

// a feature vector of (index, value) pairs
class FV(elems: Seq[(Int, Double)]) {
  def mkCSVString = elems.sortBy(_._1).map(_._2).mkString(",")
}
