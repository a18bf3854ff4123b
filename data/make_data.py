#!/usr/bin/env python3
"""Writes the game's data files "/0".."/24" into src/main/resources.

Run: python3 data/make_data.py   (from anywhere; the output path is fixed relative to this file)

Every value is little-endian. An archive "/N" is: u16 entry count, u16 chunk count C, C x u16
chunk start, then chunk 0's table of (entries + 1) u32 offsets from the start of the file, then
the entries. A chunk file "/N.k" is its own offset table followed by its entries. The first byte
of each entry is its header byte (GameState.entryHeader); readBytes returns the rest.
"""
import io
import math
import os
import struct
import wave

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u16(*v):
    return struct.pack('<%dH' % len(v), *[x & 0xFFFF for x in v])


def s32(*v):
    return struct.pack('<%di' % len(v), *v)


def entry(data, head=0):
    return bytes([head]) + bytes(data)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def archive(name, entries, starts=(0,)):
    """Writes "/name" and, for each extra chunk start, "/name.k"."""
    bounds = list(starts) + [len(entries)]
    for k in range(len(starts)):
        part = entries[bounds[k]:bounds[k + 1]]
        head = u16(len(entries), len(starts), *starts) if k == 0 else b''
        pos = len(head) + 4 * (len(part) + 1)
        offsets = []
        for e in part + [b'']:
            offsets.append(pos)
            pos += len(e)
        write(name if k == 0 else '%s.%d' % (name, k), head + s32(*offsets) + b''.join(part))


# ---- sprites and fonts: the layout of TextRenderer.load (see README "Data files") ----

def sprite(frames, anims=(), palettes=(), font=(0, 0, 0, 0)):
    """frames: (w, h, ox, oy, kind, payload); anims: lists of (frame, duration);
    palettes: lists of ARGB4444 colours, all of one length."""
    out = bytearray(u16(len(frames)))
    for w, h, ox, oy, kind, payload in frames:
        out += u16(w, h, ox, oy) + bytes([kind]) + bytes(payload)
    out += u16(len(anims))
    for a in anims:
        out += bytes([len(a)]) + b''.join(u16(f) + bytes([d]) for f, d in a)
    out += bytes([len(palettes)]) + u16(len(palettes[0]) if palettes else 0)
    for p in palettes:
        out += u16(*p)
    return entry(out + bytes(font))


