#!/usr/bin/env python3
"""Makes the game's data files (src/main/resources/*.pak) in their plainest working form: blank
placeholder images, block glyphs, one-note tracks, the texts of texts.txt and small levels.
Run from anywhere: python3 tools/makepaks.py"""
import math, os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def pak(entries):
    """u16 N, N x u32 offset from the end of the header, the entries, and a sentinel offset."""
    offsets, body = [], b''
    for e in entries:
        offsets.append(len(body))
        body += e
    offsets.append(len(body))
    return struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + body


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def image(w, h, colours):
    """An image record: header (PNG signature and IHDR), tail (IEND), then one IDAT frame per colour."""
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
    tail = chunk(b'IEND', b'')
    frames = [chunk(b'IDAT', zlib.compress((b'\0' + bytes(c) * w) * h, 0)) for c in colours]
    return struct.pack('<HHH', len(head), len(tail), len(frames[0])) + head + tail + struct.pack('<H', len(frames)) + b''.join(frames)


def anim(img, seqs, w, h, loops=(), frames_per_seq=2, box=True, glyphs=0):
    """An ANIM entry (layout in Animation.java): one part per frame, a w x h block at the origin."""
    count = glyphs or seqs * frames_per_seq
    out = struct.pack('<BH', img, count) + b''.join(struct.pack('<HBB', 0, 1, 3) for _ in range(count))
    out += struct.pack('<H', 1) + struct.pack('<BBBbBb', 0, 0, w, 0, h, 0)
    out += struct.pack('<B', seqs)
    for s in range(seqs):
        first = 0 if glyphs else s * frames_per_seq
        out += struct.pack('<HHB', first, first + (1 if glyphs else frames_per_seq), 1 if s in loops else 0)
    for _ in range(count):
        out += struct.pack('<BbbBBB', 1, w // 2, h // 2, w // 2, h // 2, 0) if box else b'\0'
    return out


def texts():
    tables, rows = [], None
    for line in open(os.path.join(HERE, 'texts.txt'), encoding='ascii'):
        line = line.rstrip('\n')
        if line.startswith('#'):
            continue
        if line.startswith('== '):
            rows = []
            tables.append(rows)
            continue
        text = b'' if line == '-' else line.replace('\\n', '\n').encode('ascii')
        rows.append(text)
    return [struct.pack('<h', len(t)) + b''.join(struct.pack('<h', len(r)) + r for r in t) for t in tables]


def font():
    codes = [c for c in range(33, 127)]
    section = struct.pack('<hHhhhh', len(codes), 255, 1, 9, 4, 6) + b''.join(struct.pack('<H', c) for c in codes)
    return section + section


def midi():
    track = b'\x00\x90\x3c\x40\x30\x80\x3c\x00\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def math_tables():
    cos = [int(round(256 * math.cos(2 * math.pi * a / 256))) for a in range(257)]
    sin = [int(round(256 * math.sin(2 * math.pi * a / 256))) for a in range(257)]
    tan = [max(-32767, min(32767, int(round(256 * math.tan(2 * math.pi * a / 256))))) for a in range(257)]
    return [b''.join(struct.pack('<i', v) for v in t) for t in (cos, sin, tan)]


GREY, WHITE, YELLOW = (96, 96, 96), (255, 255, 255), (255, 255, 0)
SIZES = {0: (8, 8), 29: (8, 8), 39: (64, 32), 40: (100, 30), 41: (80, 12), 42: (16, 38), 43: (16, 54),
         26: (16, 16), 37: (32, 32), 1: (12, 12), 2: (16, 20), 3: (16, 20), 25: (16, 20), 31: (10, 10)}
FRAMES = {0: [WHITE, YELLOW], 29: [WHITE, YELLOW], 2: [(200, 60, 60)] * 5, 3: [(60, 200, 60)] * 5,
          25: [(60, 60, 200)] * 5}


def sprites():
    return [image(*SIZES.get(i, (16, 16)), FRAMES.get(i, [(40 + 4 * i, 80, 120)])) for i in range(49)]


def anims():
    entries = [anim(i, 23, *SIZES.get(i, (16, 16)), loops=range(0, 9)) for i in range(40)]
    entries[0] = anim(0, 1, 5, 7, loops=(0,), box=False, glyphs=94)
    entries[29] = anim(29, 1, 5, 7, loops=(0,), box=False, glyphs=94)
    return entries


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write('TEXT.pak', pak(texts()))
    write('FONT.pak', pak([font()]))
    write('SPRITE.pak', pak(sprites()))
    write('ANIM.pak', pak(anims()))
    write('BGM.pak', pak([midi()] * 15))
    write('MATH.pak', pak(math_tables()))
