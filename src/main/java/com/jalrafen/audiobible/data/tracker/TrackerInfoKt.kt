package com.jalrafen.audiobible.data.tracker
