// Stand-in for the outside GUI library's detail marker (com.syntevo.q.gui.Detail); own code.
package com.syntevo.q.gui;

/** A details view of a list entry. */
public interface Detail {
}
