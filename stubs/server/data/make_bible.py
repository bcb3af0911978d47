#!/usr/bin/env python3
"""Builds the sample Bible package from kjv_sample.txt (KJV, public domain).

Writes, reproducibly (fixed zip timestamps, sorted entries, generated audio):
  bibles/kjv_sample.zip     the package, laid out as Library.installZip unpacks it
  bibles/kjv_sample.json    the app-content item fields the zip cannot give
  audio/kjv_sample/*.mp3    the chapter audio the media server hands out
  audio/kjv_sample/tm/*.tm  (GetBibleAudioLink "url" / "tm_url"), same bytes as in the zip
and, with --asset, src/main/assets/bibles/kjv_sample.kjv_sample.1.zip (Library.installBundledBibles).

Package layout (zip root = the installed bible directory <library>/kjv_sample/):
  info.def                    header read by the Bible constructor
  bible.def                   details read by Bible.loadDetails (testaments, books, chapters)
  text/about.html             about item
  text/BBCCC.html             chapter text, one <verse id="vBBCCCVVV">...</verse> per verse
  kjv_sample_audio/BBCCC.mp3  chapter audio (track audio_id; exclusive to the package)
  kjv_sample_audio/tm/BBCCC.tm  timing marks, one verse start a line, in seconds
  search.db                   SQLite search index (FTS4 "contents", plain "contents_ios")
BB is the book's number in this package (1-based, running on across testaments: Book.bookNumber),
CCC the chapter's "index", VVV the verse number.

Run: python3 stubs/server/data/make_bible.py [--asset]
"""

import hashlib
import html
import io
import json
import math
import os
import sqlite3
import sys
import tempfile
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
REPO = os.path.abspath(os.path.join(HERE, "..", "..", ".."))

BIBLE_DIR = "kjv_sample"          # installZip: "<dir>.<id>.<version>.zip"
BIBLE_ID = "kjv_sample"
BIBLE_VERSION = 1
TRANSLATION = "KJV"
AUDIO_ID = "kjv_sample_audio"     # track audio_id = BibleAudioTrack.chapterLabel = audio folder
AUDIO_ROOT = "kjv_sample"         # track audio_root_path = BibleAudioTrack.book ("Translation" in the link request)
TRACK_ID = "kjv_sample_silence"

# key -> (testament index, name, short, standard name, color)
BOOKS = [
    ("GEN", 0, "Genesis", "Gen", "Genesis", "176,120,64"),
    ("PSA", 0, "Psalms", "Ps", "Psalms", "64,120,176"),
    ("3JN", 1, "3 John", "3 Jn", "3 John", "120,64,176"),
]
TESTAMENTS = ["Old Testament", "New Testament"]

LEAD_IN = 0.25      # seconds of audio before verse 1
VERSE_SECONDS = 0.5  # each verse's share of the chapter audio

ZIP_TIME = (1980, 1, 1, 0, 0, 0)


