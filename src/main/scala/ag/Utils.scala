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

  // hands c to f, then closes it
  private def using[C <: java.io.Closeable, A](c: C)(f: C => A): A = try f(c) finally c.close()
  def withPrint[A](fn: String)(f: PrintWriter => A): A = using(new PrintWriter(fn))(f)
  def withObjectOutput[A](fn: String)(f: ObjectOutputStream => A): A = using(new ObjectOutputStream(new FileOutputStream(fn)))(f)
  def withObjectInput[A](fn: String)(f: ObjectInputStream => A): A = using(new ObjectInputStream(new FileInputStream(fn)))(f)
}