def blank(w, h, frames=64, anims=48):
    """Placeholder: blank frames of one size centred on the draw point, animation i = frame i."""
    return sprite([(w, h, -(w // 2), -(h // 2), 0, b'')] * frames,
                  [[(i % frames, 1)] for i in range(anims)])


# palettes 0..3: white (usual text, on the dark menu backdrop and panels), white, yellow
# (highlighted entry), grey-blue (locked or unavailable entry)
FONT_COLOURS = (0xFFFF, 0xFFFF, 0xFFE4, 0xF9AC)


def font(size, style):
    chars = [ord('?'), ord(' ')] + [c for c in list(range(0x21, 0x7F)) + list(range(0xA0, 0x100))
                                    if c != ord('?')]
    return sprite([(0, 0, 0, 0, 2, u16(c)) for c in chars], (),
                  [(0x0000, c) for c in FONT_COLOURS], (size, style, 0, 1))


# ---- strings ----

LABELS = {
    0: 'Distance: ', 1: 'yd', 2: 'to the pin', 3: 'Cheat enabled', 4: 'Everything unlocked',
    5: 'Enable sound?', 8: 'Main Menu', 10: 'Quick Play', 11: 'Tour', 12: 'Challenge',
    13: 'Continue', 14: 'Extras', 15: 'Options', 16: 'Exit', 17: 'Hole',
    21: 'Golfer A', 22: 'Golfer B', 23: 'Golfer C', 24: 'Golfer D',
    25: 'Course A', 26: 'Course B', 27: 'Course C',
    46: 'Pause', 47: 'Resume', 48: 'Main Menu', 49: 'Options', 50: 'Restart', 51: 'Quit',
    52: 'Are you sure?', 53: 'Yes', 54: 'No', 55: 'Options', 56: 'Sound', 57: 'Vibration',
    58: 'Difficulty', 59: 'Help', 60: 'About', 61: 'Statistics', 62: 'Reset progress',
    63: 'Easy', 64: 'Normal', 65: 'Hard', 66: 'Sound: On', 67: 'Sound: Off',
    70: 'Loading', 83: 'Please wait', 89: 'Points', 90: 'Total',
    92: 'Rough', 93: 'Fairway', 94: 'Green', 95: 'Bunker', 96: 'Water', 97: 'Tee', 98: 'Deep rough',
    117: 'Hole in one!', 118: 'Albatross!', 119: 'Eagle!', 120: 'Birdie!', 121: 'Par',
    122: 'Bogey', 123: 'Double bogey', 124: 'Triple bogey', 125: ' over par', 126: ' under par',
    135: 'Bonus', 136: 'Longest drive:', 137: 'Best distance:',
    138: 'Fair shot', 139: 'Good power', 140: 'Good aim', 141: 'Great!', 142: 'Perfect!', 143: 'Miss',
    146: 'Putt for birdie', 147: 'Putt for eagle', 148: 'Putt for albatross',
    149: 'Out of bounds', 150: 'Water hazard', 151: '1 stroke penalty', 152: 'Shot',
    162: 'mph', 163: 'Wind', 169: 'Tap to continue', 173: 'Tap to continue',
    174: 'Back', 175: 'OK', 176: 'Select', 186: 'Too many strokes', 187: 'The hole ends here.',
    198: 'Resume the tour?', 199: 'No starts a new tour.', 203: 'Resume the game?',
    204: 'No starts a new game.', 205: 'Try again.', 206: 'Well done!', 207: 'Goal missed',
    208: 'Goal reached!', 221: 'Golf\nVersion *', 223: 'Loading', 231: '$',
    226: 'Birdies', 227: 'Eagles', 228: 'Albatrosses', 229: 'Best result', 230: 'Best challenge',
    232: 'Gold', 346: 'Delete all progress?',
    222: '\n'.join(['Credits', ''] + ['%s: %s' % (job, who) for job in ('Design', 'Code', 'Graphics', 'Sound', 'Tests')
                                           for who in ('Team A', 'Team B', 'Team C')] + ['', 'Thank you for playing!']),
    235: 'Tour complete', 236: 'All courses cleared!', 335: 'New item unlocked!',
    336: 'Achievement unlocked!', 337: 'Bonus earned!', 338: 'Bonus earned!', 343: 'After',
    344: 'Restart the round?', 345: 'Return to the main menu?', 347: 'Quit the game?',
    351: 'Scorecard', 354: 'First eagle!', 355: 'First birdie!', 356: 'First par!',
    360: 'Bonus hole cleared!', 420: 'Total', 422: 'yd',
}
LABELS.update({28 + i: 'Stage %d' % (i + 1) for i in range(18)})
CLUBS = ['Driver', '3 Wood', '5 Wood', '3 Iron', '5 Iron', '7 Iron', '9 Iron', 'P. Wedge',
         'S. Wedge', 'Chip', 'Putter']
LABELS.update({102 + i: c for i, c in enumerate(CLUBS)})
TEXTS = [LABELS.get(i, 'T%d' % i).encode('utf-8') for i in range(440)]


def string_table():
    """/2 entry 0: u32 N, N x u32 cumulative end offsets, the UTF-8 bytes."""
    ends, pos = [], 0
    for t in TEXTS:
        pos += len(t)
        ends.append(pos)
    return entry(s32(len(TEXTS), *ends) + b''.join(TEXTS))


def short_strings():
    """/0 (not an archive): u8 count, count x (u8 length, UTF-8 bytes); texts 0..254 of /2."""
    texts = [t[:255] for t in TEXTS[:255]]
    return bytes([len(texts)]) + b''.join(bytes([len(t)]) + t for t in texts)


# ---- tables of "/1" read by boot step 27 ----

# Per club 0..10 (names above): launch strength (ball speed = strength * 85/60 ft/s at full
# power, launch scale 256 = 1.0), backspin in rpm, launch angle in tenths of a degree
# (0 = rolling start). Tuned in a plain port of simulateStep's flight: full-power carry about
# 225, 205, 195, 175, 165, 150, 125, 115, 90, 25 yards; the putter rolls about 60 feet.
STRENGTH = [126, 112, 103, 95, 89, 83, 77, 76, 76, 35, 18]
SPIN = [2700, 3200, 3600, 4000, 4400, 4800, 5200, 5600, 6000, 3000, 0]
LOFT = [110, 140, 170, 200, 240, 300, 380, 440, 540, 300, 0]
# Per surface class 0..6 (rough, fairway, green, bunker, water, tee, deep rough), 16.16 values,
# one row of 7 per club type (11 rows, so any club index can serve as the type).
BOUNCE = [0.15, 0.35, 0.25, 0.0, 0.0, 0.35, 0.10]     # share of impact speed given back
ROLL = [0.9, 0.5, 0.35, 1.0, 1.0, 0.5, 1.0]            # rolling friction per second
GRIP = [0.75, 0.85, 0.9, 0.72, 0.72, 0.85, 0.72]       # surface friction on impact (5/7..1)
CARRY_YD = [322, 282, 228, 215, 204, 192, 165, 147, 121, 53, 30]
PARS = [[4, 4, 3, 5, 4, 4, 3, 4, 5, 4, 3, 4, 5, 4, 4, 3, 4, 5],
        [4, 5, 3, 4, 4, 3, 5, 4, 4, 4, 4, 3, 5, 4, 3, 4, 5, 4]]


def fixed_rows(values):
    return entry(s32(*[int(round(v * 65536)) for v in values] * 11))


def tables_1():
    sine = [int(round(4096 * math.sin(i * math.pi / 2048))) for i in range(1025)]
    atan = [max(0, min(255, int(round((math.atan(i / 512) * 2048 / math.pi - 1) / 2))))
            for i in range(513)]
    sqrt = [min(255, int(16 * math.sqrt(i))) for i in range(256)]
    e = [b''] * 23
    e[9] = entry(b''.join(struct.pack('<h', v) for v in sine))  # sine, 1.0 = 4096, 0..90 degrees
    e[12] = entry(atan)                                        # atan2 table, 45 degrees = 255
    e[13], e[14], e[15] = fixed_rows(BOUNCE), fixed_rows(ROLL), fixed_rows(GRIP)
    e[16] = entry(s32(*[256] * 32))                            # launch scale, 256 = 1.0
    e[17], e[18], e[19] = entry(s32(*STRENGTH)), entry(s32(*SPIN)), entry(s32(*LOFT))
    e[20] = entry(sqrt)                                        # floor(16 * sqrt(i))
    e[21] = entry(bytes(256))
    e[22] = entry(bytes(sum([PARS[0], PARS[1], PARS[0], PARS[1], PARS[0]], [])))  # pars, 18 a row
    return e


def boot_1():
    e = tables_1()
    e[0] = blank(240, 320, 1, 1)                               # splash
    e[3] = entry(bytes([0x11, 2]) + u16(0x0000, FONT_COLOURS[0]))  # short[] font palette
    e[4] = font(0, 1)                                          # medium bold
    e[5] = font(8, 0)                                          # small plain
    e[6], e[7], e[8] = blank(240, 320), blank(70, 30), blank(240, 40)  # e7: a soft key's frame
    # menu backdrop (frame 3 of e6, drawn by every menu screen): dark green, so that the light
    # font colours read on it as on the dark-blue panels
    frames = [(240, 320, -120, -160, 0, b'')] * 64
    frames[3] = (240, 320, 0, 0, 1, bytes([1]) * (240 * 320))
    e[6] = sprite(frames, [[(i, 1)] for i in range(48)], [(0x0000, 0xF143)])
    return e


# ---- terrain "/16" and holes "/3".."/14" ----

# Base tiles, one 22x22 solid frame per terrain class; the class byte is /16 entry 4.
TILE_COLOURS = [0xF2A2, 0xF4C4, 0xF6E6, 0xFEDA, 0xF36E, 0xF5D5, 0xF171, 0xF777]
TILE_CLASSES = [0, 1, 2, 3, 4, 5, 6, 0x10]                  # 0x10 = out of bounds
ROUGH, FAIRWAY, GREEN, BUNKER, TEE = 0, 1, 2, 3, 5


def terrain_16():
    tiles = sprite([(22, 22, 0, 0, 1, bytes([i]) * 484) for i in range(8)], (), [TILE_COLOURS])
    overlay = sprite([(22, 22, 0, 0, 0, b'')])
    return [tiles, overlay, b'', entry(bytes(16)), entry(bytes(TILE_CLASSES + [0] * 248))]


# Ground textures of the 3D view (SceneRenderer.drawSegment), one palette per course group:
# frames 0..5 are 49x14 fills (rough, fairway, green, sand, water, deep rough; GameState
# frameSequence maps terrain classes to them), frames 6 + 2t and 7 + 2t are the 5x14 pieces
# drawn at a boundary after texture t.
GROUND_COLOURS = [0xF4A4, 0xF6C6, 0xF8E8, 0xFEDA, 0xF46E, 0xF373]


def course_22():
    fills = [(49, 14, 0, 0, 1, bytes([t]) * (49 * 14)) for t in range(6)]
    edges = [(5, 14, 0, 0, 1, bytes([t]) * (5 * 14)) for t in range(6) for _ in range(2)]
    return sprite(fills + edges, [[(i, 1)] for i in range(8)], [GROUND_COLOURS] * 3)


# Backdrops of the 3D view ("/18" e0..e3, GameState.iconA; Renderer.drawBackground draws frame 0
# at x and x - 240, y 0, under the ground that starts at y 154): frame 0 is a plain 240x186 sky,
# the other frames blank as before.
def backdrop_18():
    return sprite([(240, 186, 0, 0, 1, bytes(240 * 186))] + [(32, 32, -16, -16, 0, b'')] * 63,
                  [[(i, 1)] for i in range(48)], [[0xF9CF]])


def record(*values):
    return bytes([len(values)]) + struct.pack('<%dh' % len(values), *values)


def hole(n):
    """The 13 entries of hole n: a straight or gently bending fairway from the tee (bottom) to a
    round green (top); cells hold base-tile frames, no overlays, no flips."""
    par = PARS[n // 18][n % 18]
    w, h = 15, {3: 36, 4: 70, 5: 95}[par]
    bend = (n % 5) - 2
    centre = [7 + int(round(bend * math.sin(math.pi * y / h))) for y in range(h)]
    cells = bytearray([ROUGH]) * (w * h)
    hx, hy = centre[5], 5
    for y in range(h):
        for x in range(w):
            if (x - hx) ** 2 + (y - hy) ** 2 <= 9:
                t = GREEN
            elif (x - hx - 4) ** 2 + (y - hy) ** 2 <= 1:
                t = BUNKER
            elif abs(x - centre[y]) <= 3 and 8 <= y <= h - 8:
                t = FAIRWAY
            elif abs(x - centre[y]) <= 1 and h - 6 <= y <= h - 3:
                t = TEE
            else:
                continue
            cells[y * w + x] = t
    # Records are in screen pixels, 22 a tile (HitRect.runCommand maps them with screenToMapX/Y).
    tx, ty = centre[h - 5] * 22 + 11, (h - 5) * 22 + 11
    recs = b''.join(record(1, tx + 22 * (d % 2) - 11, ty + 22 * (d // 2) - 11, d) for d in range(4))
    recs += record(2, hx * 22 + 11, hy * 22 + 11, 1, 0, 4, 0)  # the hole; flag 4: in the putting view
    recs += record(3, (hx - 3) * 22, (hy - 3) * 22, 10, 10)            # the 10x10 green grid
    if par > 3:
        recs += record(5, centre[h // 2] * 22 + 11, (h // 2) * 22 + 11)  # waypoint mid-fairway
    flips = bytes((w * h + 3) // 4)
    # Tile tables (parseShorts): W, H, 3 unused bytes, then 256 s16, the sprite frame of each
    # cell byte (-1 none): base cells use frames 0..7, there are no overlays.
    e = [entry(bytes([w, h, 0, 0, 0]) + struct.pack('<256h', *(list(range(8)) + [-1] * 248))),
         entry(cells), entry(flips),
         entry(bytes([w, h, 0, 0, 0]) + struct.pack('<256h', *[-1] * 256)),
         entry(b'\xff' * (w * h)), entry(flips)]
    return e + [b''] * 6 + [entry(recs)]


PACKS = [3, 4, 7, 8, 9, 10, 11, 12, 13, 14, 5, 6]           # pack of holes 3k..3k+2


# ---- sounds "/19": header byte = type code (0 MIDI, 1 WAV, see MusicPlayer.trackTypeOf) ----

def midi(notes):
    ev = bytearray(b'\x00\xc0\x00')                           # piano
    for note in notes:
        ev += bytes([0, 0x90, note, 100, 48, 0x80, note, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def beep(freq, ms=80, rate=8000):
    buf = io.BytesIO()
    with wave.open(buf, 'wb') as wv:
        wv.setnchannels(1)
        wv.setsampwidth(1)
        wv.setframerate(rate)
        n = rate * ms // 1000
        wv.writeframes(bytes(128 + int(60 * (1 - i / n) * math.sin(2 * math.pi * freq * i / rate))
                             for i in range(n)))
    return buf.getvalue()


def sounds_19():
    music = [midi([60, 64, 67, 72]), midi([67, 65, 64, 62, 60]), midi([72, 67, 64, 60])]
    return [entry(m, 0) for m in music] + [entry(beep(400 + 40 * i), 1) for i in range(24)]


def main():
    os.makedirs(OUT, exist_ok=True)
    write('0', short_strings())
    archive('1', boot_1(), (0, 4))
    archive('2', [string_table()])
    for k, pack in enumerate(PACKS):
        archive(str(pack), sum([hole(3 * k + i) for i in range(3)], []))
    archive('15', [blank(176, 176, 1, 1)] * 5)               # green views, one per course group
    archive('16', terrain_16())
    # e4..e10 and e11..e17, one per golfer type: 11 u16 full-power distances in yards per club
    # (readShortArray into cellScores and frameTable), the carries of the clubs above.
    clubs = entry(struct.pack('<11H', *CARRY_YD))
    archive('18', [backdrop_18()] * 4 + [clubs] * 14)
    archive('19', sounds_19())
    archive('20', [blank(24, 24)] * 20)
    archive('21', [blank(32, 48)] * 7)                         # golfer sheets
    archive('22', [course_22()])                               # course sprite
    archive('23', [blank(240, 40), blank(64, 40), blank(240, 40)])  # button, logo, HUD
    archive('24', [blank(35, 35)] * 4)                         # menu buttons


if __name__ == '__main__':
    main()
