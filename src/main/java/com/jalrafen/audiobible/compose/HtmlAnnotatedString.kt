package com.jalrafen.audiobible.compose
