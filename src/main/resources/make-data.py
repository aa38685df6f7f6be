#!/usr/bin/env python3
"""Writes the game data that GameCanvas reads, into the folder this script sits in.

Run: python3 src/main/resources/make-data.py   (standard library only; the output is committed).
Every value is big-endian (java.io.DataInputStream). Formats and constraints: shared/data.md.
The content is the smallest world that opens every screen and runs every job of jobs.md section 4.

World, level 0 (12x14 cells, walls on the border, floor inside; x = column, y = row):
  item 0  hero      (5,6)   moves 5 a turn
  item 1  enemy     (8,3)   event 2, battle; moves 2, so it attacks when the hero ends a turn 2 steps away.
                            It is item 1 because a new game gives the first turn to item 1 (turnOwner = 1),
                            and only a unit that moves hands the turn on to the hero.
  item 2  talker    (4,5)   event 1, dialogue text 100
  item 3  merchant  (6,5)   event 3, trade: the hero's goods (slot 1) with the stock of slot 4
  item 4  chooser   (4,7)   event 4, choice: text 101 asks; text 102 -> event 1, text 103 -> event 8,
                            the long dialogue text 104 (8 lines)
  item 5  chest     (6,7)   event 6: dialogue 100, reward (slot 9 into the goods, text 322, the chest
                            goes), quest 4 done (+120 experience: one level-up follows)
  The talker, merchant, chooser and chest stand diagonally next to the hero: one step and touch.
  items 6..50   parked nowhere (level 31)
  item 51       random encounter (level 31; event 2, battle): walking onto a special tile (value 3,
                at (2,6) on every level) rolls it 1 time in 5, else shows one of texts 305..308.
  Exits: level 0 (11,6) -> level 1, level 0 (5,13) -> level 2; level 1 (0,6) -> level 0;
         level 2 (5,0) -> level 0. Levels 1 and 2 are empty floor.
  Walls at (9,12) and (10,11) of level 0 shut in the floor cell (10,12), which no path reaches.
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def put(name, data):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)


def S(*v): return struct.pack('>%dh' % len(v), *v)   # s16 values
def B(*v): return struct.pack('>%db' % len(v), *v)   # s8 values
def I(*v): return struct.pack('>%di' % len(v), *v)   # s32 values


def png(w, h):
    """A fully transparent RGBA image of w x h pixels."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + b'\0' * 4 * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def grid(w, h):
    return [[0] * h for _ in range(w)]          # grid[x][y]


def cols(g):
    """s16 W, s16 H, then the bytes column by column (x outer, y inner), as "i0" and "0" store them."""
    return S(len(g), len(g[0])) + bytes(v & 255 for col in g for v in col)


# ---- images: 0, 1 intro splashes, 2 the logo, 3 the font atlas (16 glyphs of 6x10 a row) ----
for n, (w, h) in enumerate([(64, 64), (64, 64), (64, 64), (96, 80)]):
    put('%d.png' % n, png(w, h))

# "im": images 4..34. 4: the 8-px UI tiles (17); 5, 6: the 16-px world/battle tiles (7) for levels
# 0-1 and 2+; 7: the sprite sheet every frame is cut from (8x8); 33, 34: its mirrored stand-ins.
sizes = [(136, 8), (112, 16), (112, 16), (8, 8)] + [(1, 1)] * 25 + [(8, 8), (8, 8)]
blobs = [png(w, h) for w, h in sizes]
offs = [0]
for b in blobs:
    offs.append(offs[-1] + len(b))
put('im', struct.pack('>H', len(blobs)) + I(*offs) + b''.join(blobs))

# ---- music: seven silent format-0 MIDI files (one track holding only end-of-track) ----
for n in range(7):
    put('%d.mid' % n, b'MThd' + I(6) + S(0, 1, 96) + b'MTrk' + I(4) + b'\0\xff\x2f\0')

