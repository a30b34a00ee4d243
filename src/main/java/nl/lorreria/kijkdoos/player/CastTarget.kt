/*
 * Unifies VLC renderers and DLNA devices behind one id, name and detail, while each subclass keeps
 * its source object for playback.
 */
package nl.lorreria.kijkdoos.player

import nl.lorreria.kijkdoos.player.dlna.DlnaDevice
import uk.co.caprica.vlcj.player.renderer.RendererItem

/** A cast target: a VLC renderer (such as a Chromecast) or a DLNA renderer. */
sealed class CastTarget {
    abstract val id: String
    abstract val name: String
    abstract val detail: String

    data class Vlc(override val name: String, val type: String, internal val item: RendererItem) : CastTarget() {
        override val id get() = "vlc:$type:$name"
        /**
         * Case-insensitive match: a type containing chromecast or a blank type shows as
         * Chromecast; any other type is shown unchanged.
         */
        override val detail get() = if (type.contains("chromecast", true)) "Chromecast" else type.ifBlank { "Chromecast" }
    }

    data class Dlna(val device: DlnaDevice) : CastTarget() {
        override val id get() = "dlna:${device.udn}"
        override val name get() = device.label
        override val detail get() = device.detail
    }
}
