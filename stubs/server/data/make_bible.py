#!/usr/bin/env python3
"""Builds the sample Bible package from kjv_sample.txt (KJV, public domain).

Writes, reproducibly (fixed zip timestamps, sorted entries, generated audio):
  bibles/kjv_sample.zip     the package, laid out as Library.installZip unpacks it
  bibles/kjv_sample.json    the app-content item fields the zip cannot give
  bibles/kjv_psalms.zip/.json  a second, smaller package (Psalm 1, no study content, no loose audio):
                            the stand-in offers it and the app does not ship it (BiblesActivity downloads it)
  audio/kjv_sample/*.mp3    the chapter audio the media server hands out
  audio/kjv_sample/tm/*.tm  (GetBibleAudioLink "url" / "tm_url"), same bytes as in the zip
and, with --asset, src/main/assets/bibles/kjv_sample.kjv_sample.1.zip (Library.installBundledBibles).

Package layout (zip root = the installed bible directory <library>/<id>/; kjv_sample shown):
  info.def                    header read by the Bible constructor
  bible.def                   details read by Bible.loadDetails (testaments, books, chapters)
  text/about.html             about item
  text/BBCCC.html             chapter text, one <verse id="vBBCCCVVV">...</verse> per verse
  kjv_sample_audio/BBCCC.mp3  chapter audio (track audio_id; exclusive to the package)
  kjv_sample_audio/tm/BBCCC.tm  timing marks, one verse start a line, in seconds
  search.db                   SQLite search index (FTS4 "contents", plain "contents_ios")
  study_slim.si, verses.db, book_names.json   study search (StudyBibleCapability/StudyBibleSearchEngine)
  text/study/*                related material (Bible.relatedMaterial, Book.relatedMaterial: .list, notes, images)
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
import struct
import sys
import tempfile
import zipfile
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
REPO = os.path.abspath(os.path.join(HERE, "..", "..", ".."))

BIBLE_ID = "kjv_sample"           # installZip: "<dir>.<id>.<version>.zip", dir = id
BIBLE_VERSION = 1
TRANSLATION = "KJV"
# Per package: track audio_id "<id>_audio" (= BibleAudioTrack.chapterLabel = audio folder), audio_root_path
# "<id>" (= BibleAudioTrack.book, "Translation" in the link request), track id "<id>_silence".
OTHER_ID = "kjv_psalms"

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


# Study content (made up). Verse ids are "v" + BB (package book number) + CCC (chapter index) + VVV.
BOOK_NAMES = {
    "numToName": {"1": "Genesis", "2": "Psalms", "3": "3 John"},
    "aliasToNum": {"genesis": 1, "gen": 1, "ge": 1, "psalms": 2, "psalm": 2, "ps": 2, "psa": 2,
                   "3 john": 3, "3john": 3, "3 jn": 3, "3jn": 3},
    "stopWords": ["a", "and", "the", "of", "to", "is", "in", "what", "does"],
}
# id, type, title, ref_display, book_num, html_file, clean_text (FTS articles need >= 80 characters)
STUDY_NODES = [
    ("n_gen_1_1", "note", None, "1:1", 1, None,
     "In the beginning: the opening words name God as maker of all things; compare the blessed man of Ps. 1:2."),
    ("n_gen_1_3", "note", None, "1:3-5", 1, None,
     "Light is the first work of the six days. God speaks and it is; he divides the light from the darkness (Gen. 1:4)."),
    ("d_light", "doctrine", "Light", None, None, None,
     "Light In Scripture light is made by the word of God (Gen. 1:3) and divided from darkness. "
     "Walking: to walk in the truth is to walk in the light (3 John 1:4)."),
    ("w_truth", "word_study", "Truth", None, 3, None,
     "Truth: the word means what is firm and reliable. The elder rejoices that his children walk in truth (3 John 1:3, 4)."),
    ("ch_days", "chart", "The days of creation", None, 1, "study/days.png", "A chart of the six days of creation."),
    ("c_light", "concordance", "light", None, None, None, None),
    ("c_truth", "concordance", "truth", None, None, None, None),
]
# src, dst, class, label
STUDY_EDGES = [
    ("v01001001", "n_gen_1_1", "Commentary", None),
    ("v01001003", "n_gen_1_3", "Commentary", None),
    ("v01001001", "ch_days", "Charts", None),
    ("v01001003", "d_light", "Doctrines", None),
    ("v01001004", "d_light", "Doctrines", None),
    ("d_light", "ch_days", "Charts", None),
    ("d_light", "w_truth", "Word Studies", None),
    ("v03001003", "w_truth", "Word Studies", None),
    ("v01001003", "c_light", "Concordance", None),
    ("v01001004", "c_light", "Concordance", None),
    ("v01001005", "c_light", "Concordance", None),
    ("v03001003", "c_truth", "Concordance", None),
    ("v03001004", "c_truth", "Concordance", None),
]
STUDY_QUESTIONS = [("d_light", "What is light in the Bible?"), ("w_truth", "What does walking in truth mean?")]


def build_study_db(path):
    """study_slim.si: nodes, edges, fts (FTS5 over nodes by rowid), qfts and expansions (questions)."""
    db = sqlite3.connect(path)
    db.execute("PRAGMA page_size=1024")
    db.execute("CREATE TABLE nodes (id TEXT PRIMARY KEY, type TEXT, title TEXT, ref_display TEXT, "
               "clean_text TEXT, book_num INTEGER, html_file TEXT, anchor TEXT)")
    db.execute("CREATE TABLE edges (src TEXT, dst TEXT, class TEXT, label TEXT)")
    db.execute("CREATE VIRTUAL TABLE fts USING fts5(title, clean_text, tokenize='porter unicode61')")
    db.execute("CREATE VIRTUAL TABLE qfts USING fts5(node_id UNINDEXED, question, tokenize='porter unicode61')")
    db.execute("CREATE TABLE expansions (node_id TEXT, question TEXT)")
    for row in STUDY_NODES:
        cur = db.execute("INSERT INTO nodes (id, type, title, ref_display, book_num, html_file, clean_text) "
                         "VALUES (?, ?, ?, ?, ?, ?, ?)", row)
        if row[6] is not None:
            db.execute("INSERT INTO fts (rowid, title, clean_text) VALUES (?, ?, ?)", (cur.lastrowid, row[2] or "", row[6]))
    db.executemany("INSERT INTO edges (src, dst, class, label) VALUES (?, ?, ?, ?)", STUDY_EDGES)
    db.executemany("INSERT INTO qfts (node_id, question) VALUES (?, ?)", STUDY_QUESTIONS)
    db.executemany("INSERT INTO expansions (node_id, question) VALUES (?, ?)", STUDY_QUESTIONS)
    db.commit()
    db.execute("VACUUM")
    db.close()


def build_verses_db(path, rows):
    """verses.db: verses(verse_id, book_name, chapter, verse, text) and verses_fts (FTS5, rowid = verses rowid)."""
    db = sqlite3.connect(path)
    db.execute("PRAGMA page_size=1024")
    db.execute("CREATE TABLE verses (verse_id TEXT, book_name TEXT, chapter INTEGER, verse INTEGER, text TEXT)")
    db.execute("CREATE VIRTUAL TABLE verses_fts USING fts5(text, tokenize='porter unicode61')")
    for row in rows:
        cur = db.execute("INSERT INTO verses (verse_id, book_name, chapter, verse, text) VALUES (?, ?, ?, ?, ?)", row)
        db.execute("INSERT INTO verses_fts (rowid, text) VALUES (?, ?)", (cur.lastrowid, row[4]))
    db.commit()
    db.execute("VACUUM")
    db.close()


def read_db(build, *args):
    with tempfile.TemporaryDirectory() as tmp:
        path = os.path.join(tmp, "x.db")
        build(path, *args)
        with open(path, "rb") as f:
            return f.read()


def tiny_png(rgb):
    """An 8x8 PNG of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    raw = b"".join(b"\0" + bytes(rgb) * 8 for _ in range(8))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 8, 8, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def note_html(title, items):
    out = ["<xref_block><xref_section><xref_section_header><xref_section_title>%s</xref_section_title>"
           "</xref_section_header>" % title]
    for note_id, text in items:
        out.append('<xref_item id="%s">%s</xref_item>' % (note_id, text))
    out.append("</xref_section></xref_block>\n")
    return "".join(out)


