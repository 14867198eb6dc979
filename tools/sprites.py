#!/usr/bin/env python3
"""Writes the game's sprite files (*.anu), their image sheets (*_n.png) and the placeholder tunes
(*.mid) into src/main/resources. Run it from the project's root after changing a layout here.

A sprite file is read by SpriteLoader: sequences of frames, each frame a list of entries (an
image module, a primitive shape, or a box with flag 15 that getRect reads). Missing art is drawn
with plain shapes."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---- frame entries ------------------------------------------------------------------------------
def fill(x, y, w, h, c):
    return ('rect', 9, (w, h, c), x, y)


def rect(x, y, w, h, c):
    return ('rect', 7, (w, h, c), x, y)


def disc(x, y, w, h, c):
    return ('arc', 3, (w, h, 0, 360, c), x, y)


def ring(x, y, w, h, c):
    return ('arc', 1, (w, h, 0, 360, c), x, y)


def line(x1, y1, x2, y2, c):
    return ('line', 5, (x2, y2, c), x1, y1)


def rrect(x, y, w, h, c):
    return ('rrect', 13, (w, h, 6, 6, c), x, y)


def box(x, y, w, h):
    return ('box', 15, (w, h), x, y)


def module(image, mx, my, w, h, x, y):
    return ('module', image << 3, (image, mx, my, w, h), x, y)


def write_sprite(name, sequences, images=0):
    """sequences: {number: [frame, ...]}, a frame a list of entries; missing numbers are empty."""
    tables = {'arc': [], 'line': [], 'rect': [], 'rrect': [], 'box': []}
    modules = [[] for _ in range(images)]
    count = max(sequences) + 1
    frames = [[]]  # frame 0: the empty frame of unused sequences
    seq_ranges = []
    for s in range(count):
        if s not in sequences:
            seq_ranges.append((0, 0))
            continue
        first = len(frames)
        frames.extend(sequences[s])
        seq_ranges.append((first, len(frames) - 1))
    encoded = []
    for frame in frames:
        entries = []
        for kind, flag, data, x, y in frame:
            if kind == 'module':
                image, rest = data[0], data[1:]
                modules[image].append(rest)
                index = sum(len(m) for m in modules[:image]) + len(modules[image]) - 1
            else:
                table = tables[kind]
                if data not in table:
                    table.append(data)
                index = table.index(data)
            entries.append((index, x, y, flag))
        encoded.append(entries)

    out = bytearray()
    out += struct.pack('>h', 1)
    out += struct.pack('>H', len(name)) + name.encode()
    out += struct.pack('>b', count)
    for first, last in seq_ranges:
        out += struct.pack('>hh', first, last)
    out += struct.pack('>h', len(frames))
    for i in range(len(frames)):
        out += struct.pack('>hbhh', i, 0, 0, 0)
    out += struct.pack('>hh', sum(4 * len(e) for e in encoded), len(encoded))
    for entries in encoded:
        out += struct.pack('>h', len(entries))
        for index, x, y, flag in entries:
            out += struct.pack('>hhhb', index, x, y, flag)
    out += struct.pack('>hb', sum(len(m) for m in modules), images)
    for image in modules:
        out += struct.pack('>h', len(image))
        for rest in image:
            out += struct.pack('>hhhh', *rest)
    out += struct.pack('>h', len(tables['arc']))
    for w, h, start, angle, c in tables['arc']:
        out += struct.pack('>hhhhi', w, h, start, angle, c)
    out += struct.pack('>h', len(tables['line']))
    for x2, y2, c in tables['line']:
        out += struct.pack('>hhi', x2, y2, c)
    out += struct.pack('>h', len(tables['rect']))
    for w, h, c in tables['rect']:
        out += struct.pack('>hhi', w, h, c)
    out += struct.pack('>h', len(tables['rrect']))
    for w, h, aw, ah, c in tables['rrect']:
        out += struct.pack('>hhhhi', w, h, aw, ah, c)
    out += struct.pack('>h', len(tables['box']))
    for w, h in tables['box']:
        out += struct.pack('>hh', w, h)
    with open(os.path.join(OUT, name + '.anu'), 'wb') as f:
        f.write(out)


def write_png(name, w, h, colour):
    """A one-colour PNG image."""
    raw = b''.join(b'\0' + bytes((colour >> 16, (colour >> 8) & 255, colour & 255)) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
    png += chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(png)


def write_midi(name):
    """A silent tune: one track that rests for two bars, then ends."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b"\x9e\x00\xff\x2f\x00"
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track
    with open(os.path.join(OUT, name + '.mid'), 'wb') as f:
        f.write(data)


