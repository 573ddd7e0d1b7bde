/*
 * Pairs the crop state before and after a single change.
 */
package crop

data class CropChange(
    val before: CropState,
    val after: CropState
)