def study_files():
    """Related material under text/study/ (RelatedMaterial "file" resolves against the text folder)."""
    return {
        "text/study/helps.list": {"type": "text_list", "items": [
            {"name": "Notes", "items": [{"name": "Genesis 1", "file": "genesis_notes.html"},
                                        {"name": "3 John", "file": "third_john_notes.html"}]},
            {"name": "Pictures", "items": [{"name": "Pictures of creation", "file": "pictures.list"}]}]},
        "text/study/pictures.list": {"type": "image_grid", "items": [
            {"name": "The days of creation", "image": "days.png", "contents": "days.png"},
            {"name": "The garden", "image": "garden.png"}]},
        "text/study/genesis_notes.html": note_html("Genesis 1", [
            ("n1", 'God creates the heaven and the earth (<a href="genesis_notes.html#v01001001">1:1</a>).'),
            ("n3", 'The first day: light (<a href="genesis_notes.html#v01001003">1:3</a>).')]),
        "text/study/third_john_notes.html": note_html("3 John", [
            ("n1", 'The elder writes to Gaius (<a href="third_john_notes.html#v03001001">1:1</a>).')]),
        "text/study/days.png": tiny_png((200, 160, 60)),
        "text/study/garden.png": tiny_png((60, 160, 60)),
    }


