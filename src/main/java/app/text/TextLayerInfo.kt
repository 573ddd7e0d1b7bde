package app.text

/**
 * Content of a text layer; a null background colour draws the text alone.
 */
data class TextLayerInfo(
    val textLines: List<String>,
    val textColor: Int,
    val backgroundColor: Int? = null
)
