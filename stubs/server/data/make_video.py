#!/usr/bin/env python3
"""Writes the sample videos of feeds/video.xml (feeds/media/sample-<height>.mp4): an MP4 file with one
MPEG-4 Part 2 video track of one second holding one frame (made here, no outside material)."""
import os
import struct


def box(kind, *parts):
    payload = b"".join(parts)
    return struct.pack(">I", 8 + len(payload)) + kind + payload


def full(kind, flags, *parts):
    return box(kind, struct.pack(">I", flags), *parts)


def descriptor(tag, payload):
    return bytes([tag, len(payload)]) + payload


MATRIX = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)


def video(width, height):
    frame = bytes.fromhex("000001b6") + bytes(60)  # one video object plane, content not decoded
    config = bytes.fromhex("000001b001000001b509000001000000012000")  # sequence, object and layer start codes
    esds = full(b"esds", 0, descriptor(3, struct.pack(">HB", 1, 0) + descriptor(
        4, bytes([0x20, 0x11]) + struct.pack(">BHII", 0, 0, 400000, 400000) + descriptor(5, config))
        + descriptor(6, b"\x02")))
    entry = box(b"mp4v", bytes(6), struct.pack(">H", 1), bytes(16), struct.pack(">HHIII", width, height, 0x480000, 0x480000, 0),
                struct.pack(">H", 1), bytes(32), struct.pack(">Hh", 24, -1), esds)

    def moov(offset):
        stbl = box(b"stbl", full(b"stsd", 0, struct.pack(">I", 1), entry),
                   full(b"stts", 0, struct.pack(">III", 1, 1, 1000)),
                   full(b"stsc", 0, struct.pack(">IIII", 1, 1, 1, 1)),
                   full(b"stsz", 0, struct.pack(">III", 0, 1, len(frame))),
                   full(b"stco", 0, struct.pack(">II", 1, offset)))
        minf = box(b"minf", full(b"vmhd", 1, bytes(8)),
                   box(b"dinf", full(b"dref", 0, struct.pack(">I", 1), full(b"url ", 1))), stbl)
        mdia = box(b"mdia", full(b"mdhd", 0, struct.pack(">IIIIHH", 0, 0, 1000, 1000, 0x55C4, 0)),
                   full(b"hdlr", 0, struct.pack(">I", 0), b"vide", bytes(12), b"Video\0"), minf)
        trak = box(b"trak", full(b"tkhd", 3, struct.pack(">IIIII", 0, 0, 1, 0, 1000), bytes(8),
                                 struct.pack(">hhhH", 0, 0, 0, 0), MATRIX, struct.pack(">II", width << 16, height << 16)), mdia)
        return box(b"moov", full(b"mvhd", 0, struct.pack(">IIIIIH", 0, 0, 1000, 1000, 0x10000, 0x100), bytes(10), MATRIX,
                                 bytes(24), struct.pack(">I", 2)), trak)

    ftyp = box(b"ftyp", b"isom", struct.pack(">I", 0x200), b"isomiso2mp41")
    offset = len(ftyp) + len(moov(0)) + 8
    return ftyp + moov(offset) + box(b"mdat", frame)


if __name__ == "__main__":
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "feeds", "media")
    os.makedirs(out, exist_ok=True)
    for width, height in ((640, 360), (1280, 720)):
        with open(os.path.join(out, "sample-%d.mp4" % height), "wb") as f:
            f.write(video(width, height))