def build(text, bible_id, name, about, keys, study):
    """Writes one package (zip + item json) under bibles/ and returns (zip bytes, item, loose audio)."""
    audio_id = bible_id + "_audio"
    books = [b for b in BOOKS if b[0] in keys]
    files = {}      # zip entry -> bytes
    loose = {}      # path under data/audio/<bible_id>/ -> bytes
    search_rows = []
    verse_rows = []

    testaments = [{"name": t, "audio": True, "audio_id": audio_id, "audio_exclusive": True,
                   "books": []} for t in TESTAMENTS]

    for book_index, (key, testament, book_name, short, standard, color) in enumerate(books):
        book_number = book_index + 1
        chapters = []
        for list_index, (index, verses) in enumerate(sorted(text[key].items())):
            base = chapter_name(book_number, index)
            files["text/%s.html" % base] = chapter_html(book_number, index, verses).encode("utf-8")
            mp3 = silent_mp3(LEAD_IN + len(verses) * VERSE_SECONDS)
            tm = timing_marks(len(verses)).encode("ascii")
            files["%s/%s.mp3" % (audio_id, base)] = mp3
            files["%s/tm/%s.tm" % (audio_id, base)] = tm
            loose["%s.mp3" % base] = mp3
            loose["tm/%s.tm" % base] = tm
            chapters.append({"index": index, "versecount": len(verses),
                             "textfile": "%s.html" % base,
                             "audiofile": "%s.mp3" % base, "tmfile": "%s.tm" % base})
            for v, verse in enumerate(verses):
                # Searcher: book, chapter and verse are the 0-based BiblePosition values.
                search_rows.append((book_index, list_index, v, verse))
                verse_rows.append(("v%02d%03d%03d" % (book_number, index, v + 1), book_name, index, v + 1, verse))
        book = {"name": book_name, "short": short, "standardname": standard, "color": color, "chapters": chapters}
        if key == "GEN" and study:
            book["relatedMaterial"] = [{"id": "gen_notes", "name": "Notes on the creation", "file": "study/genesis_notes.html"},
                                       {"id": "gen_days", "name": "The days of creation", "file": "study/days.png"}]
        testaments[testament]["books"].append(book)

    info = {
        "id": bible_id,
        "name": name,
        "version": BIBLE_VERSION,
        "description": "A few chapters of the King James Version with generated (silent) chapter audio.",
        "translation": TRANSLATION,
        "translation_display_name": "King James Version",
        "translation_display_abbrv": "KJV",
        "copyright": ["Public domain."],
        "versionInfo": ["Sample package %d" % BIBLE_VERSION],
        "verseShareFooter": "King James Version",
        "free_books": [str(i) for i in range(len(books))],
        "study": study,
        "audio_formats": [".mp3"],
        "audio_quality": ["STD"],
        "language": "en",
        "language-iso-639-1": "en",
        "textDirection": "ltr",
        "audio_tracks": [{
            "type": "audio",
            "id": bible_id + "_silence",
            "name": "KJV sample narration",
            "description": "Generated silence with one timing mark per verse",
            "audio_root_path": bible_id,
            "audio_id": audio_id,
            "books_with_audio": ",".join(str(i) for i in range(len(books))),
            "formats": [".mp3"],
            "quality": ["STD"],
            "hasOldTestamentAudio": True,
            "hasNewTestamentAudio": True,
            "audio_exclusive_of_package": True,
            "use_audio_names_from_def": False,
        }],
    }
    details = {
        "testaments": [t for t in testaments if t["books"]],  # a package holds no testament without books
        "aboutItems": [{"name": "About this sample", "file": "about.html"}],
        "searchIndex": "search.db",
    }
    if study:
        details.update({
            "hasAdvancedSearchIndex": True,
            "related_material_id": "kjv_sample.study",
            "relatedMaterial": [{"id": "helps", "name": "Study helps", "file": "study/helps.list"},
                                {"id": "days", "name": "Chart of the days of creation", "file": "study/days.png"}],
            "searchHint": "Search the sample, e.g. light",
            "searchSuggestions": ["light", "truth", "garden"],
        })
    files["info.def"] = (json.dumps(info, indent=1) + "\n").encode("utf-8")
    files["bible.def"] = (json.dumps(details, indent=1) + "\n").encode("utf-8")
    files["text/about.html"] = (
        "<html><body><h3>%s</h3>"
        "<p>%s from the King James Version (public domain), "
        "typed in for testing. The chapter audio is generated silence.</p></body></html>\n" % (name, about)).encode("utf-8")

    with tempfile.TemporaryDirectory() as tmp:
        files["search.db"] = build_search_db(os.path.join(tmp, "search.db"), search_rows)
    if study:
        files["study_slim.si"] = read_db(build_study_db)
        files["verses.db"] = read_db(build_verses_db, verse_rows)
        files["book_names.json"] = (json.dumps(BOOK_NAMES, indent=1) + "\n").encode("utf-8")
        for entry, content in study_files().items():
            files[entry] = content if isinstance(content, bytes) else (
                (json.dumps(content, indent=1) + "\n") if isinstance(content, dict) else content).encode("utf-8")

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
    with open(os.path.join(out_dir, "%s.zip" % bible_id), "wb") as f:
        f.write(data)

    meta = {
        "id": bible_id,
        "type": "application/fs.bible",
        "name": info["name"],
        "version": str(BIBLE_VERSION),
        "description": info["description"],
        "copyright": "Public domain.",
        "author": "",
        "language": "en",
        "categories": TRANSLATION,
        "filename": "%s.%s.%d.zip" % (bible_id, bible_id, BIBLE_VERSION),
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
    with open(os.path.join(out_dir, "%s.json" % bible_id), "w", encoding="utf-8") as f:
        f.write(json.dumps(meta, indent=1) + "\n")

    print("%s: %d bytes, %d entries, %d verses" % (meta["filename"], len(data), len(files), len(search_rows)))
    return data, meta, loose


def main():
    text = read_text()
    data, meta, loose = build(text, BIBLE_ID, "King James Version (sample)", "Genesis 1&ndash;2, Psalm 1 and 3 John",
                              [b[0] for b in BOOKS], True)
    build(text, OTHER_ID, "KJV Psalms (sample)", "Psalm 1", ["PSA"], False)

    audio_dir = os.path.join(HERE, "audio", BIBLE_ID)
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


if __name__ == "__main__":
    main()
