package ag

import org.junit.Test
import ag.Utils.Fatal
import ag.utils.WN

// a JVM of its own: WN tries to open its database only once
class WNFatalTest {
  @Test(expected = classOf[Fatal]) def folderThatDoesNotOpenIsFatal() {
    WN.initDatabase("/nonexistent/wordnet")
  }
}
