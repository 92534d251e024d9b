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


IMAGE_OF = {4: 25}
GREY, WHITE, YELLOW = (96, 96, 96), (255, 255, 255), (255, 255, 0)
SIZES = {13: (24, 24), 7: (6, 6), 0: (8, 8), 29: (8, 8), 39: (64, 32), 40: (100, 30), 41: (80, 12), 42: (16, 38), 43: (16, 54),
         26: (16, 16), 37: (32, 32), 1: (12, 12), 2: (16, 20), 3: (16, 20), 25: (16, 20), 31: (10, 10)}
FRAMES = {0: [WHITE, YELLOW], 29: [WHITE, YELLOW], 2: [(200, 60, 60)] * 5, 3: [(60, 200, 60)] * 5,
          25: [(60, 60, 200)] * 5, 7: [YELLOW], 10: [(150, 40, 150)], 11: [(40, 220, 40)], 12: [(140, 90, 40)],
          13: [(240, 120, 0)], 14: [(0, 230, 230)]}


def sprites():
    return [image(*SIZES.get(i, (16, 16)), FRAMES.get(i, [(40 + 4 * i, 80, 120)])) for i in range(49)]


def anims():
    """Generic entries: 23 sequences of two frames on image i; 1, 3 and 9 on play once, the rest loop.
    The entity animations of the levels: 10 unit, 11 item, 12 stack, 13 boss, 14 attack (plays once)."""
    entries = [anim(IMAGE_OF.get(i, i), 23, *SIZES.get(IMAGE_OF.get(i, i), (16, 16)), loops=(0, 2, 4, 5, 6, 7, 8))
               for i in range(40)]
    entries[14] = anim(14, 23, 12, 12, loops=())
    entries[0] = anim(0, 1, 5, 7, loops=(0,), box=False, glyphs=94)
    entries[29] = anim(29, 1, 5, 7, loops=(0,), box=False, glyphs=94)
    return entries


def level(chapter):
    """One chapter: a plain sky track over a tiled ground track, the entities, and a script that
    starts the clock and then brings one command of each kind: unit, cluster, row, stack, boss
    part, dialogue, more time and the end of the part."""
    loads = [(0, 0), (1, -1), (0, 1), (1, 0), (4, 0)]
    loads += [(2, a) for a in (1, 2, 3, 4, 5, 7, 8, 10, 11, 12, 13, 14, 31)]
    loads += [(3, i) for i in (1, 2, 3, 25, 5, 7, 8, 10, 11, 12, 13, 14, 31)]
    out = struct.pack('<B', len(loads)) + b''.join(struct.pack('<Bb', t, i) for t, i in loads)
    out += struct.pack('<hh', 2, 1)
    out += struct.pack('<hhh', 256, 0, 1) + struct.pack('<hhh', 0, 14, 14)
    out += struct.pack('<hhh', 0, 0, 1) + struct.pack('<hhh', 0, 14, 14)
    # entity rows: [0] animation, [3] damage frame, [4] attachment mode, [5] flags, [6] health, [7] score
    shot = (14, 0, 0, 0, 0, 0, 10, 0)
    unit = (10, 0, 0, 0, 0, 0x0001, 10, 100)
    entities = [(2, 0, 0, 0, 0, 0, 0, 0), (4, 0, 0, 0, 0, 0, 0, 0), (3, 0, 0, 0, 0, 0, 0, 0), (7, 0, 0, 0, 0, 0, 0, 0),
                unit, (11, 0, 0, 0, 0, 0, 3, 50), (12, 0, 0, 0, 0, 0x1000, 20, 200), (13, 0, 0, 0, 0, 0x1000, 40, 10)]
    entities += [shot if i in (29, 36, 43, 51, 52, 53) else unit for i in range(8, 54)]
    out += struct.pack('<h', len(entities)) + b''.join(struct.pack('<8h', *e) for e in entities)
    left = 8 << 4
    commands = [(8, 600), (0, 4, 0, 5, left, 0, 0, 12, 3), (2, 3, 1, 0, 4, 0, 5, left, 0, 0, 12, 5, 2),
                (3, 3, 0, 0, 4, 0, -1, left | 1 << 11, 0x0220, 0, 2, 1, 1, 1), (6, 6, 0, 5, 8, 6),
                (7, 7, 0, -1, 0, 0, 0, 9, 3), (4, 2, 98, 5, 0), (8, 300), (9, 200)]
    triggers = [(0, 0, 0, 1), (1, 20, 1, 1), (1, 30, 2, 1), (1, 30, 3, 1), (1, 10, 4, 1), (1, 10, 5, 1),
                (1, 20, 6, 1), (1, 30, 7, 1), (1, 400, 8, 1)]
    out += struct.pack('<h', len(triggers)) + b''.join(struct.pack('<4h', *t) for t in triggers)
    out += struct.pack('<h', len(commands)) + b''.join(struct.pack('<%dh' % len(c), *c) for c in commands)
    return out


def tilemap(w, h):
    return bytes([10, 10, 10, 0, 0, 16]) + struct.pack('<hh', w, h) + bytes((c + r) % 2 for r in range(h) for c in range(w))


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
    write('LEVEL.pak', pak([level(c) for c in range(26)]))
    write('TILESET.pak', pak([image(140, 60, [(70, 110, 170)]), image(20, 10, [(90, 140, 60)])]))
    write('TILEMAP.pak', pak([tilemap(14, 4)]))
    write('SCRIPT.pak', pak([b'\0\0']))