# ---- "r": texts, font metrics, frames, sprites ----
# Glyph codes (the atlas cell of glyph c is at x = 6*(c%16), y = 10*(c//16), drawn 5 wide):
#   0..9 = '0'..'9' (the code draws numbers with them), 10..35 = 'A'..'Z', 36 = '-', 37 = delete mark;
#   the code itself also draws 116 ('/': "a/b", quest done) and 118 ('x': counts, quest open).
#   In a text, -1 is a space and -2 a line break. "p0" (bitmap glyphs above 126) is empty: none are used.
def glyphs(s):
    return [int(c) if c.isdigit() else ord(c) - 55 if c.isalpha() else 36 for c in s]


texts = [glyphs('T%d' % n) for n in range(415)]   # text n is the label "Tn"
texts[413] = list(range(10, 38))                  # name entry: A..Z, '-', delete (4 rows of 7)
texts[414] = texts[414] + [v for k in range(1, 30) for v in [-2] + glyphs(str(k))]  # help: 30 lines, pages
texts[104] = texts[104] + [v for k in range(1, 8) for v in [-2] + glyphs(str(k))]    # a long dialogue: 8 lines
toff, chars = [0], []
for t in texts:
    chars += t
    toff.append(len(chars))
r = S(len(toff), *toff) + S(len(chars), *chars)
r += S(127) + B(*[6 * (c % 16) for c in range(127)]) + B(*[10 * (c // 16) for c in range(127)]) + B(*[5] * 127)
r += B(10, 3, 0)                                  # glyph height 10, space 3 px, 1 px between glyphs
r += S(305) + (B(7) + S(0, 0, 8, 8, 0)) * 305     # 305 frames: image 7, box (0,0,8,8), not mirrored
r += S(305) + S(*[0] * 305)                       # 305 sprites, all starting at part 0 ...
r += S(1) + S(-1, 0, 0)                           # ... which ends the list at once: sprites draw nothing
put('r', r)
put('p0', b'')

# ---- "t": tile tables. Tile v sits at (size*v, 0) of its image; its type is v. ----
# UI tiles (8 px, image 4): 1/4/7 start a box, 2 marks its bottom-left, 3 its bottom-right, 10 a point,
# 12/13 the scroll-bar top/bottom, 14/16/15 the bar's top/middle/bottom caps.
# World tiles (16 px, images 5 and 6): 0 floor, 3 special (random encounter), 4 wall.
def tiles(n, size):
    return bytes([n]) + S(*[size * v for v in range(n)]) + S(*[0] * n) + B(*range(n))


put('t', tiles(17, 8) + tiles(7, 16) + tiles(7, 16))

# ---- "i0": the 22 screen layouts (UI sets of 8-px tiles, battle boards of 16-px tiles) ----
def ui(w, h, *parts):
    g = grid(w, h)
    for p in parts:
        if len(p) == 5:                           # box (type, x, y, x2, y2)
            t, x, y, x2, y2 = p
            g[x][y], g[x][y2], g[x2][y2] = t, 2, 3
        else:                                     # single cell (type, x, y)
            t, x, y = p
            g[x][y] = t
    return g


HDR = [(1, 1, 0, 12, 1), (1, 14, 0, 20, 1)]      # title and right-hand header boxes
def bar(x, y, y2): return [(12, x, y), (13, x, y2)]
def menu(n): return ui(22, 28, *[(4, 5, 12 + 2 * i, 16, 13 + 2 * i) for i in range(n)])
def icons(ys, xs): return [(7, x, y, x + 2, y + 2) for y in ys for x in xs]


text_page = ui(22, 28, (1, 1, 0, 20, 1), (1, 1, 3, 19, 25), *bar(20, 3, 25))
sets = [
    menu(5),                                                                  # 0: main menu, no game
    ui(22, 28, (1, 1, 0, 20, 1), *[p for y in range(3, 23, 4) for p in        # 1: options
       [(1, 1, y, 9, y + 1), (1, 12, y, 19, y + 1), (10, 11, y + 1), (10, 21, y + 1)]]),
    text_page, text_page,                                                     # 2: help, quests; 3: about, name
    ui(22, 28, *HDR, *icons([3, 7], [1, 4, 7, 12, 15, 18]), *bar(10, 3, 9),   # 4: trade, 2 x (2 rows of 3)
       *bar(21, 3, 9), (1, 1, 12, 20, 13), (1, 1, 15, 20, 25)),
    ui(22, 28, *HDR, *icons([3, 7], range(0, 19, 3)), *bar(21, 3, 9),        # 5: goods, spells (2 rows of 7)
       (1, 1, 12, 20, 13), (1, 1, 15, 20, 25)),
    ui(22, 28, *HDR, (7, 9, 3, 11, 5), (1, 1, 8, 20, 9), (1, 1, 11, 20, 12),  # 6: quantity
       (1, 1, 14, 20, 15), (1, 5, 17, 15, 18), (10, 3, 18), (10, 17, 18), (1, 1, 21, 20, 22), (1, 1, 23, 20, 26)),
    ui(22, 28, *HDR, *[(7, 1, 3 + 4 * i, 3, 5 + 4 * i) for i in range(5)],    # 7: army (5 rows of 1)
       (1, 6, 3, 20, 4), (1, 6, 6, 19, 25)),
    ui(22, 28, *HDR, (7, 1, 2, 4, 4), (1, 6, 3, 12, 4), (1, 14, 3, 20, 4),   # 8: status
       *[p for y in range(6, 24, 2) for p in [(1, 1, y, 12, y + 1), (1, 14, y, 20, y + 1)]]),
    ui(22, 28, *HDR, (7, 1, 3, 3, 5), (1, 5, 3, 20, 4), (1, 1, 8, 19, 25), *bar(20, 8, 25)),  # 9: detail
    ui(22, 28, *HDR, (1, 1, 3, 19, 12), (1, 1, 16, 19, 25), *bar(20, 16, 25)),  # 10: choice
    ui(22, 16, *[(4, 4, 1 + 2 * i, 17, 2 + 2 * i) for i in range(7)]),         # 11: game menu
    ui(12, 8, *[(4, 1, 1 + 2 * i, 10, 2 + 2 * i) for i in range(3)]),          # 12: battle, item, quit menus
    ui(20, 16, (1, 1, 0, 18, 1), (1, 1, 3, 17, 12), *bar(18, 3, 12), (4, 7, 13, 12, 14)),  # 13: dialogue
    ui(20, 27, (1, 1, 0, 18, 1), (1, 1, 3, 17, 23), *bar(18, 3, 23), (4, 7, 24, 12, 25)),  # 14: long dialogue
    grid(11, 12),                                                             # 15: battle board, levels 0-1
    ui(20, 16, (1, 1, 0, 18, 1), (1, 1, 3, 17, 10), *bar(18, 3, 10),         # 16: confirm
       (4, 3, 12, 8, 13), (4, 11, 12, 16, 13)),
    grid(11, 12),                                                             # 17: battle board, levels 2+
    ui(22, 28, *HDR, (1, 1, 6, 20, 7), *[p for y in (9, 12, 15, 18) for p in  # 18: level up
       [(1, 1, y, 12, y + 1), (4, 14, y, 20, y + 1)]]),
    ui(22, 28, (1, 1, 10, 19, 25), *bar(20, 10, 25)),                         # 19: won / lost
    menu(6), menu(7),                                                         # 20, 21: main menu in game
]
put('i0', B(len(sets)) + b''.join(cols(g) for g in sets))

# ---- "0": world levels 0..2 (entry d = level d): levelLayout 0, 12x14 map, no extra items ----
def level(exits, walls=()):
    g = grid(12, 14)
    for x in range(12):
        for y in range(14):
            g[x][y] = 4 if x in (0, 11) or y in (0, 13) else 0
    for x, y in exits:
        g[x][y] = 0
    for x, y in walls:
        g[x][y] = 4
    g[2][6] = 3                                   # the special tile
    return B(0) + cols(g) + S(0)


levels = [level([(11, 6), (5, 13)], [(9, 12), (10, 11)]), level([(0, 6)]), level([(5, 0)])]
put('0', B(len(levels)) + I(*[len(e) - 1 for e in levels]) + b''.join(levels))

# ---- "d": unit types, goods/spells, inventories ----
# Unit type t (0..10): anim row 1+t, name text 20+t, 10 HP a unit, attack 2 (types 1 and 7 shoot),
# move 3, defence 2. Goods/spell type t (0..31): icon row 13+t, name 40+t, description 80+t, price 40.
units = [[1 + t, 20 + t, 10, 2 << 1 | (t in (1, 7)), 3 << 1, 2 << 4] for t in range(11)]
goods = [[13 + t, 40 + t, 80 + t, 5] for t in range(32)]
# Slots: (type, count) pairs. 0 the army, 1 the goods, 2 the spells, 4 the merchant's stock,
# 9 the chest's reward; the other slots of the 36 are empty.
slots = [[(6, 5), (7, 3)], [(0, 2)], [(8, 1)], [], [(1, 9), (2, 9)]] + [[]] * 4 + [[(3, 1)]] + [[]] * 26
cells, table = [], []
for s in slots:
    table += [len(cells), len(s)]          # (offset into slotEntries, pair count)
    cells += [v for pair in s for v in pair]
flat = lambda rows: [v for row in rows for v in row]
put('d', S(66) + B(*flat(units)) + S(128) + B(*flat(goods)) + S(len(cells)) + B(*cells) + S(len(table), *table))

# ---- "q": event table, scripts, map items ----
# Opcodes: 2 battle, 6 choice (portrait, prompt, n, n x (text, event)), 7 trade ((slot<<2)|1),
# 8 merge slot into goods ((slot<<2)|1), 11 quest done, 12 dialogue, 13 run n events in turn.
scripts = [
    [0],                                    # event 0: nothing
    [12, 100],                              # event 1: dialogue, text 100
    [2],                                    # event 2: battle against the touched item's army
    [7, 4 << 2 | 1],                        # event 3: trade goods (slot 1) with slot 4
    [6, -1, 101, 2, 102, 1, 103, 8],        # event 4: choice (default portrait)
    [8, 9 << 2 | 1],                        # event 5: reward, slot 9 into the goods
    [13, 3, 1, 5, 7],                       # event 6: events 1, 5, 7 in turn
    [11, 4],                                # event 7: quest 4 done, +40*(2+4)/2 = 120 experience
    [12, 104],                              # event 8: the long dialogue, text 104
]
events, code = [], []
for s in scripts:
    events.append(len(code))
    code += s
events += [0] * (301 - len(events))         # every other event id (up to 300) does nothing
# Item: word 0 = power<<8 | spread<<5 | unit type<<1, word 1 = level<<10 | y<<5 | x,
# word 2 = event<<5 | moves, word 3 = anim row (-1: none).
def item(x, y, event, moves=0, row=-1, army=0, level=0):
    return [army, level << 10 | y << 5 | x, event << 5 | moves, row]


ARMY = 8 << 8 | 1 << 5 | 1 << 1                # power 8, spread 1, unit type 1
items = [item(5, 6, 0, moves=5, row=0), item(8, 3, 2, moves=2, row=1, army=ARMY), item(4, 5, 1, row=13),
         item(6, 5, 3, row=14), item(4, 7, 4, row=15), item(6, 7, 6, row=16)]
items += [item(0, 0, 0, level=31)] * 45 + [item(0, 0, 2, row=1, army=ARMY, level=31)]
put('q', S(len(events), *events) + S(len(code), *code) + S(4 * len(items), *flat(items)))
