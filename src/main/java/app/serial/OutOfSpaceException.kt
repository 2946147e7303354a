package app.serial

import java.io.File
import java.io.IOException

/**
 * Thrown when attempting to write bytes when a flat array of bytes has been provided and the
 * remaining buffer space of that flat byte array is not large enough to hold the bytes.
 *
 */
open class OutOfSpaceException : IOException {
  constructor(message: String?) : super(message)

  /**
   * The index exception is kept as the cause, so its stack trace stays attached.
   */
  constructor(sourceException: IndexOutOfBoundsException?) : super(
      "CodedOutputStream was writing to a flat byte array and ran out of space.",
      sourceException)

  constructor(
      message: String,
      sourceException: IndexOutOfBoundsException?
  ) : super(
      "CodedOutputStream was writing to a flat byte array and ran out of space.: $message",
      sourceException)

  /**
   * Builds a message from the paths, e.g. "a.txt -> b.txt: busy"; a null newFile or message leaves
   * that part out.
   */
  constructor(originalFile: File, newFile: File?, message: String?) : super(
      describe(originalFile, newFile, message)) {
  }

  companion object {
    private fun describe(originalFile: File, newFile: File?, message: String?): String {
      val res = StringBuilder(originalFile.toString())
      if (newFile != null) {
        res.append(" -> $newFile")
      }
      if (message != null) {
        res.append(": $message")
      }
      return res.toString()
    }
  }
}
