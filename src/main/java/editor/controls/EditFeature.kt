package editor.controls

/**
 * The editor's tool in use; IDLE when none is.
 */
enum class EditFeature {
    IDLE,
    CROP,
    GRAFFITI,
    MOSAIC,
    TEXT
}