# ---- map walkers: 0-3 walking up, right, down, left; 4-7 standing; box 0 the feet --------------
def walker(name, body, head=0xf0c090):
    faces = {0: None, 1: (3, -15), 2: (-1, -14), 3: (-5, -15)}
    seqs = {}
    for d in range(4):
        for walking in (True, False):
            frames = []
            for step in ((0, 1) if walking else (0,)):
                legs = [fill(-5, 0, 4, 6 - 2 * step, 0x303030), fill(1, 0, 4, 4 + 2 * step, 0x303030)]
                f = legs + [fill(-7, -10, 14, 11, body), disc(-6, -20, 12, 11, head)]
                if faces[d]:
                    f.append(fill(faces[d][0], faces[d][1], 2, 2, 0x000000))
                f.append(box(-6, -6, 12, 12))
                frames.append(f)
            seqs[d + (0 if walking else 4)] = frames
    write_sprite(name, seqs)


# ---- battle actors: 0 idle, 1 attack, 2 cast, 3 hurt, 4 fallen; box 0 the body ----------------
def fighter(name, body, head, weapon):
    def stand(dx=0, c=body):
        return [fill(-10 + dx, -6, 20, 22, c), disc(-8 + dx, -20, 16, 15, head)]
    hit = box(-14, -20, 28, 40)
    seqs = {
        0: [stand() + [line(-12, -4, -18, 12, weapon), hit], stand() + [line(-12, -2, -18, 14, weapon), hit]],
        1: [stand(-4) + [line(-14, -6, -20, -18, weapon), hit], stand(-8) + [line(-18, 0, -30, 0, weapon), hit],
            stand(-4) + [line(-14, 4, -24, 12, weapon), hit]],
        2: [stand() + [ring(-18, -26, 36, 36, 0x80ffff), hit], stand() + [ring(-22, -30, 44, 44, 0xffffff), hit]],
        3: [stand(4, 0xffffff) + [hit], stand(2) + [hit]],
        4: [[fill(-16, 6, 26, 10, body), disc(8, 4, 12, 12, head), hit]],
    }
    write_sprite(name, seqs)


def beast(name, body, eye, wings=False):
    def pose(dy=0, c=body):
        shape = [disc(-14, -10 + dy, 28, 22, c), fill(4, -4 + dy, 3, 3, eye), fill(-7, -4 + dy, 3, 3, eye)]
        if wings:
            shape += [line(-14, 0 + dy, -24, -10 - dy, c), line(14, 0 + dy, 24, -10 - dy, c)]
        return shape
    hit = box(-14, -20, 28, 40)
    seqs = {
        0: [pose() + [hit], pose(-3) + [hit]],
        1: [pose(-6) + [hit], pose(-2) + [fill(12, -2, 8, 3, 0xffffff), hit], pose() + [hit]],
        2: [pose() + [ring(-20, -22, 40, 40, 0xff80ff), hit], pose(-2) + [hit]],
        3: [pose(0, 0xffffff) + [hit], pose() + [hit]],
        4: [[fill(-14, 6, 28, 8, body), line(-6, 10, -2, 6, eye), hit]],
    }
    write_sprite(name, seqs)


