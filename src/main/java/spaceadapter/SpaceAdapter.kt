package spaceadapter

import io.parking.core.data.space.Space
import picker.PickerAdapter

/**
 * Space pills, by number. Takes the picker's items as they come (the picker filters them).
 */
class SpaceAdapter : PickerAdapter<Any?>() {
    override fun label(item: Any?): CharSequence = (item as Space).number
}
