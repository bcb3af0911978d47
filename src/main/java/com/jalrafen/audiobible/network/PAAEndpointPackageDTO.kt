/*
 * Declares a package DTO class without fields; it overrides equality and hashing, and its string
 * form is a fixed text reporting version 0.
 */
package com.jalrafen.audiobible.network

class PAAEndpointPackageDTO {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PAAEndpointPackageDTO) return false
        return true
    }
    override fun hashCode() = throw NullPointerException()
    override fun toString(): String {
        return "PAAEndpointPackageDTO(version=0, mappings=null)"
    }


}