# ---- effects of the skills, added to a battle as type-2 sprites ---------------------------------
def effects():
    seqs = {
        0: [[disc(-6, -6, 12, 12, 0xff6000)], [disc(-8, -8, 16, 16, 0xffa000)]],            # fire ball
        1: [[ring(-10, -10, 20, 20, 0x80ff80)], [ring(-16, -16, 32, 32, 0xc0ffc0)],
            [ring(-22, -22, 44, 44, 0xffffff)]],                                            # healing light
        2: [[line(-10, -60, 4, -20, 0xffff00), line(4, -20, -6, 0, 0xffff00)],
            [line(-8, -60, 6, -22, 0xffffff), line(6, -22, -4, 2, 0xffffff)],
            [line(-12, -60, 2, -20, 0xffff00), line(2, -20, -8, 0, 0xffff00)]],               # lightning
        3: [[line(-6, 0, 6, 0, 0xe0e0e0), fill(6, -1, 4, 3, 0x808080)]],                      # knife
        4: [[disc(-12, -12, 24, 24, 0x9000c0)], [disc(-16, -16, 32, 32, 0x6000a0)]],          # mist
    }
    write_sprite('fx', seqs)


# ---- the UI file: every sequence BattleScene and Game draw from it ------------------------------
def ui():
    ox, oy = 120, 160  # the HUD is drawn with its origin at the centre of the screen

    def at(x, y, w, h):  # a screen rectangle relative to the origin
        return x - ox, y - oy, w, h
    seqs = {}
    seqs[0] = [[line(-12, -12, 12, 12, 0xffffff), line(-12, -8, 8, 12, 0xffff00)],
               [line(-14, -10, 10, 14, 0xffffff), line(-8, -14, 14, 8, 0xffff00)]]              # spincut
    seqs[1] = [[line(0, -20, -8, -10, 0x40ff40), line(0, -20, 8, -10, 0x40ff40), fill(-2, -12, 4, 14, 0x40ff40)],
               [line(0, -26, -8, -16, 0xffff40), line(0, -26, 8, -16, 0xffff40), fill(-2, -18, 4, 14, 0xffff40)]]  # level up
    seqs[2] = [[ring(-8, -8, 16, 16, 0xc0c0c0), line(-6, -6, 6, 6, 0xc0c0c0)],
               [ring(-10, -10, 20, 20, 0x808080), line(-8, -8, 8, 8, 0x808080)]]               # miss
    seqs[3] = [[fill(-2, -12, 4, 8, 0xffff00), fill(-2, -2, 4, 3, 0xffff00)],
               [fill(-2, -14, 4, 8, 0xffff00), fill(-2, -4, 4, 3, 0xffff00)]]                  # talk indicator
    seqs[11] = [[fill(-3, -8, 6, 8, 0xffffff)]]                                                  # scroll thumb
    hud = [fill(*at(0, 236, 240, 84), c=0x8890a0), rect(*at(0, 236, 239, 83), c=0xffffff)]
    for i in range(6):
        hud.append(box(*at(16 + (i // 3) * 56, 40 + (i % 3) * 62, 48, 56)))
    for i in range(6):
        hud.append(box(*at(176 - (i // 3) * 48, 40 + (i % 3) * 62, 48, 56)))
    hud.append(box(*at(2, 240, 76, 76)))
    for i in range(3):
        hud.append(box(*at(82, 240 + i * 26, 48, 24)))
    for i in range(3):
        y = 240 + i * 26
        hud += [box(*at(132, y, 36, 12)), box(*at(132, y + 12, 36, 12)),
                box(*at(170, y + 2, 66, 8)), box(*at(170, y + 14, 66, 8))]
    hud.append(box(*at(60, 4, 120, 16)))
    seqs[22] = [hud]
    buttons = [(-11, -11), (-11, -35), (-11, 13), (13, -11), (-35, -11)]
    marks = [[line(-6, 6, 6, -6, 0xffffff), line(-4, 2, -2, 4, 0xffffff)],                      # attack
             [ring(-5, -5, 10, 10, 0x80ffff), fill(-1, -1, 3, 3, 0x80ffff)],                    # magic
             [fill(-3, -5, 6, 10, 0xff8080), fill(-1, -7, 2, 2, 0xffffff)],                     # item
             [line(-6, 0, 6, 0, 0xffffff), line(6, 0, 2, -4, 0xffffff), line(6, 0, 2, 4, 0xffffff)],  # escape
             [fill(-4, -5, 3, 10, 0xffffff), fill(1, -5, 3, 10, 0xffffff)]]                     # skip
    for sel in range(5):
        f = []
        for i, (bx, by) in enumerate(buttons):
            f.append(rrect(bx, by, 22, 22, 0xc08000 if i == sel else 0x404080))
            f += [(k, fl, d, x + bx + 11, y + by + 11) if k != 'line' else
                  ('line', 5, (d[0] + bx + 11, d[1] + by + 11, d[2]), x + bx + 11, y + by + 11)
                  for k, fl, d, x, y in marks[i]]
        seqs[23 + sel] = [f]
    seqs[28] = [[line(-6, -10, 6, -10, 0xffff00), line(-6, -10, 0, 0, 0xffff00), line(6, -10, 0, 0, 0xffff00)],
                [line(-6, -13, 6, -13, 0xffff00), line(-6, -13, 0, -3, 0xffff00), line(6, -13, 0, -3, 0xffff00)]]
    seqs[30] = [[fill(-75, -12, 150, 24, 0x304080), rect(-75, -12, 149, 23, 0xffff00)]]          # list cursor
    message = [fill(*at(30, 110, 180, 90), c=0x000040), rect(*at(30, 110, 179, 89), c=0xffffff),
               box(*at(30, 114, 180, 18)), box(*at(30, 134, 180, 40)), box(*at(30, 174, 180, 8)),
               box(*at(110, 182, 20, 14))]
    seqs[31] = [message, message, message]
    seqs[39] = [[fill(*at(16, 36, 208, 196), c=0x000040), rect(*at(16, 36, 207, 195), c=0xffffff),
                 line(*at(20, 146, 0, 0)[:2], *at(220, 146, 0, 0)[:2], c=0x8080ff),
                 box(*at(50, 42, 150, 24)), box(*at(50, 68, 150, 24)), box(*at(50, 94, 150, 24)),
                 box(*at(50, 120, 150, 24)), box(*at(206, 42, 8, 100)), box(*at(24, 150, 192, 76)),
                 box(*at(22, 48, 22, 22)), box(*at(22, 72, 22, 22))]]
    seqs[44] = [[line(-5, 2, 5, 2, 0xffff00), line(-5, 2, 0, 8, 0xffff00), line(5, 2, 0, 8, 0xffff00)],
                [line(-5, 4, 5, 4, 0xffff00), line(-5, 4, 0, 10, 0xffff00), line(5, 4, 0, 10, 0xffff00)]]
    icons = [0x9000c0, 0x40c040, 0x4060ff, 0xffff00, 0x40ffff, 0xff80c0, 0xff4040]
    for i, c in enumerate(icons):  # 45 poison, 46 regen, 47 sleep, 48 stun, 49 restore, 50 confusion, 51 buff
        seqs[45 + i] = [[fill(0, 0, 12, 12, c), rect(0, 0, 11, 11, 0xffffff)]]
    seqs[54] = [[rect(-52, -12, 103, 11, 0xffffff), box(-50, -10, 100, 8)]]                     # enemy gauge
    write_sprite('ui', seqs)


def backdrop():
    write_png('backdrop_0', 240, 236, 0x305030)
    write_sprite('backdrop', {0: [[module(0, 0, 0, 240, 236, 0, 0), line(0, 120, 239, 120, 0x406040)]]}, images=1)


if __name__ == '__main__':
    walker('walk_hero', 0x3060e0)
    walker('walk_villager', 0xc04040)
    walker('walk_elder', 0x808080, 0xe0e0e0)
    walker('walk_guard', 0x806020)
    fighter('hero', 0x3060e0, 0xf0c090, 0xe0e0e0)
    fighter('mage', 0xa040c0, 0xf0c090, 0xc08040)
    fighter('fairy', 0xff80c0, 0xffe0f0, 0x80ff80)
    beast('wolf', 0x806040, 0xff0000)
    beast('bat', 0x503060, 0xffff00, wings=True)
    effects()
    ui()
    backdrop()
    write_midi('9')
    write_midi('10')
