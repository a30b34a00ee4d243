/*
 * Message-only exception thrown here for HTTP errors and unexpected server replies.
 */
package nl.lorreria.kijkdoos.data

class XtreamException(message: String) : Exception(message)