def read_text():
    """Returns {book key: {chapter: [verse texts in order]}}."""
    books = {}
    with open(os.path.join(HERE, "kjv_sample.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if not line or line.startswith("#"):
                continue
            ref, text = line.split("\t", 1)
            key, cv = ref.split(" ")
            chapter, verse = (int(x) for x in cv.split(":"))
            verses = books.setdefault(key, {}).setdefault(chapter, [])
            assert verse == len(verses) + 1, ref
            verses.append(text)
    return books


def silent_mp3(seconds):
    """MPEG-2 Layer III, 16 kHz, 8 kbit/s, mono frames of digital silence (36 bytes, 36 ms each).

    Header FF F3 18 C4 (no CRC, bitrate index 1, 16000 Hz, mono) followed by all-zero side
    information and main data: every granule has part2_3_length 0, which decodes to silence.
    """
    frame = bytes([0xFF, 0xF3, 0x18, 0xC4]) + bytes(32)
    frames = math.ceil(seconds / (576 / 16000.0))
    return frame * frames


def chapter_name(book_number, index):
    return "%02d%03d" % (book_number, index)


def chapter_html(book_number, index, verses):
    out = ["<html><body>", "<p>"]
    for n, text in enumerate(verses, 1):
        out.append('<verse id="v%02d%03d%03d"><sup>%d</sup>%s</verse>'
                   % (book_number, index, n, n, html.escape(text, quote=False)))
    out += ["</p>", "</body></html>", ""]
    return "\n".join(out)


def timing_marks(count):
    # TimingMarkUtils.parseTimingMarks: one float a line, seconds; no blank lines.
    return "\n".join("%.3f" % (LEAD_IN + i * VERSE_SECONDS) for i in range(count)) + "\n"


def build_search_db(path, rows):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute("PRAGMA page_size=1024")
    db.execute("CREATE VIRTUAL TABLE contents USING fts4(book, chapter, verse, text)")
    db.execute("CREATE TABLE contents_ios (book INTEGER, chapter INTEGER, verse INTEGER, text TEXT)")
    db.executemany("INSERT INTO contents (book, chapter, verse, text) VALUES (?, ?, ?, ?)", rows)
    db.executemany("INSERT INTO contents_ios (book, chapter, verse, text) VALUES (?, ?, ?, ?)", rows)
    db.commit()
    db.execute("VACUUM")
    db.close()
    with open(path, "rb") as f:
        return f.read()


def main():
    text = read_text()
    files = {}      # zip entry -> bytes
    loose = {}      # path under data/audio/<AUDIO_ROOT>/ -> bytes
    search_rows = []

    testaments = [{"name": name, "audio": True, "audio_id": AUDIO_ID, "audio_exclusive": True,
                   "books": []} for name in TESTAMENTS]

    for book_index, (key, testament, name, short, standard, color) in enumerate(BOOKS):
        book_number = book_index + 1
        chapters = []
        for list_index, (index, verses) in enumerate(sorted(text[key].items())):
            base = chapter_name(book_number, index)
            files["text/%s.html" % base] = chapter_html(book_number, index, verses).encode("utf-8")
            mp3 = silent_mp3(LEAD_IN + len(verses) * VERSE_SECONDS)
            tm = timing_marks(len(verses)).encode("ascii")
            files["%s/%s.mp3" % (AUDIO_ID, base)] = mp3
            files["%s/tm/%s.tm" % (AUDIO_ID, base)] = tm
            loose["%s.mp3" % base] = mp3
            loose["tm/%s.tm" % base] = tm
            chapters.append({"index": index, "versecount": len(verses),
                             "textfile": "%s.html" % base,
                             "audiofile": "%s.mp3" % base, "tmfile": "%s.tm" % base})
            for v, verse in enumerate(verses):
                # Searcher: book, chapter and verse are the 0-based BiblePosition values.
                search_rows.append((book_index, list_index, v, verse))
        testaments[testament]["books"].append({"name": name, "short": short, "standardname": standard,
                                                "color": color, "chapters": chapters})

    info = {
        "id": BIBLE_ID,
        "name": "King James Version (sample)",
        "version": BIBLE_VERSION,
        "description": "A few chapters of the King James Version with generated (silent) chapter audio.",
        "translation": TRANSLATION,
        "translation_display_name": "King James Version",
        "translation_display_abbrv": "KJV",
        "copyright": ["Public domain."],
        "versionInfo": ["Sample package %d" % BIBLE_VERSION],
        "verseShareFooter": "King James Version",
        "free_books": [str(i) for i in range(len(BOOKS))],
        "study": False,
        "audio_formats": [".mp3"],
        "audio_quality": ["STD"],
        "language": "en",
        "language-iso-639-1": "en",
        "textDirection": "ltr",
        "audio_tracks": [{
            "type": "audio",
            "id": TRACK_ID,
            "name": "KJV sample narration",
            "description": "Generated silence with one timing mark per verse",
            "audio_root_path": AUDIO_ROOT,
            "audio_id": AUDIO_ID,
            "books_with_audio": ",".join(str(i) for i in range(len(BOOKS))),
            "formats": [".mp3"],
            "quality": ["STD"],
            "hasOldTestamentAudio": True,
            "hasNewTestamentAudio": True,
            "audio_exclusive_of_package": True,
            "use_audio_names_from_def": False,
        }],
    }
    details = {
        "testaments": testaments,
        "aboutItems": [{"name": "About this sample", "file": "about.html"}],
        "searchIndex": "search.db",
        "hasAdvancedSearchIndex": False,
        "searchHint": "Search the sample, e.g. light",
        "searchSuggestions": ["light", "truth", "garden"],
    }
    files["info.def"] = (json.dumps(info, indent=1) + "\n").encode("utf-8")
    files["bible.def"] = (json.dumps(details, indent=1) + "\n").encode("utf-8")
    files["text/about.html"] = (
        "<html><body><h3>King James Version (sample)</h3>"
        "<p>Genesis 1&ndash;2, Psalm 1 and 3 John from the King James Version (public domain), "
        "typed in for testing. The chapter audio is generated silence.</p></body></html>\n").encode("utf-8")

    with tempfile.TemporaryDirectory() as tmp:
        files["search.db"] = build_search_db(os.path.join(tmp, "search.db"), search_rows)

    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        for name in sorted(files):
            zi = zipfile.ZipInfo(name, ZIP_TIME)
            zi.compress_type = zipfile.ZIP_DEFLATED
            zi.external_attr = 0o644 << 16
            z.writestr(zi, files[name], compresslevel=9)
    data = buf.getvalue()

    out_dir = os.path.join(HERE, "bibles")
    os.makedirs(out_dir, exist_ok=True)
    with open(os.path.join(out_dir, "%s.zip" % BIBLE_ID), "wb") as f:
        f.write(data)

    meta = {
        "id": BIBLE_ID,
        "type": "application/fs.bible",
        "name": info["name"],
        "version": str(BIBLE_VERSION),
        "description": info["description"],
        "copyright": "Public domain.",
        "author": "",
        "language": "en",
        "categories": TRANSLATION,
        "filename": "%s.%s.%d.zip" % (BIBLE_DIR, BIBLE_ID, BIBLE_VERSION),
        "size_bytes": len(data),
        "expanded_size_bytes": sum(len(b) for b in files.values()),
        "size_description": "%d KB" % math.ceil(len(data) / 1024.0),
        "purchasable": False,
        "requires_purchase_to_download": False,
        "requires_license": False,
        "license_ids": "",
        "discontinued": False,
        "sha256": hashlib.sha256(data).hexdigest(),
    }
    with open(os.path.join(out_dir, "%s.json" % BIBLE_ID), "w", encoding="utf-8") as f:
        f.write(json.dumps(meta, indent=1) + "\n")

    audio_dir = os.path.join(HERE, "audio", AUDIO_ROOT)
    for name, blob in loose.items():
        path = os.path.join(audio_dir, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(blob)

    if "--asset" in sys.argv[1:]:
        asset_dir = os.path.join(REPO, "src", "main", "assets", "bibles")
        os.makedirs(asset_dir, exist_ok=True)
        with open(os.path.join(asset_dir, meta["filename"]), "wb") as f:
            f.write(data)

    print("%s: %d bytes, %d entries, %d verses" % (meta["filename"], len(data), len(files), len(search_rows)))


if __name__ == "__main__":
    main()
