/*
 * Holds one compression's output file, success flag and optional error text.
 */
package elnetia

import java.io.File

data class CompressResult(val outputFile: File, val success: Boolean, val errorMessage: String?)
