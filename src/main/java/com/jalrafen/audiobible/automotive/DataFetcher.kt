package com.jalrafen.audiobible.automotive

class DataFetcher {
}
