package com.jalrafen.audiobible.automotive

import com.jalrafen.audiobible.data.parser.Parser

internal class CategoryParserListener : Parser.ParserListener {
    override fun onParseComplete(parser: Parser?, parsed: ArrayList<*>?, success: Boolean) {
        if (!success && parsed != null) {
            throw NullPointerException()
        }
    }

    override fun onParseError(parser: Parser?) {
        throw NullPointerException()
    }
}
