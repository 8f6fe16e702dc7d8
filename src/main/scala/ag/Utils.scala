package ag

import java.io.{ File, FileInputStream, FileOutputStream, ObjectInputStream, ObjectOutputStream, PrintWriter }
import scala.io.Source

object Utils {
  class Fatal(msg: String) extends Exception(msg)

  // writes the level and the printf-formatted line to standard error
  class Log {
    def apply(level: String, format: String, args: Any*) { System.err.println(level + ": " + format.format(args: _*)) }
  }

  // the lines of a text file, read whole and closed
  class FileLines(fn: String) extends Iterable[String] {
    def iterator = {
      val src = Source.fromFile(fn)
      try src.getLines.toList finally src.close()
    }.iterator
  }

  class F(fn: String) extends File(fn) { def existe = exists }
  def s2f(fn: String) = new F(fn)

  def withPrint[A](fn: String)(f: PrintWriter => A): A = {
    val out = new PrintWriter(fn)
    try f(out) finally out.close()
  }
  def withObjectOutput[A](fn: String)(f: ObjectOutputStream => A): A = {
    val out = new ObjectOutputStream(new FileOutputStream(fn))
    try f(out) finally out.close()
  }
  def withObjectInput[A](fn: String)(f: ObjectInputStream => A): A = {
    val in = new ObjectInputStream(new FileInputStream(fn))
    try f(in) finally in.close()
  }
}
