/*
 * Declares PAAEndpointImporter as an empty class without any members.
 */
package com.jalrafen.audiobible.network

class PAAEndpointImporter
