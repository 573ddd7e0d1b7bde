package app.edit.layer

/**
 * INIT is a plain layer; SELECTED shows the handles; EDIT asks to edit its content; DELETE removes it.
 */
enum class LayerStatus {
    INIT,
    SELECTED,
    EDIT,
    DELETE
}
