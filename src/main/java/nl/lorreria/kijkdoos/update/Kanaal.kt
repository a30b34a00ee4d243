/*
 * Lists the build channels that BuildInfo derives from its properties.
 */
package nl.lorreria.kijkdoos.update

enum class Kanaal { RELEASE, TEST, DEV }
